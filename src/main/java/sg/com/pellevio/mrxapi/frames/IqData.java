/*
 * Holds an array of 32-bit integers with a float Progress value and moves them between byte
 * buffers. getPacketData fills Data from an uncounted run of ints. toBytes and fromBytes use one
 * count-prefixed layout and mirror each other.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class IqData extends FrameBase {

    public float Progress;
    public int[] Data;

    public IqData(int deviceId, int measurementId) {
        super(deviceId, measurementId);
    }

    public void getPacketData(ByteBuffer data) {
        // Each remaining 4-byte group becomes one element, and Progress is left unchanged.
        Data = new int[data.remaining() / 4];
        int i = 0;
        while (data.hasRemaining()) {
            Data[i++] = data.getInt();
        }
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
        // The layout is float Progress, int count, then the ints, so three values give 8 + 12 = 20
        // bytes.
        ByteBuffer buffer = getBuffer(8 + 4 * Data.length);
        buffer.putFloat(Progress);
        buffer.putInt(Data.length);
        for (int i = 0; i < Data.length; i++) {
            buffer.putInt(Data[i]);
        }
        buffer.flip();
        return buffer;
    }

    @Override
    public void fromBytes(ByteBuffer data) {
        this.Progress = data.getFloat();
        int dataLength = data.getInt();
        // The count is checked against the bytes left, so an oversized count throws before the
        // array is allocated.
        if (dataLength > data.remaining() / 4) {
            throw new BufferUnderflowException();
        }
        this.Data = new int[dataLength];
        for (int i = 0; i < dataLength; i++) {
            this.Data[i] = data.getInt();
        }
    }

    @Override
    public int frameType() {
        return FRAME_IQ_DATA;
    }

}
