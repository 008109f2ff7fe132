/*
 * Holds the fields of an aiding packet that carries a health word, UTC correction parameters,
 * eight Klobuchar coefficients and flags, and moves them between comma-separated text tokens, a
 * binary payload and an outgoing framed command. The text parser and the binary reader fill the
 * same nineteen fields. ToString renders them back behind a leading 2, and byteCommand writes them
 * in the binary reader's exact order. equals compares two instances field by field, and every
 * field is boxed, so an instance is complete only after one reader has run to its end.
 */
package sg.com.pellevio.mrxapi.measurements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

final class PacketAidHui extends GpsPacket {

	/**
	 * Health word
	 */
	protected Integer Health;

	/**
	 * UTC parameter A1
	 */
	protected Double UtcA1;

	/**
	 * UTC Parameter A0
	 */
	protected Double UtcA0;

	/**
	 * UTC Reference TOW
	 */
	protected Integer UtcTow;

	/**
	 * UTC Reference WN
	 */
	protected Short UtcWnt;

	/**
	 * UTC time difference due to leap seconds before event
	 */
	protected Short UtcLs;

	/**
	 * UTC Week number when next leap second event occurs
	 */
	protected Short UtcWnf;

	/**
	 * UTC Day of week when next leap second event occurs
	 */
	protected Short UtcDn;

	/**
	 * UTC time difference due to leap seconds after event
	 */
	protected Short UtcLsf;

	/**
	 * Alignment to reserve space
	 */
	protected Short UtcSpare;

	/**
	 * Klobuchar parameter A0
	 */
	protected Float KlobA0;

	/**
	 * Klobuchar parameter A1
	 */
	protected Float KlobA1;

	/**
	 * Klobuchar parameter A2
	 */
	protected Float KlobA2;

	/**
	 * Klobuchar parameter A3
	 */
	protected Float KlobA3;

	/**
	 * Klobuchar parameter B0
	 */
	protected Float KlobB0;

	/**
	 * Klobuchar parameter B1
	 */
	protected Float KlobB1;

	/**
	 * Klobuchar parameter B2
	 */
	protected Float KlobB2;

	/**
	 * Klobuchar parameter B3
	 */
	protected Float KlobB3;

	/**
	 * Flags
	 */
	protected Integer Flags;

	/**
	 * Reads tokens[1] through tokens[19] in fixed order and leaves tokens[0] unread. At the first
	 * token that fails to parse it returns null at once, and fields assigned before that token
	 * keep their new values, so a failed call can leave this instance half filled. Fewer than
	 * twenty tokens causes ArrayIndexOutOfBoundsException instead of a null return.
	 */
	@Override
	protected GpsPacket takePacket(String[] tokens) {
		Health = Gps.tryParseInt(tokens[1]);
		if (Health == null) {
			return null;
		}
		UtcA1 = Gps.tryParseDouble(tokens[2]);
		if (UtcA1 == null) {
			return null;
		}
		UtcA0 = Gps.tryParseDouble(tokens[3]);
		if (UtcA0 == null) {
			return null;
		}
		UtcTow = Gps.tryParseInt(tokens[4]);
		if (UtcTow == null) {
			return null;
		}
		UtcWnt = Gps.tryParseShort(tokens[5]);
		if (UtcWnt == null) {
			return null;
		}
		UtcLs = Gps.tryParseShort(tokens[6]);
		if (UtcLs == null) {
			return null;
		}
		UtcWnf = Gps.tryParseShort(tokens[7]);
		if (UtcWnf == null) {
			return null;
		}
		UtcDn = Gps.tryParseShort(tokens[8]);
		if (UtcDn == null) {
			return null;
		}
		UtcLsf = Gps.tryParseShort(tokens[9]);
		if (UtcLsf == null) {
			return null;
		}
		UtcSpare = Gps.tryParseShort(tokens[10]);
		if (UtcSpare == null) {
			return null;
		}

		KlobA0 = Gps.tryParseFloat(tokens[11]);
		if (KlobA0 == null) {
			return null;
		}
		KlobA1 = Gps.tryParseFloat(tokens[12]);
		if (KlobA1 == null) {
			return null;
		}
		KlobA2 = Gps.tryParseFloat(tokens[13]);
		if (KlobA2 == null) {
			return null;
		}
		KlobA3 = Gps.tryParseFloat(tokens[14]);
		if (KlobA3 == null) {
			return null;
		}
		KlobB0 = Gps.tryParseFloat(tokens[15]);
		if (KlobB0 == null) {
			return null;
		}
		KlobB1 = Gps.tryParseFloat(tokens[16]);
		if (KlobB1 == null) {
			return null;
		}
		KlobB2 = Gps.tryParseFloat(tokens[17]);
		if (KlobB2 == null) {
			return null;
		}
		KlobB3 = Gps.tryParseFloat(tokens[18]);
		if (KlobB3 == null) {
			return null;
		}

		Flags = Gps.tryParseInt(tokens[19]);
		if (Flags == null) {
			return null;
		}
		return this;
	}

