/*
 * Reports a transfer state and progress as an 8-byte payload: int State, then float Progress.
 * toBytes writes these fields and fromBytes reads them back in the same order.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

public class IqStatusFrame extends FrameBase {

    /**
     * The values used for State run from 0 for not started through transfer and complete to 4 for
     * fail.
     */
    public static final int STATE_NOT_STARTED = 0;
    public static final int STATE_STARTED = 1;
    public static final int STATE_TRANSFER = 2;
    public static final int STATE_COMPLETE = 3;
    public static final int STATE_FAIL = 4;

    public int State;
    public float Progress;

    public IqStatusFrame(int deviceId, int measurementId) {
        super(deviceId, measurementId);
    }

    @Override
    public String headers() {
        return "N/A";
    }

    @Override
    public String toString() {
        return "N/A";
    }

    @Override
    public ByteBuffer toBytes() {
        ByteBuffer byteArray = getBuffer(8);
        byteArray.putInt(this.State);
        byteArray.putFloat(this.Progress);
        byteArray.flip();
        return byteArray;
    }

    @Override
    public void fromBytes(ByteBuffer data) {
        this.State = data.getInt();
        this.Progress = data.getFloat();
    }

    @Override
    public int frameType() {
        return FRAME_IQ_STATUS;
    }

}
