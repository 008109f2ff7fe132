/*
 * Holds a variable-length array of PDCCH float values, filled from a raw packet by getData or from
 * the serialized form by fromBytes; toBytes writes a 2-byte count and then 4 bytes per value.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

public class LtePdCchFrame extends FrameBase {

    public float[]  PdCch;
    public LtePdCchFrame(int uniqueDeviceId, int measurementId) {
        super(uniqueDeviceId, measurementId);
    }

    public void  getData(ByteBuffer data) {
        // The array is sized at four bytes per float from what remains, and the loop then reads
        // until the buffer is drained, so a 40-byte buffer gives 10 values.
        PdCch = new float[data.remaining()/4];
        int i = 0;
        while(data.hasRemaining()) {
            PdCch[i++] = data.getFloat();
        }
    }

    @Override
    public String headers() {
        // Labels are N, then PdCch[0], PdCch[1] and so on, matching toString's row of the count
        // followed by each value to five decimals.
        StringBuilder sb = new StringBuilder(PdCch.length*7);
        sb.append("N");
        for(int i = 0; i< PdCch.length;i++)
            sb.append(",PdCch[").append(i).append("]");
        return  sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder( 256*34);
        sb.append(PdCch.length);
        for(int i=0; i< PdCch.length;i++)
            sb.append(", ").append(String.format("%.5f", PdCch[i]));
        return  sb.toString();
    }

    @Override
    public ByteBuffer toBytes() {
        short N = (short)PdCch.length;
        ByteBuffer buf = getBuffer(2+N*4);
        buf.putShort((short)N);
        for(int i=0; i< N;i++)
            buf.putFloat(PdCch[i]);
        buf.flip();
        return buf;
    }

    @Override
    public void fromBytes(ByteBuffer data) {
        short N = data.getShort();

        PdCch = new float[N];
        // Stops at the count or when the buffer runs out, whichever comes first; slots not reached
        // keep 0.0.
        for(int i = 0; data.hasRemaining() && i < N; )
            PdCch[i++] = data.getFloat();
    }

    @Override
    public int frameType() {
        return FRAME_LTE_PDCCH;
    }

}
