/*
 * Holds a list of system-information records, each an SIB with a BSIC, a frame number and six raw
 * 32-bit words, and the constructor fixes which frame type the frame reports. Raw device packets
 * and the serialized form share the same 32-byte entry of eight ints. getPacketData converts the
 * BSIC, while fromBytes takes it as stored, since toBytes writes the already converted value.
 * toString prints the six words back to back as eight-digit uppercase hex with no separator
 * between them.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

public class GsmSIBFrame extends FrameBase {
    private int _frameType;

    public short N;
    public SIB[] SIBs;

    public GsmSIBFrame(int deviceId, int measurementId, int frameType) {
        super(deviceId, measurementId);
        _frameType = frameType;
    }

    /**
     * The fixed 32-byte entry size used by getPacketData and toBytes holds only while
     * SystemInformation stays at six ints.
     */
    public class SIB {
        public int Bsic;
        public int FrameNumber;
        public int[] SystemInformation = new int[6];
    }

    public void getPacketData(ByteBuffer data) {
        // Thirty-two bytes per entry, so a 100-byte payload gives N = 3 and leaves 4 bytes unread.
        N = (short) (data.remaining() / 32);

        SIBs = new SIB[N];
        for (int i = 0; i < N; i++) {
            SIB sib = new SIB();
            // -1 becomes 99; otherwise the upper bits times 10 plus the low 3 bits
            int rawBsic = data.getInt();
            // For example, raw 45 (binary 101101) gives 5 * 10 + 5 = 55, with the two 3-bit groups
            // becoming tens and units.
            sib.Bsic = (rawBsic == -1) ? (99) : ((rawBsic >> 3) * 10 + (rawBsic & 7));
            sib.FrameNumber = data.getInt();

            for (int j = 0; j < sib.SystemInformation.length; j++) {
                sib.SystemInformation[j] = data.getInt();
            }
            SIBs[i] = sib;
        }
    }

    @Override
    public String headers() {
        StringBuilder sb = new StringBuilder();

        sb.append("N");

        for (int i = 0; i < N; i++) {
            sb.append(",");
            sb.append("Bsic[" + i + "]");
            sb.append(", Frame[" + i + "]");
            // A single SIB column name per record covers all six words, which toString joins into
            // one field.
            sb.append(", SIB");
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(N);

        for (int i = 0; i < N; i++) {
            sb.append(",");
            sb.append(SIBs[i].Bsic);
            sb.append(",");
            sb.append(SIBs[i].FrameNumber);
            sb.append(",");
            for (int j = 0; j < SIBs[i].SystemInformation.length; j++) {
                sb.append(String.format("%08X", SIBs[i].SystemInformation[j]));
            }
        }

        return sb.toString();
    }

    @Override
    public ByteBuffer toBytes() {
        ByteBuffer buffer = getBuffer(2 + N * 32);
        buffer.putShort(N);
        for (int i = 0; i < N; i++) {
            buffer.putInt(SIBs[i].Bsic);
            buffer.putInt(SIBs[i].FrameNumber);
            for (int j = 0; j < SIBs[i].SystemInformation.length; j++) {
                buffer.putInt(SIBs[i].SystemInformation[j]);
            }
        }
        buffer.flip();
        return buffer;
    }

    @Override
    public void fromBytes(ByteBuffer data) {
        N = data.getShort();

        SIBs = new SIB[N];
        for (int i = 0; i < N; i++) {
            SIB sib = new SIB();
            sib.Bsic = data.getInt();
            sib.FrameNumber = data.getInt();
            for (int j = 0; j < sib.SystemInformation.length; j++) {
                sib.SystemInformation[j] = data.getInt();
            }
            SIBs[i] = sib;
        }
    }

    @Override
    public int frameType() {
        return _frameType;
    }
}
