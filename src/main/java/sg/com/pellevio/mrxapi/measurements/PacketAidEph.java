package sg.com.pellevio.mrxapi.measurements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Aiding packet for message 49 in class 0x0b. In binary form it carries either Svid and How alone,
 * or those plus eight words for each of the three subframes.
 */
final class PacketAidEph extends GpsPacket {

	/**
	 * SV number
	 */
	protected Integer Svid;

	/**
	 * "handover word"
	 */
	protected Integer How;

	/**
	 * Transmitted ephemeris as raw words of subframe 1.
	 * 
	 * List<Integer>{size=8}
	 */
	protected ArrayList<Integer> Sf1D = new ArrayList<Integer>(8);

	/**
	 * Transmitted ephemeris as raw words of subframe 2.
	 * 
	 * List<Integer>{size=8}
	 */
	protected ArrayList<Integer> Sf2D = new ArrayList<Integer>(8);

	/**
	 * Transmitted ephemeris as raw words of subframe 3.
	 * 
	 * List<Integer>{size=8}
	 */
	protected ArrayList<Integer> Sf3D = new ArrayList<Integer>(8);

	/**
	 * Parses the text form written by ToString. tokens[1] is Svid, tokens[2] is How, and the
	 * subframe words follow interleaved, one word of each subframe at a time. Returns null at the
	 * first token that does not parse and keeps the fields parsed so far. The lists are appended
	 * to and never cleared.
	 */
	@Override
	protected GpsPacket takePacket(String[] tokens) {
		Integer tempint;
		Svid = Gps.tryParseInt(tokens[1]);
		if (Svid == null) {
			return null;
		}
		How = Gps.tryParseInt(tokens[2]);
		if (How == null) {
			return null;
		}
		// Each pass reads three tokens, so the token count after How must be a multiple of three.
		int i = 3;
		while (i < tokens.length) {
			tempint = Gps.tryParseInt(tokens[i++]);
			if (tempint == null) {
				return null;
			}
			Sf1D.add(tempint);

			tempint = Gps.tryParseInt(tokens[i++]);
			if (tempint == null) {
				return null;
			}
			Sf2D.add(tempint);

			tempint = Gps.tryParseInt(tokens[i++]);
			if (tempint == null) {
				return null;
			}
			Sf3D.add(tempint);
		}
		return this;
	}

	/**
	 * Reads the packet from its binary payload
	 * 
	 * @param contents
	 * @param pktLength
	 * @return
	 */
	protected static PacketAidEph takePacket(ByteBuffer contents,
			int pktLength) {
		PacketAidEph eph = new PacketAidEph();

		eph.Svid = contents.getInt();
		eph.How = contents.getInt();

		// subframe words follow only when the payload is longer than Svid and How
		if (pktLength > Integer.SIZE / Byte.SIZE * 2) {
			// The threshold is 32 / 8 * 2 = 8 bytes. A longer payload is read as 3 × 8 words (96
			// bytes), all of subframe 1 first, unlike the interleaved text form.
			for (int i = 0; i < 8; ++i) {
				eph.Sf1D.add(contents.getInt());
			}
			for (int i = 0; i < 8; ++i) {
				eph.Sf2D.add(contents.getInt());
			}
			for (int i = 0; i < 8; ++i) {
				eph.Sf3D.add(contents.getInt());
			}
			return eph;
		}
		return eph;
	}

	/**
	 * Builds the comma separated text form of the packet
	 * 
	 * @return
	 */
	public String ToString() {
		// The leading 49 is the message id that byteCommand writes. Words are interleaved per
		// index, in the order takePacket(String[]) reads them, so Sf2D and Sf3D must hold at least
		// as many words as Sf1D.
		StringBuilder sb = new StringBuilder();
		sb.append(49).append(", ");
		sb.append(Svid).append(", ");
		sb.append(How).append(", ");
		for (int i = 0; i < Sf1D.size(); ++i) {
			sb.append(Sf1D.get(i)).append(", ");
			sb.append(Sf2D.get(i)).append(", ");
			sb.append(Sf3D.get(i)).append(", ");
		}
		sb.setLength(sb.length() - 2); // remove last ", "

		return sb.toString();
	}

	/**
	 * Checks for packets equally
	 * 
	 * @param pkt
	 * @return
	 */
	@Override
	protected boolean equals(GpsPacket pkt) {
		if (!(pkt instanceof PacketAidEph)) {
			return false;
		}

		PacketAidEph other = (PacketAidEph) pkt;
		if (other == null || this == null) {
			return false;
		}

		boolean partial = Objects.equals(other.Svid, Svid) && Objects.equals(other.How, How)
				&& (other.Sf1D.size() == Sf1D.size())
				&& (other.Sf2D.size() == Sf2D.size())
				&& (other.Sf3D.size() == Sf3D.size());

		if (!partial) {
			return false;
		}

		// The sizes were checked equal above, so every index is valid in both packets.
		for (int i = 0; i < Sf1D.size(); ++i) {
			if (!Objects.equals(Sf1D.get(i), other.Sf1D.get(i))
					|| !Objects.equals(Sf2D.get(i), other.Sf2D.get(i))
					|| !Objects.equals(Sf3D.get(i), other.Sf3D.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Generates the byte array to transmit to receiver
	 * 
	 * @return
	 */
	@Override
	protected ByteBuffer byteCommand() {
		ByteBuffer returnArray = ByteBuffer.allocate(1024);
		returnArray.order(ByteOrder.LITTLE_ENDIAN);
		// Frame header: two fixed bytes, class 0x0b, message id 49, then a little-endian 16-bit
		// payload length.
		returnArray.put(Gps.SYNC1);
		returnArray.put(Gps.SYNC2);
		returnArray.put(Gps.CLASS_AID);
		returnArray.put(Gps.AID_EPH);
		// The length counts payload bytes only. It is 8 for Svid and How, or 8 + 24 × 4 = 104 when
		// the subframe words follow, which assumes eight words in each list.
		returnArray
				.putShort(How == 0 ? (short) 8 : (short) (8 + 24 * 4));
		returnArray.putInt(Svid);
		returnArray.putInt(How);
		// Subframe words are written only when How is positive.
		if (How > 0) {
			for (Integer item : Sf1D) {
				returnArray.putInt(item);
			}
			for (Integer item : Sf2D) {
				returnArray.putInt(item);
			}
			for (Integer item : Sf3D) {
				returnArray.putInt(item);
			}
		}

		// The checksum is computed before flip. Flip then sets the limit to the bytes written, so
		// readers see the frame rather than the whole 1024-byte allocation.
		Gps.calcCheckSum(returnArray);

		returnArray.flip();

		return returnArray;
	}

}
