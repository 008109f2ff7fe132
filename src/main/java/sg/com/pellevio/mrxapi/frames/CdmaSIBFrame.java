/*
 * Holds a CDMA system information block as a PN, a channel, a length and the block as 32-bit
 * words. Raw packets and the serialized form share one layout of three ints followed by words that
 * fill the rest of the buffer. getPacketData and fromBytes therefore parse identically, and
 * toBytes writes the same order back.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

public class CdmaSIBFrame extends FrameBase {
	
	public int pn;
	public int channel;
	public int length;
	public int[] sib;
	
	public CdmaSIBFrame(int argDeviceId, int argChannelId) {
		super(argDeviceId, argChannelId);
	}

	public void getPacketData(ByteBuffer data) {
		pn = data.getInt();
		channel = data.getInt();
		length = data.getInt();
		// Counts whole words in what remains after the three ints: 20 bytes give 5 words, and a
		// trailing 1 to 3 bytes are left unread.
		int numWords = data.remaining() / 4;
		sib = new int[numWords];
		for ( int i = 0; i < numWords; ++i ) {
			sib[i] = data.getInt();
		}
	}

	@Override
	public String headers() {
		StringBuilder sb = new StringBuilder();
		sb.append("Pn");
		sb.append(",").append("Channel");
		sb.append(",").append("Num Bits");
		sb.append(",").append("SIB");
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(pn);
		sb.append(",").append(channel);
		sb.append(",").append(length);
		sb.append(",");
		
		for ( int i = 0; i < sib.length; ++i ) {
			// Writes each word as eight uppercase hex digits with no separator, so the whole block
			// forms one column; an empty sib leaves that column empty.
			sb.append(String.format("%08X", sib[i]));
		}
		
		return sb.toString();
	}

	@Override
	public ByteBuffer toBytes() {
		// Three header ints plus 4 bytes per word.
		ByteBuffer buffer = getBuffer(3 * 4 + 4 * sib.length);
		buffer.putInt(pn);
		buffer.putInt(channel);
		buffer.putInt(length);
		for ( int i = 0; i < sib.length; ++i ) {
			buffer.putInt(sib[i]);
		}
		buffer.flip();
		return buffer;
	}

	@Override
	public void fromBytes(ByteBuffer data) {
		pn = data.getInt();
		channel = data.getInt();
		length = data.getInt();
		sib = new int[data.remaining() / 4];
		for ( int i = 0; i < sib.length; ++i ) {
			sib[i] = data.getInt();
		}
	}

	@Override
	public int frameType() {
		return FRAME_CDMA_SIB;
	}
}
