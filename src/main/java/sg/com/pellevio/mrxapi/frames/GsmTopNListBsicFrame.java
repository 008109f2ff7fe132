/*
 * Holds a ranked list of channels with power, converted BSIC and BER in four parallel arrays of
 * length N, and reports whichever frame type the constructor was given. Raw packets carry 24 bytes
 * per entry, with a trailing word that is skipped and a BSIC that getPacketData converts. The
 * serialized form written by toBytes uses 20 bytes per entry, and fromBytes reads the BSIC back
 * without converting it again. The output methods assume all four arrays hold at least N entries.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

public class GsmTopNListBsicFrame extends FrameBase
{
    private int _frameType;

    public GsmTopNListBsicFrame(int deviceId, int measurementId, int frameType) {
        super(deviceId, measurementId);
        _frameType = frameType;
    }

    public short N;
    public double[] Channel;
    public float[] Power;
    public int[] Bsic;
    public float[] Ber;

    public void getPacketData(ByteBuffer data) {
        // Twenty-four bytes per raw entry: an 8-byte channel, then power, BSIC, BER and a spare
        // word at 4 bytes each, so 72 bytes give N = 3.
        N = (short) (data.remaining()/4/6);

        Channel = new double[N];
        Power = new float[N];
        Bsic = new int[N];
        Ber = new float[N];

        for(int i = 0; i < N; i++) {
            Channel[i] = data.getDouble();
            Power[i] = data.getFloat();
            int rawBsic = data.getInt();
            // Raw -1 becomes 99, and otherwise raw 21 (binary 010101) becomes 2 * 10 + 5 = 25.
            Bsic[i] = (rawBsic == -1) ? (99) : ((rawBsic >> 3) * 10 + (rawBsic & 7));
            Ber[i] = data.getFloat();

            data.getInt();      // skip trailing unused field
        }
    }

    @Override
    public String headers() {
        StringBuilder sb = new StringBuilder();

        sb.append("N");

        for(int i = 0; i < N; i++) {
            sb.append(",");
            sb.append("Channel[" + i + "]");
            sb.append(",");
            sb.append("Power[" + i + "]");
            sb.append(",");
            sb.append("Bsic[" + i + "]");
            sb.append(",");
            sb.append("Ber[" + i + "]");
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(N);

        for(int i = 0; i < N; i++) {
            sb.append(",");
            sb.append(String.format("%.0f", Channel[i]));
            sb.append(",");
            sb.append(String.format("%.1f", Power[i]));
            sb.append(",");
            sb.append(Bsic[i]);
            sb.append(",");
            sb.append(String.format("%.3f", Ber[i]));
        }

        return sb.toString();
    }

    @Override
    public ByteBuffer toBytes() {
        // A 2-byte count plus 20 bytes per entry, so N = 3 needs 62 bytes.
        ByteBuffer buffer = getBuffer(2 + N*20);
        buffer.putShort(N);
        for (int i=0; i < N; i++) {
            buffer.putDouble(Channel[i]);
            buffer.putFloat(Power[i]);
            buffer.putInt(Bsic[i]);
            buffer.putFloat(Ber[i]);
        }
        buffer.flip();
        return buffer;
    }

    @Override
    public void fromBytes(ByteBuffer data) {
        N = data.getShort();
        Channel = new double[N];
        Power = new float[N];
        Bsic = new int[N];
        Ber = new float[N];
        for(int i = 0; i < N; i++) {
            Channel[i] = data.getDouble();
            Power[i] = data.getFloat();
            Bsic[i] = data.getInt();
            Ber[i] = data.getFloat();
        }
    }

    @Override
    public int frameType() {
        return _frameType;
    }
}
