/*
 * Holds a two-dimensional power table with one row per antenna, and its frame type is set per
 * instance rather than fixed. getPacketData fills the table from a raw packet, given the antenna
 * and value counts. toBytes writes the frame type, row count and row length as three ints, then
 * the floats row by row, and fromBytes reads that layout back, restoring the frame type.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class LteRsPowerFrame extends FrameBase {

	public float[][] LtePowerList;
	/**
	 * Returned by frameType and written first by toBytes; it stays 0 with the two-argument
	 * constructor until fromBytes reads it.
	 */
	private int _frameType;

	public LteRsPowerFrame(int uniqueDeviceId, int measurementId) {
		super(uniqueDeviceId, measurementId);
	}
	public LteRsPowerFrame(int uniqueDeviceId, int measurementId, int frameId) {
		super(uniqueDeviceId, measurementId);
		_frameType = frameId;
	}
	public void getPacketData(int antenna, int num, ByteBuffer data ) {

		LtePowerList = new float[antenna][num];
		for(int a = 0; a< antenna; a++) {
			// Stops when the buffer is exhausted, leaving the remaining cells at 0.0 instead of
			// throwing.
			for(int i = 0; i<num && data.hasRemaining(); i++) {
				LtePowerList[a][i] = data.getFloat();
			}			
		}
	}
	@Override
	public String headers() {
		StringBuilder sb = new StringBuilder(1024);
		for(int a=0; a < LtePowerList.length; a++) {
			for(int i = 0; i<LtePowerList[a].length;i++) {
				sb.append("p[").append(a).append("-").append(i).append("],");
			}
		}
		// Drops the comma after the last label.
		sb.setLength(sb.length()-1);
		return  sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder( 200);
		for(int a=0; a < LtePowerList.length; a++) {
			for(int i=0;i<LtePowerList[a].length;i++)
				sb.append(String.format("%.2f,",LtePowerList[a][i]));
		}
		return  sb.toString();
	}

	@Override
	public ByteBuffer toBytes() {
		// 12 header bytes plus four per float; both the size and the written row length come from
		// row 0, so every row is expected to have that length.
		ByteBuffer buf = getBuffer(12 + LtePowerList.length * LtePowerList[0].length*4);
		buf.putInt(_frameType);
		buf.putInt(LtePowerList.length);
		int N = LtePowerList[0].length;
		buf.putInt(N);
		for(int a = 0; a< LtePowerList.length; a++)
			for(int i=0; i<LtePowerList[a].length;i++)
				buf.putFloat(LtePowerList[a][i]);
		buf.flip();
		return buf;
	}

	@Override
	public void fromBytes(ByteBuffer data) {
		_frameType = data.getInt();
		int antenna = data.getInt();
		int N = data.getInt();
		// Before allocating, rejects negative counts or a table that needs more floats than the
		// buffer holds; the product is taken as long so large counts cannot wrap. Example: 2
		// antennas by 100 values need 800 bytes after the header.
		if (antenna < 0 || N < 0 || (long) antenna * N > data.remaining() / 4) {
			throw new BufferUnderflowException();
		}

		LtePowerList = new float[antenna][N];
		for(int a = 0; a < antenna; a++)
			for(int i = 0; data.hasRemaining() && i < N; )
				LtePowerList[a][i++] = data.getFloat();
	}

	@Override
	public int frameType() {
		return _frameType;
	}

}
