/*
 * Carries a sweep of BCH power readings as a float array plus a Start and a Span value. The frame
 * is filled either from a raw device packet through getPacketData or from its own serialized form
 * through fromBytes. getPacketData sets only N and BchArray and leaves Start and Span unchanged,
 * while fromBytes reads those two first. The serialized record is a double, a float, a short count
 * and then N floats. The CSV row prints Start and Span rounded to whole numbers and each reading
 * to one decimal.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

public class GsmAllBchFrame extends FrameBase
{

    public double Start;
    public float Span;
    public short N;
    public float[] BchArray;

    public GsmAllBchFrame(int deviceId, int measurementId) {
        super(deviceId, measurementId);
    }

    public void getPacketData(ByteBuffer data) {
        // Each remaining 4 bytes is one float, and any leftover one to three bytes are ignored, so
        // a 40-byte payload gives N = 10.
        N = (short) (data.remaining()/4);

        BchArray = new float[N];
        for(int i = 0; i < N; i++) {
            BchArray[i] = data.getFloat();
        }
    }

    @Override
    public String headers() {
        StringBuilder sb = new StringBuilder();

        sb.append("Start");
        sb.append(",");
        sb.append("Span");
        sb.append(",");
        sb.append("N");

        for(int i = 0; i < N; i++) {
            sb.append(",");
            sb.append("Bch[" + i + "]");
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(String.format("%.0f", Start));
        sb.append(",");
        sb.append(String.format("%.0f", Span));
        sb.append(",");
        sb.append(N);

        for(int i = 0; i < N; i++) {
            sb.append(",");
            sb.append(String.format("%.1f", BchArray[i]));
        }

        return sb.toString();
    }

    @Override
    public ByteBuffer toBytes() {
        // Fourteen header bytes (8 for Start, 4 for Span, 2 for N) plus 4 per reading, so N = 10
        // needs 54 bytes.
        ByteBuffer buffer = getBuffer(14 + N*4);
        buffer.putDouble(Start);
        buffer.putFloat(Span);
        buffer.putShort(N);
        for (int i = 0; i < N; i++) {
            buffer.putFloat(BchArray[i]);
        }
        buffer.flip();
        return buffer;
    }

    @Override
    public void fromBytes(ByteBuffer data) {
        Start = data.getDouble();
        Span = data.getFloat();
        N = data.getShort();

        BchArray = new float[N];
        for(int i = 0; i < N; i++) {
            BchArray[i] = data.getFloat();
        }
    }

    @Override
    public int frameType() {
        return FRAME_GSM_ALL_BCH;
    }
}
