/*
 * Wraps an int array as a command response whose wire form is an int count followed by that many
 * ints. toBytes always writes little-endian, while fromBytes reads in whatever byte order the
 * given buffer has. length reports the same 4 + 4n size that toBytes allocates.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IntegerArrayResponse implements CommandResponse {

    public int[] result;

    public IntegerArrayResponse(){};

    public IntegerArrayResponse(int[] resp) {
        result = resp;
    }

    public ByteBuffer toBytes() {
        int n = result.length;
        ByteBuffer bb = ByteBuffer.allocate(4 + 4 * n);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(n);
        for (int i = 0; i < n; i++) {
            bb.putInt(result[i]);
        }
        bb.flip();
        return bb;
    }

    public void fromBytes(ByteBuffer data) {
        int n = data.getInt();
        // A negative count, or one larger than the ints remaining, is rejected before allocating,
        // so a count of 5 with 12 bytes left fails.
        if (n < 0 || n > data.remaining() / 4) {
            throw new BufferUnderflowException();
        }
        result = new int[n];
        for (int i = 0; i < n; i++) {
            result[i] = data.getInt();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < result.length; i++) {
            // Each value is printed as 0x and eight uppercase hex digits followed by a space, so
            // the result ends with a trailing space.
            sb.append(String.format("0x%08X ", result[i]));
        }
        return sb.toString();
    }

    @Override
    public int length() {
        return 4 + result.length * 4;
    }
}
