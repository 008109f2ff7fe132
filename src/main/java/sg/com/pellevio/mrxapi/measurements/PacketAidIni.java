/*
 * Holds an aiding packet with three position values and their accuracy, a week number, a time of
 * week with nanosecond parts and accuracies, a clock value with its accuracy, and flags. A text
 * parser and a binary reader fill the same thirteen fields, toString renders them behind a leading
 * 1, equals compares them one by one, and byteCommand frames them in the binary reader's order. A
 * field that is added or moved must be changed in all five places together to keep the text,
 * binary and command forms lined up.
 */
package sg.com.pellevio.mrxapi.measurements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

final class PacketAidIni extends GpsPacket {

	/**
	 * WGS84 ECEF X or latitude
	 */
	protected Integer EcefXOrLat;

	/**
	 * WGS84 ECEF Y or longitude
	 */
	protected Integer EcefYOrLon;

	/**
	 * WGS84 ECEF Z or altitude
	 */
	protected Integer EcefZOrAlt;

	/**
	 * Position accuracy
	 */
	protected Integer PosAcc;

	/**
	 * Time mark configuration flags
	 */
	protected Short TmCfg;

	/**
	 * Week Number
	 */
	protected Short Wn;

	/**
	 * Time of Week
	 */
	protected Integer Tow;

	/**
	 * Additional ns part of the Time of Week
	 */
	protected Integer TowNs;

	/**
	 * Accuracy of Time of Week (milliseconds)
	 */
	protected Integer AccMs;

	/**
	 * Additional ns to Tow uncertainty
	 */
	protected Integer AccNs;

	/**
	 * Clock drift or clock frequency
	 */
	protected Integer ClkDOrFreq;

	/**
	 * Clock drift uncertainty or frequency uncertainty
	 */
	protected Integer ClkDAccOrFreqAcc;

	/**
	 * Flags
	 */
	protected Integer Flags;

	/**
	 * Reads tokens[2] through tokens[14], so tokens[0] and tokens[1] are both skipped. It returns
	 * null at the first token that does not parse and leaves earlier fields already set. It throws
	 * ArrayIndexOutOfBoundsException when fewer than fifteen tokens are given.
	 */
	@Override
	protected GpsPacket takePacket(String[] tokens) {
		EcefXOrLat = Gps.tryParseInt(tokens[2]);
		if (EcefXOrLat == null) {
			return null;
		}
		EcefYOrLon = Gps.tryParseInt(tokens[3]);
		if (EcefYOrLon == null) {
			return null;
		}
		EcefZOrAlt = Gps.tryParseInt(tokens[4]);
		if (EcefZOrAlt == null) {
			return null;
		}
		PosAcc = Gps.tryParseInt(tokens[5]);
		if (PosAcc == null) {
			return null;
		}
		TmCfg = Gps.tryParseShort(tokens[6]);
		if (TmCfg == null) {
			return null;
		}
		Wn = Gps.tryParseShort(tokens[7]);
		if (Wn == null) {
			return null;
		}
		Tow = Gps.tryParseInt(tokens[8]);
		if (Tow == null) {
			return null;
		}
		TowNs = Gps.tryParseInt(tokens[9]);
		if (TowNs == null) {
			return null;
		}
		AccMs = Gps.tryParseInt(tokens[10]);
		if (AccMs == null) {
			return null;
		}
		AccNs = Gps.tryParseInt(tokens[11]);
		if (AccNs == null) {
			return null;
		}
		ClkDOrFreq = Gps.tryParseInt(tokens[12]);
		if (ClkDOrFreq == null) {
			return null;
		}
		ClkDAccOrFreqAcc = Gps.tryParseInt(tokens[13]);
		if (ClkDAccOrFreqAcc == null) {
			return null;
		}
		Flags = Gps.tryParseInt(tokens[14]);
		if (Flags == null) {
			return null;
		}
		return this;
	}