	/**
	 * Reads the packet from its binary payload
	 * 
	 * @param contents
	 * @return
	 */
	protected static PacketAidHui takePacket(ByteBuffer contents) {
		// Consumes 72 bytes from the buffer's current position: one int, two doubles, one int, six
		// shorts, eight floats and a final int (4 + 16 + 4 + 12 + 32 + 4). The buffer's own byte
		// order decides how each value is decoded, and fewer than 72 remaining bytes makes a get
		// throw BufferUnderflowException.
		PacketAidHui hui = new PacketAidHui();

		hui.Health = contents.getInt();
		hui.UtcA1 = contents.getDouble();
		hui.UtcA0 = contents.getDouble();
		hui.UtcTow = contents.getInt();
		hui.UtcWnt = contents.getShort();
		hui.UtcLs = contents.getShort();
		hui.UtcWnf = contents.getShort();
		hui.UtcDn = contents.getShort();
		hui.UtcLsf = contents.getShort();
		hui.UtcSpare = contents.getShort();
		hui.KlobA0 = contents.getFloat();
		hui.KlobA1 = contents.getFloat();
		hui.KlobA2 = contents.getFloat();
		hui.KlobA3 = contents.getFloat();
		hui.KlobB0 = contents.getFloat();
		hui.KlobB1 = contents.getFloat();
		hui.KlobB2 = contents.getFloat();
		hui.KlobB3 = contents.getFloat();
		hui.Flags = contents.getInt();

		return hui;
	}

	/**
	 * Emits 2 and then all nineteen fields, joined by ", " in the reader's order; a field never
	 * set is appended as the text null.
	 */
	public String ToString() {
		StringBuilder sb = new StringBuilder();
		sb.append(2).append(", ");
		sb.append(Health).append(", ");
		sb.append(UtcA1).append(", ");
		sb.append(UtcA0).append(", ");
		sb.append(UtcTow).append(", ");
		sb.append(UtcWnt).append(", ");
		sb.append(UtcLs).append(", ");
		sb.append(UtcWnf).append(", ");
		sb.append(UtcDn).append(", ");
		sb.append(UtcLsf).append(", ");
		sb.append(UtcSpare).append(", ");
		sb.append(KlobA0).append(", ");
		sb.append(KlobA1).append(", ");
		sb.append(KlobA2).append(", ");
		sb.append(KlobA3).append(", ");
		sb.append(KlobB0).append(", ");
		sb.append(KlobB1).append(", ");
		sb.append(KlobB2).append(", ");
		sb.append(KlobB3).append(", ");
		sb.append(Flags);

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
		if (!(pkt instanceof PacketAidHui)) {
			return false;
		}

		PacketAidHui other = (PacketAidHui) pkt;
		if (other == null || this == null) {
			return false;
		}

		// Objects.equals compares the boxed values with equals, so two NaN doubles match while 0.0
		// and -0.0 do not, and two fields that are both null count as equal.
		if (Objects.equals(other.Health, Health) && Objects.equals(other.UtcA1, UtcA1)
				&& Objects.equals(other.UtcA0, UtcA0) && Objects.equals(other.UtcTow, UtcTow)
				&& Objects.equals(other.UtcWnt, UtcWnt) && Objects.equals(other.UtcLs, UtcLs)
				&& Objects.equals(other.UtcWnf, UtcWnf) && Objects.equals(other.UtcDn, UtcDn)
				&& Objects.equals(other.UtcLsf, UtcLsf) && Objects.equals(other.UtcSpare, UtcSpare)
				&& Objects.equals(other.KlobA0, KlobA0) && Objects.equals(other.KlobA1, KlobA1)
				&& Objects.equals(other.KlobA2, KlobA2) && Objects.equals(other.KlobA3, KlobA3)
				&& Objects.equals(other.KlobB0, KlobB0) && Objects.equals(other.KlobB1, KlobB1)
				&& Objects.equals(other.KlobB2, KlobB2) && Objects.equals(other.KlobB3, KlobB3)
				&& Objects.equals(other.Flags, Flags)) {
			return true;
		}
		return false;
	}

	/**
	 * Generates the byte array to transmit to receiver
	 * 
	 * @return
	 */
	@Override
	protected ByteBuffer byteCommand() {
		// A capacity of 1024 is well above the 6 header bytes plus the 72-byte payload written
		// here.
		ByteBuffer returnArray = ByteBuffer.allocate(1024);
		returnArray.order(ByteOrder.LITTLE_ENDIAN);
		returnArray.put(Gps.SYNC1);
		returnArray.put(Gps.SYNC2);
		returnArray.put(Gps.CLASS_AID);
		returnArray.put(Gps.AID_HUI);
		// The payload length 8 + 64 = 72 matches the byte count that takePacket(ByteBuffer)
		// consumes.
		returnArray.putShort((short) (8 + 64));

		// Each put unboxes its field, so a field that is still null, for instance after a failed
		// text parse, throws NullPointerException here.
		returnArray.putInt(Health);
		returnArray.putDouble(UtcA1);
		returnArray.putDouble(UtcA0);
		returnArray.putInt(UtcTow);
		returnArray.putShort(UtcWnt);
		returnArray.putShort(UtcLs);
		returnArray.putShort(UtcWnf);
		returnArray.putShort(UtcDn);
		returnArray.putShort(UtcLsf);
		returnArray.putShort(UtcSpare);
		returnArray.putFloat(KlobA0);
		returnArray.putFloat(KlobA1);
		returnArray.putFloat(KlobA2);
		returnArray.putFloat(KlobA3);
		returnArray.putFloat(KlobB0);
		returnArray.putFloat(KlobB1);
		returnArray.putFloat(KlobB2);
		returnArray.putFloat(KlobB3);
		returnArray.putInt(Flags);

		Gps.calcCheckSum(returnArray);
		// flip sets the limit to the last byte written and the position to zero, so the caller
		// reads the frame from its start.
		returnArray.flip();

		return returnArray;
	}
}
