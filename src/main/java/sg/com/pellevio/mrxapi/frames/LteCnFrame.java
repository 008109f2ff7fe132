/*
 * Holds an array of float values in Cn. getPacketData reads them as an uncounted run of 4-byte
 * floats. toBytes and fromBytes use a short count followed by the floats.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

public class LteCnFrame extends FrameBase {

    public float[] Cn;

    public LteCnFrame(int deviceId, int measurementId) {
        super(deviceId, measurementId);
    }

    public void getPacketData(ByteBuffer data) {
        // Four bytes per value
        this.Cn = new float[data.remaining() / 4];
        int i = 0;
        while (data.hasRemaining()) {
            this.Cn[i++] = data.getFloat();
        }
    }

    @Override
    public String headers() {
        StringBuilder sb = new StringBuilder(Cn.length * 7);
        // The first column names the count that toString writes first, and one column follows per
        // value.
        sb.append("N");
        for (int i = 0; i < Cn.length; i++) {
            sb.append(",cn[" + i + "]");
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(8 * 16 * 68);
        sb.append(Cn.length);
        for (int i = 0; i < Cn.length; i++) {
            sb.append(", " + String.format("%.2f", Cn[i]));
        }
        return sb.toString();
    }

    @Override
    public ByteBuffer toBytes() {
        // The count is cast to short, so it is exact only up to 32767. Five values give 2 + 20 =
        // 22 bytes.
        short N = (short) this.Cn.length;
        ByteBuffer buf = getBuffer(2 + N * 4);
        buf.putShort(N);
        for (int i = 0; i < N; i++) {
            buf.putFloat(this.Cn[i]);
        }
        buf.flip();
        return buf;
    }

    @Override
    public void fromBytes(ByteBuffer data) {
        short N = data.getShort();
        this.Cn = new float[N];
        int i = 0;
        // Reading stops at N values or at the end of the data, and any unread entries stay zero.
        while (data.hasRemaining() && i < N) {
            Cn[i++] = data.getFloat();
        }
    }

    @Override
    public int frameType() {
        return FRAME_LTE_CN;
    }

}
