/*
 * Holds a receiver status snapshot: lock flags, two temperatures, fix data with four Gps*dop
 * values, a satellite count, control values and a calibration state. It converts the snapshot to
 * and from a 59-byte payload and a CSV row. toBytes and fromBytes walk the fields in the same
 * fixed order, and headers() lists one column per field in that order. Adding a field therefore
 * means changing all four methods together.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

/**
 * Represents GPS receiver status
 * 
 */
public class ReceiverStatusFrame extends FrameBase
{
	/**
	 * Constructor
	 */
	public ReceiverStatusFrame(int deviceId, int measurementId)
	{
		super(deviceId, measurementId);
	}
	
	public byte GpsAntennaStatus;
	public byte FrequencyLock;
	public byte OscLock;
	public float BeTemperature;
	public byte GpsFix;
	public float GpsPdop;
	public float GpsHdop;
	public float GpsVdop;
	public float GpsTdop;
	public byte GpsSatellites;
	public int Mode;
	public int Dac;
	public int GainState;
	public float PercentComplete;
	public byte Indoortrack;
	public float EstimatedFreqError;
	public float EstimatedTimeError;
	public byte CalStatus;
	public int FreqError;
	public float FeTemperature;

	@Override
	public String headers()
	{
		CsvString csv = new CsvString(500);
		csv.append("Antennae Status")
			.append("Freq Lock")
			.append("Osc Lock")
			.append("Be Temp")
			.append("Gps Fix")
			.append("PDop")
			.append("HDop")
			.append("VDop")
			.append("TDop")
			.append("Satellites Tracked")
			.append("Mode")
			.append("Dac")
			.append("Gain State")
			.append("% Complete")
			.append("Indoor Tracking")
			.append("Est Freq Error")
			.append("Est Time Error")
			.append("Cal Status")
			.append("Freq Error")
			.append("FE Temp");
		return csv.toString();
	}

	@Override
	public String toString()
	{
		CsvString csv = new CsvString(512);
		// Several status bytes become words rather than numbers. Antenna 0 is Ok and 2 is Shorted,
		// with 1 or any other value shown as Unknown. The lock bytes read Locked only for 0.
		// Calibration 0 is Ok, 1 is Bad and every other value is Old.
		csv.append(GpsAntennaStatus==0 ? "Ok" : GpsAntennaStatus==2 ? "Shorted" : "Unknown")
		.append(FrequencyLock==0 ? "Locked" : "Unlocked")
		.append(OscLock==0 ? "Locked" : "Unlocked")
		.append(String.format("%.2f", BeTemperature))
		.append(GpsFix)
		.append(GpsPdop)
		.append(GpsHdop)
		.append(GpsVdop)
		.append(GpsTdop)
		.append(GpsSatellites)
		.append(Mode)
		.append(Dac)
		.append(GainState)
		.append(PercentComplete)
		.append(Indoortrack)
		.append(EstimatedFreqError)
		.append(EstimatedTimeError)
		.append(CalStatus==0 ? "Ok" : CalStatus==1 ? "Bad" : "Old")
		.append(FreqError)
		.append(FeTemperature);
		return csv.toString();
	}
	
	/*
	 * (non-Javadoc)
	 * @see sg.com.pellevio.mrxapi.frames.FrameBase#toBytes()
	 */
	@Override
	public ByteBuffer toBytes()
	{
		// 59 bytes = 7 single bytes + 9 floats of 4 + 4 ints of 4 (7 + 36 + 16).
		ByteBuffer byteArray = getBuffer(59);
		byteArray.put(GpsAntennaStatus);
		byteArray.put(FrequencyLock);
		byteArray.put(OscLock);
		byteArray.putFloat(BeTemperature);
		byteArray.put(GpsFix);
		byteArray.putFloat(GpsPdop);
		byteArray.putFloat(GpsHdop);
		byteArray.putFloat(GpsVdop);
		byteArray.putFloat(GpsTdop);
		byteArray.put(GpsSatellites);
		byteArray.putInt(Mode);
		byteArray.putInt(Dac);
		byteArray.putInt(GainState);
		byteArray.putFloat(PercentComplete);
		byteArray.put(Indoortrack);
		byteArray.putFloat(EstimatedFreqError);
		byteArray.putFloat(EstimatedTimeError);
		byteArray.put(CalStatus);
		byteArray.putInt(FreqError);
		byteArray.putFloat(FeTemperature);
		byteArray.flip();		
		return byteArray;
	}

	/*
	 * (non-Javadoc)
	 * @see sg.com.pellevio.mrxapi.frames.FrameBase#fromBytes(java.nio.ByteBuffer)
	 */
	@Override
	public void fromBytes(ByteBuffer data)
	{
		// Reads must follow exactly the order written by toBytes; the buffer position advances 59
		// bytes in total.
		GpsAntennaStatus = data.get();
		FrequencyLock = data.get();
		OscLock = data.get();
		BeTemperature = data.getFloat();
		GpsFix = data.get();
		GpsPdop = data.getFloat();
		GpsHdop = data.getFloat();
		GpsVdop = data.getFloat();
		GpsTdop = data.getFloat();
		GpsSatellites = data.get();
		Mode = data.getInt();
		Dac = data.getInt();
		GainState = data.getInt();
		PercentComplete = data.getFloat();
		Indoortrack = data.get();
		EstimatedFreqError = data.getFloat();
		EstimatedTimeError = data.getFloat();
		CalStatus = data.get();
		FreqError = data.getInt();
		FeTemperature = data.getFloat();
	}
	
	@Override
	public int frameType()
	{
		return FRAME_RECEIVER_STATUS;
	}
}
