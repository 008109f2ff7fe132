/*
 * Holds N frequency and power pairs under a frame type given at construction. toBytes writes a
 * short count followed by each pair as an 8-byte double and a 4-byte float, and fromBytes reads
 * the same layout back. headers and toString emit two columns per pair after N.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class ChannelPowerFrame extends FrameBase {

	private int _frameType;
	
	public short N;
	/**
	 * toBytes unboxes each entry, so every slot up to N must be set before serializing.
	 */
	public Double[] Frequency;
	public float[] Power;

	public ChannelPowerFrame(int argDeviceId, int argChannelId, int argFrameType){
		super(argDeviceId, argChannelId);
		_frameType = argFrameType;
	}

	@Override
	public String headers() {
		StringBuilder sb = new StringBuilder(200);
		sb.append("N");
		for(int i=0; i<N; i++){
			sb.append(",").append("Frequency[").append(i).append("]");
			sb.append(",").append("Power[").append(i).append("]");
		}
		return sb.toString();
	}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder(200);
		sb.append(N);
		for(int i=0; i<N; i++){
			// Frequency is printed with no decimals and power with one.
			sb.append(",").append(String.format("%.0f", Frequency[i]));
			sb.append(",").append(String.format("%.1f", Power[i]));
		}
		return sb.toString();
	}
	
	@Override
	public ByteBuffer toBytes() {
		// A 2-byte count plus 12 bytes per pair, so N = 3 gives 38 bytes.
		ByteBuffer buffer = getBuffer(2 + N * (8 + 4));
		buffer.putShort(N);
		for(int i=0; i<N; i++){
			buffer.putDouble(Frequency[i]);
			buffer.putFloat(Power[i]);
		}
		buffer.flip();
		return buffer;
	}

	@Override
	public void fromBytes(ByteBuffer data) {
		N = data.getShort();
		// Rejects a negative count, or pairs beyond the remaining bytes, before allocating.
		if (N < 0 || N * (8 + 4) > data.remaining())
			throw new BufferUnderflowException();
		Frequency = new Double[N];
		Power = new float[N];
		for(int i=0; i<N; i++){
			Frequency[i] = data.getDouble();
			Power[i] = data.getFloat();
		}
	}	

	@Override
	public int frameType() {
		return _frameType;
	}
}
