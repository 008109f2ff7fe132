/*
 * Holds a power profile as a flat float array, read from a raw packet by getPacketData or from the
 * serialized form by fromBytes. toBytes writes a 2-byte count and then each float, and headers and
 * toString emit matching CSV columns.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

public class LtePowerProfileFrame extends FrameBase {

	public float[] LtePowerList;
	public LtePowerProfileFrame(int uniqueDeviceId, int measurementId) {
		super(uniqueDeviceId, measurementId);
	}

	public void getPacketData(ByteBuffer data) {

		// Sized at four bytes per float from what remains, so a 1024-byte payload yields 256
		// values.
		LtePowerList = new float[data.remaining()/4];
		int i = 0;
		while(data.hasRemaining()) {
			LtePowerList[i++] = data.getFloat();
		}
	}
	@Override
	public String headers() {
		StringBuilder sb = new StringBuilder(LtePowerList.length*7);
		sb.append("N");
		for(int i = 0; i<LtePowerList.length;i++)
			sb.append(",p[").append(i).append("]");
		return  sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder( 256*34);
		sb.append(LtePowerList.length);
		for(int i=0;i<LtePowerList.length;i++)
			sb.append(", ").append(String.format("%.2f",LtePowerList[i]));
		return  sb.toString();
	}

	@Override
	public ByteBuffer toBytes() {
		short N = (short)LtePowerList.length;
		ByteBuffer buf = getBuffer(2+N*4);
		buf.putShort((short)N);
		for(int i=0; i<N;i++)
			buf.putFloat(LtePowerList[i]);
		buf.flip();
		return buf;
	}

	@Override
	public void fromBytes(ByteBuffer data) {
		short N = data.getShort();

		LtePowerList = new float[N];
		// Reads at most N values; if the buffer ends first, the rest stay 0.0.
		for(int i = 0; data.hasRemaining() && i < N; )
			LtePowerList[i++] = data.getFloat();

	}

	@Override
	public int frameType() {
		return FRAME_LTE_POWER_PROFILE;
	}

}
