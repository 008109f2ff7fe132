/*
 * Holds a CDMA carrier frequency reading with its error, a 1PPS status byte and a frequency-state
 * byte. getPacketData parses a raw packet of one or two doubles and takes the 1PPS status from the
 * shared Message.PpsStatus. toBytes writes an 18-byte form and fromBytes restores all four fields
 * in the same order.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

import sg.com.pellevio.mrxapi.measurements.Message;

public class CdmaCarrierFrame extends FrameBase{

	public byte OnePps;
	public byte CarrierFrequencyState;
	public double Carrier;
	public double CarrierError;
	
	public CdmaCarrierFrame(int argDeviceId, int argChannelId){
		super(argDeviceId, argChannelId);
	}

	public void getPacketData(ByteBuffer data) {
		// A raw packet always resets the state byte to 0.
		CarrierFrequencyState = (byte) 0;
		Carrier = data.getDouble();
		// A packet holding only the carrier double leaves CarrierError at its previous value,
		// which is 0 on a new frame.
		if (data.hasRemaining())
			CarrierError = data.getDouble();	
		OnePps = (byte) Message.PpsStatus;		
	}

	@Override
	public String headers() {
		StringBuilder sb = new StringBuilder(200);
		sb.append("OnePps");
		sb.append(",");
		sb.append("CarrierFrequencyState");
		sb.append(",");
		sb.append("CarrierError");
		sb.append(",");
		sb.append("Carrier");
		return sb.toString();
	}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(OnePps);
		sb.append(",");
		sb.append(CarrierFrequencyState);
		sb.append(",");
		// CarrierError is rounded to one decimal place while Carrier is appended unformatted, in
		// the same column order as headers.
		sb.append(String.format("%.1f", CarrierError));
		sb.append(",");
		sb.append(Carrier);
		return sb.toString();
	}
	
	@Override
	public ByteBuffer toBytes() {
		// Two status bytes plus two 8-byte doubles.
		ByteBuffer buffer = getBuffer(2 + 8 + 8);
		buffer.put(OnePps);
		buffer.put(CarrierFrequencyState);
		buffer.putDouble(Carrier);
		buffer.putDouble(CarrierError);
		
		buffer.flip();
		return buffer;
	}

	@Override
	public void fromBytes(ByteBuffer data) {
		OnePps = data.get();
		CarrierFrequencyState = data.get();
		Carrier = data.getDouble();
		CarrierError = data.getDouble();
	}	

	@Override
	public int frameType() {
		return FRAME_CDMA_CARRIER;
	}
}
