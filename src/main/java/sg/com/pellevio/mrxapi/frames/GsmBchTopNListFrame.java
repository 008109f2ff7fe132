/*
 * Holds a ranked list of channels with their measured power, kept in parallel Channel and Power
 * arrays of length N. The frame type comes from the constructor, so one class serves several frame
 * kinds. A raw device packet carries 16 bytes per entry, while the serialized form written by
 * toBytes and read by fromBytes carries only 12, so each reader accepts only its own layout.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

public class GsmBchTopNListFrame extends FrameBase
{
    int _frameType;
    public short N;
    public double[] Channel;
    public float[] Power;

    public GsmBchTopNListFrame(int deviceId, int measurementId, int frameType) {
        super(deviceId, measurementId);
        _frameType = frameType;
    }

    public void getPacketData(ByteBuffer data) {
        // Each raw entry is four 4-byte words (an 8-byte channel, a 4-byte power and a 4-byte word
        // that is skipped), so a 64-byte payload gives N = 4.
        N = (short) (data.remaining()/4/4);

        Channel = new double[N];
        Power = new float[N];

        for(int i = 0; i < N; i++) {
            Channel[i] = data.getDouble();
            Power[i] = data.getFloat();
            data.getInt();      // skip unused field (offset 12)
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
        }

        return sb.toString();
    }

    @Override
    public ByteBuffer toBytes() {
        // A 2-byte count plus 12 bytes per entry, without the skipped word, so N = 4 needs 50
        // bytes.
        ByteBuffer buffer = getBuffer(2 + N*12);
        buffer.putShort(N);
        for (int i = 0; i < N; i++) {
            buffer.putDouble(Channel[i]);
            buffer.putFloat(Power[i]);
        }
        buffer.flip();
        return buffer;
    }

    @Override
    public void fromBytes(ByteBuffer data) {
        N = data.getShort();
        Channel = new double[N];
        Power = new float[N];
        for(int i = 0; i < N; i++) {
            Channel[i] = data.getDouble();
            Power[i] = data.getFloat();
        }
    }

    @Override
    public int frameType() {
        return _frameType;
    }
}
