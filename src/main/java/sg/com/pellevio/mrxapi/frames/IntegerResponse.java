/*
 * Wraps a single int as a command response that serializes to exactly four bytes, written
 * little-endian by toBytes and read in the given buffer's own byte order by fromBytes.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IntegerResponse implements CommandResponse {

    public int result;

    public IntegerResponse(){};

    public IntegerResponse(int resp) {
        result = resp;
    }

    public ByteBuffer toBytes() {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(result);
        bb.flip();
        return bb;
    }

    public void fromBytes(ByteBuffer data) {
        result = data.getInt();
    }

    @Override
    public String toString() {
        return String.format("%d", result);
    }

    @Override
    public int length() {
        // Matches the four bytes that toBytes allocates.
        return 4;
    }
}
