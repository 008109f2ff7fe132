/*
 * Holds a list of double channel values. getPacketData reads them as an uncounted run of doubles.
 * toBytes and fromBytes use a short count followed by the doubles.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

public class LteChannelFrame extends FrameBase {

    public double[] Channels;

    public LteChannelFrame(int deviceId, int measurementId) {
        super(deviceId, measurementId);
    }

    public void getPacketData(ByteBuffer data) {
        // Eight bytes make each value, and no count prefix is read here.
        this.Channels = new double[data.remaining() / 8];
        int i = 0;
        while (data.hasRemaining()) {
            this.Channels[i++] = data.getDouble();
        }
    }

    @Override
    public String headers() {
        StringBuilder sb = new StringBuilder(Channels.length * 7);
        sb.append("N");
        for (int i = 0; i < Channels.length; i++) {
            sb.append(",Channel[" + i + "]");
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(8 * 16 * 68);
        sb.append(Channels.length);
        for (int i = 0; i < Channels.length; i++) {
            sb.append(", " + String.format("%.2f", Channels[i]));
        }
        return sb.toString();
    }

    @Override
    public ByteBuffer toBytes() {
        // The length is cast to short, so it is kept intact only up to 32767. Three channels give
        // 2 + 24 = 26 bytes.
        short N = (short) this.Channels.length;
        ByteBuffer buf = getBuffer(2 + N * 8);
        buf.putShort(N);
        for (int i = 0; i < N; i++) {
            buf.putDouble(this.Channels[i]);
        }
        buf.flip();
        return buf;
    }

    @Override
    public void fromBytes(ByteBuffer data) {
        short N = data.getShort();
        this.Channels = new double[N];
        int i = 0;
        // Reading stops after N values or at the end of the data, so a short buffer leaves
        // trailing zeros instead of throwing.
        while (data.hasRemaining() && i < N) {
            Channels[i++] = data.getDouble();
        }
    }

    @Override
    public int frameType() {
        return FRAME_LTE_CHANNEL;
    }

}
