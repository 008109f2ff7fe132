/*
 * Carries channel estimates for one cell and antenna port as interleaved I/Q float pairs.
 * getPacketData parses a packet that has no pair count. toBytes and fromBytes use a layout with a
 * short count N before the pairs. headers and toString produce matching CSV columns, two per pair.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

public class LTEChanEstFrame extends FrameBase {
    
    /**
     * The timestamp applicable to these channel estimate values.
     */
    public float Timestamp;
    /**
     * The physical cell Id these channel estimates relate to.
     */ 
    public int CellId;
    /**
     * The antenna port these channel estimates relate to.
     */
    public int Port;
    /**
     * The number of I, Q pairs of channel estimates.
     */
    public short N;
    /**
     * The channel estimates as interleaved I, Q pairs. Length 2 * N.
     */
    public float[] ChanEst;

    public LTEChanEstFrame(int deviceId, int measurementId) {
        super(deviceId, measurementId);
    }

    public void getPacketData(ByteBuffer data) {
        this.Timestamp = data.getFloat();
        this.CellId = data.getInt();
        this.Port = data.getInt();
        // Each pair takes 8 bytes, so N is the remaining byte count divided by 8. The short cast
        // keeps counts intact only up to 32767.
        this.N = (short) (data.remaining() / 8);

        this.ChanEst = new float[2 * N];
        for (int i = 0; i < N; i++) {
            ChanEst[2 * i + 0] = data.getFloat();
            ChanEst[2 * i + 1] = data.getFloat();
        }
    }

    @Override
    public String headers() {
        StringBuilder sb = new StringBuilder();
        sb.append("CollectTimestamp");
        sb.append(",CellId");
        sb.append(",Port");
        sb.append(",N");
        // The column list grows with N, so it lines up with toString rows only for frames that
        // have the same N.
        for (int i = 0; i < N; i++) {
            sb.append(",ChanEst[" + i + "].I");
            sb.append(",ChanEst[" + i + "].Q");
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        sb.append(Timestamp);
        sb.append("," + CellId);
        sb.append("," + Port);
        sb.append("," + N);
        for (int i = 0; i < N; i++) {
            sb.append("," + String.format("%.4f", ChanEst[2 * i + 0]));
            sb.append("," + String.format("%.4f", ChanEst[2 * i + 1]));
        }
        return sb.toString();
    }

    @Override
    public ByteBuffer toBytes() {
        // The layout is timestamp, cell and port at 4 bytes each, then a 2-byte N, then 8 bytes
        // per pair. N = 3 gives 14 + 24 = 38 bytes.
        ByteBuffer buf = getBuffer(4 + 4 + 4 + 2 + 2 * N * 4);
        buf.putFloat(this.Timestamp);
        buf.putInt(this.CellId);
        buf.putInt(this.Port);
        buf.putShort(this.N);
        for (int i = 0; i < 2 * N; i++) {
            buf.putFloat(ChanEst[i]);
        }
        buf.flip();  
        return buf;
    }

    @Override
    public void fromBytes(ByteBuffer data) {
        this.Timestamp = data.getFloat();
        this.CellId = data.getInt();
        this.Port = data.getInt();
        this.N = data.getShort();
        
        this.ChanEst = new float[2 * N];
        for (int i = 0; i < 2 * N; i++) {
            // If the data runs out early, reading stops and the rest of ChanEst stays zero instead
            // of throwing.
            if (data.hasRemaining()) {
                ChanEst[i] = data.getFloat();
            }
        }
    }

    @Override
    public int frameType() {
        return FRAME_LTE_CHAN_EST;
    }

}
