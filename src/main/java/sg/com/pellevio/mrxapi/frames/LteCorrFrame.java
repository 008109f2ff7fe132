/*
 * Holds three fixed-length arrays of 10000 floats each. getPacketData, toBytes and fromBytes all
 * use one layout: the whole first array, then the second, then the third, 120000 bytes in all.
 * headers and toString return a fixed placeholder instead of the values.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

public class LteCorrFrame extends FrameBase {

    public float[] Pri1Corr;
    public float[] Pri2Corr;
    public float[] Pri3Corr;
    

    public LteCorrFrame(int deviceId, int measurementId) {
        super(deviceId, measurementId);
        // The arrays are allocated here because getPacketData writes into them in place without
        // allocating.
        Pri1Corr = new float[10000];
        Pri2Corr = new float[10000];
        Pri3Corr = new float[10000];
    }

    public void getPacketData(ByteBuffer data) {
        for (int i = 0; i < 10000; i++) {
            // A buffer shorter than 120000 bytes throws BufferUnderflowException part way through,
            // leaving the arrays partly overwritten.
            Pri1Corr[i] = data.getFloat();
        }
        for (int i = 0; i < 10000; i++) {
            Pri2Corr[i] = data.getFloat();
        }
        for (int i = 0; i < 10000; i++) {
            Pri3Corr[i] = data.getFloat();
        }
    }

    @Override
    public String headers() {
        return "Too big to log.";
    }

    @Override
    public String toString() {
        return "Too big to log.";
    }

    @Override
    public ByteBuffer toBytes() {
        ByteBuffer buf = getBuffer(10000 * 3 * 4);
        for (int i = 0; i < 10000; i++) {
            buf.putFloat(Pri1Corr[i]);
        }
        for (int i = 0; i < 10000; i++) {
            buf.putFloat(Pri2Corr[i]);
        }
        for (int i = 0; i < 10000; i++) {
            buf.putFloat(Pri3Corr[i]);
        }
        buf.flip(); 
        return buf;
    }

    @Override
    public void fromBytes(ByteBuffer data) {
        // Unlike getPacketData, this allocates fresh arrays, so arrays handed out earlier are not
        // overwritten.
        this.Pri1Corr = new float[10000];
        this.Pri2Corr = new float[10000];
        this.Pri3Corr = new float[10000];
        for (int i = 0; i < 10000; i++) {
            Pri1Corr[i] = data.getFloat();
        }
        for (int i = 0; i < 10000; i++) {
            Pri2Corr[i] = data.getFloat();
        }
        for (int i = 0; i < 10000; i++) {
            Pri3Corr[i] = data.getFloat();
        }
    }

    @Override
    public int frameType() {
        return FRAME_LTE_CORR;
    }

}