	/**
	 * Consumes 48 bytes in order: four ints (16), two shorts (4) and seven ints (28), each decoded
	 * in the buffer's own byte order.
	 */
	protected static PacketAidIni takePacket(ByteBuffer contents) {
		PacketAidIni ini = new PacketAidIni();
		ini.EcefXOrLat = contents.getInt();
		ini.EcefYOrLon = contents.getInt();
		ini.EcefZOrAlt = contents.getInt();
		ini.PosAcc = contents.getInt();
		ini.TmCfg = contents.getShort();
		ini.Wn = contents.getShort();
		ini.Tow = contents.getInt();
		ini.TowNs = contents.getInt();
		ini.AccMs = contents.getInt();
		ini.AccNs = contents.getInt();
		ini.ClkDOrFreq = contents.getInt();
		ini.ClkDAccOrFreqAcc = contents.getInt();
		ini.Flags = contents.getInt();
		return ini;
	}

	/**
	 * Overrides Object.toString, so string concatenation and logging also use this form; null
	 * fields print as null.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(1).append(", ");
		sb.append(EcefXOrLat).append(", ");
		sb.append(EcefYOrLon).append(", ");
		sb.append(EcefZOrAlt).append(", ");
		sb.append(PosAcc).append(", ");
		sb.append(TmCfg).append(", ");
		sb.append(Wn).append(", ");
		sb.append(Tow).append(", ");
		sb.append(TowNs).append(", ");
		sb.append(AccMs).append(", ");
		sb.append(AccNs).append(", ");
		sb.append(ClkDOrFreq).append(", ");
		sb.append(ClkDAccOrFreqAcc).append(", ");
		sb.append(Flags);

		return sb.toString();
	}

	/**
	 * Checks for packets equally
	 */
	@Override
	protected boolean equals(GpsPacket pkt) {
		if (!(pkt instanceof PacketAidIni)) {
			return false;
		}

		PacketAidIni other = (PacketAidIni) pkt;
		if (other == null || this == null) {
			return false;
		}

		// Integer and Short fields compare by value through Objects.equals, and two null fields
		// count as equal.
		if (Objects.equals(other.EcefXOrLat, EcefXOrLat) && Objects.equals(other.EcefYOrLon, EcefYOrLon)
				&& Objects.equals(other.EcefZOrAlt, EcefZOrAlt) && Objects.equals(other.PosAcc, PosAcc)
				&& Objects.equals(other.TmCfg, TmCfg) && Objects.equals(other.Wn, Wn) && Objects.equals(other.Tow, Tow)
				&& Objects.equals(other.TowNs, TowNs) && Objects.equals(other.AccMs, AccMs)
				&& Objects.equals(other.AccNs, AccNs) && Objects.equals(other.ClkDOrFreq, ClkDOrFreq)
				&& Objects.equals(other.ClkDAccOrFreqAcc, ClkDAccOrFreqAcc)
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
		ByteBuffer returnArray = ByteBuffer.allocate(1024);
		returnArray.order(ByteOrder.LITTLE_ENDIAN);
		returnArray.put(Gps.SYNC1);
		returnArray.put(Gps.SYNC2);
		returnArray.put(Gps.CLASS_AID);
		returnArray.put(Gps.AID_INI);
		// The payload length 48 equals 4 * 4 + 2 * 2 + 7 * 4, which is the number of bytes written
		// below and the count that takePacket(ByteBuffer) reads.
		returnArray.putShort((short) 48);
		// Unboxing throws NullPointerException if any field is still null.
		returnArray.putInt(EcefXOrLat);
		returnArray.putInt(EcefYOrLon);
		returnArray.putInt(EcefZOrAlt);
		returnArray.putInt(PosAcc);
		returnArray.putShort(TmCfg);
		returnArray.putShort(Wn);
		returnArray.putInt(Tow);
		returnArray.putInt(TowNs);
		returnArray.putInt(AccMs);
		returnArray.putInt(AccNs);
		returnArray.putInt(ClkDOrFreq);
		returnArray.putInt(ClkDAccOrFreqAcc);
		returnArray.putInt(Flags);

		Gps.calcCheckSum(returnArray);
		// flip leaves the position at zero and the limit at the end of the written frame for the
		// caller.
		returnArray.flip();

		return returnArray;
	}

}
