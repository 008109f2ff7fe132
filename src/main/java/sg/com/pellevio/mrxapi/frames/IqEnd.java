/*
 * A frame with no payload: toBytes asks getBuffer for a zero-byte body and flips it, fromBytes
 * consumes nothing, and frameType reports FRAME_IQ_END.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

public class IqEnd extends FrameBase {

    public IqEnd(int deviceId, int measurementId) {
        super(deviceId, measurementId);
    }

    @Override
    public String headers() {
        return null;
    }

    @Override
    public String toString() {
        return null;
    }

    @Override
    public ByteBuffer toBytes() {
        ByteBuffer buffer = getBuffer(0);
        buffer.flip();
        return buffer;
    }

    @Override
    public void fromBytes(ByteBuffer data) {
    }

    @Override
    public int frameType() {
        return FRAME_IQ_END;
    }

}
