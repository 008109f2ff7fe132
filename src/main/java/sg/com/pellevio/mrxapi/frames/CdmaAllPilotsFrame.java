/*
 * Carries a CDMA all-pilots trace of N floats plus an Io value, filled either from a raw device
 * packet by getPacketData or from its own serialized form by fromBytes. toBytes writes Io, N as a
 * short and then the trace, and fromBytes reads them back in that order. headers and toString emit
 * matching CSV columns, one per trace value after IO and N.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class CdmaAllPilotsFrame extends FrameBase {

	public float Io;
	public short N;
	public float[] AllPilotsTrace;

	public CdmaAllPilotsFrame(int argDeviceId, int argChannelId){
		super(argDeviceId, argChannelId);
	}

	public void getPacketData(ByteBuffer data) {
		// Counts one float per 4 bytes of the buffer's limit, not its remaining bytes, so a
		// 40-byte packet read from position 0 gives N = 10.
		N = (short)(data.limit() / 4);
		AllPilotsTrace = new float[N];
		for(int i=0; i < N; i++)
			AllPilotsTrace[i] = data.getFloat();
	}

	@Override
	public String headers() {
		StringBuilder sb = new StringBuilder();
		sb.append("IO");
		sb.append(",N");
		for(int i=0; i<N; i++) {
			sb.append(",");
			sb.append("AllPilotsTrace["+i+"]");
		}
		return sb.toString();
	}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder(200);
		sb.append(String.format("%.1f", Io));
		sb.append(", ").append(N);
		for(int i=0; i<N; i++) {
			sb.append(", ").append(String.format("%.1f", AllPilotsTrace[i]));
		}
		return sb.toString();
	}
	
	@Override
	public ByteBuffer toBytes() {
		// Sizes the buffer as 4 bytes for Io, 2 for N and 4 per trace value, so N = 10 gives 46
		// bytes.
		ByteBuffer buffer = getBuffer(4 + 2 + (N * 4));
		buffer.putFloat(Io);
		buffer.putShort(N);
		for(int i=0; i<N; i++) {
			buffer.putFloat(AllPilotsTrace[i]);
		}
		
		buffer.flip();
		return buffer;
	}

	@Override
	public void fromBytes(ByteBuffer data) {
		Io = data.getFloat();
		N = data.getShort();
		// Rejects a negative count, or one whose floats exceed the remaining bytes, before
		// allocating the array.
		if (N < 0 || N * 4 > data.remaining())
			throw new BufferUnderflowException();
		AllPilotsTrace = new float[N];
		for(int i=0; i<N; i++) {
			AllPilotsTrace[i] = data.getFloat();
		}
	}
	
	@Override
	public int frameType() {
		return FRAME_CDMA_ALL_PILOTS;
	}
}
