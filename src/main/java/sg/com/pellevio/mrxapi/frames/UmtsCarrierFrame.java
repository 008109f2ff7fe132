/*
 * Holds a carrier measurement (a state byte, a float error and a double carrier value). It
 * converts the measurement to and from a 13-byte payload (1 + 4 + 8) and a CSV row.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

public class UmtsCarrierFrame
	extends FrameBase
{
	/**
	 * Constructor
	 */
	public UmtsCarrierFrame(int deviceId, int measurementId)
	{
		super(deviceId, measurementId);
	}

	// instance variables unique to a carrier frame
	public byte CarrierFrequencyState;
	public float CarrierError;
	public double Carrier;

	/**
	 * Reads only the 4-byte CarrierError from a packet; CarrierFrequencyState and Carrier keep
	 * whatever values they already had.
	 */
	public void getPacketData(ByteBuffer buf)
	{
		CarrierError = buf.getFloat();
	}

	@Override
	public String headers()
	{
		StringBuilder sb = new StringBuilder(200);
		sb.append("CarrierFrequencyState");
		sb.append(", " + "CarrierError");
		sb.append(", " + "Carrier");
		return sb.toString();
	}

	@Override
	public String toString()
	{
		// The state byte prints as a signed integer and the error with six decimals. The carrier
		// is rounded to a whole number, e.g. 2112500000.4 prints as 2112500000.
		return String.format("%d,%f,%.0f", CarrierFrequencyState, CarrierError, Carrier);
	}

	/*
	 * (non-Javadoc)
	 * @see sg.com.pellevio.mrxapi.frames.FrameBase#toBytes()
	 */
	@Override
	public ByteBuffer toBytes()
	{
		ByteBuffer buffer = getBuffer(13);
		buffer.put(CarrierFrequencyState);
		buffer.putFloat(CarrierError);
		buffer.putDouble(Carrier);
		buffer.flip();
		return buffer;
	}

	/*
	 * (non-Javadoc)
	 * @see sg.com.pellevio.mrxapi.frames.FrameBase#fromBytes(java.nio.ByteBuffer)
	 */
	@Override
	public void fromBytes(ByteBuffer data)
	{
		CarrierFrequencyState = data.get();
		CarrierError = data.getFloat();
		Carrier = data.getDouble();
	}

	@Override
	public int frameType()
	{
		return FRAME_3G_CARRIER;
	}

}
