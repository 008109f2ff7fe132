/*
 * Holds a profile of N float power values for one channel. getPacketData takes the channel as an
 * argument and reads only powers from the packet. toBytes and fromBytes put a short N and a double
 * Channel ahead of the powers.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

public class LteDelayProfileFrame extends FrameBase {

    public short N;
    public double Channel;
    public float[] Power;

    public LteDelayProfileFrame(int deviceId, int measurementId) {
        super(deviceId, measurementId);
    }

    public void getPacketData(double channel, ByteBuffer data) {
        // N comes from the buffer's capacity rather than what remains, so it matches the data only
        // when the whole buffer holds power values read from position 0.
        this.N = (short) (data.capacity() / 4);
        this.Channel = channel;
        this.Power = new float[N];
        for (int i = 0; i < N; i++) {
            this.Power[i] = data.getFloat();
        }
    }

    @Override
    public String headers() {
        StringBuilder sb = new StringBuilder();
        sb.append("Channel");
        sb.append(", N");
        for (int i = 0; i < N; i++) {
            sb.append(",Power[" + i + "]");
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(8 * 25);
        sb.append(Channel);
        sb.append(", " + N);
        for (int i = 0; i < N; i++) {
            sb.append(", " + String.format("%.1f", Power[i]));
        }
        return sb.toString();
    }

    @Override
    public ByteBuffer toBytes() {
        // The layout is short N, double Channel, then 4 bytes per power. N = 4 gives 2 + 8 + 16 =
        // 26 bytes.
        ByteBuffer buf = getBuffer(2 + 8 + N * 4);
        buf.putShort(this.N);
        buf.putDouble(this.Channel);
        for (int i = 0; i < N; i++) {
            buf.putFloat(this.Power[i]);
        }
        buf.flip();
        return buf;
    }

    @Override
    public void fromBytes(ByteBuffer data) {
        this.N = data.getShort();
        this.Channel = data.getDouble();
        this.Power = new float[N];
        for (int i = 0; i < N; i++) {
            // Values the data does not reach stay zero.
            if (data.hasRemaining()) {
                Power[i] = data.getFloat();
            }
        }
    }

    @Override
    public int frameType() {
        return FRAME_LTE_DELAY_PROFILE;
    }

}
