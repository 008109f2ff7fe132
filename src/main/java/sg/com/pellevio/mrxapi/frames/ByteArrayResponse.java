/*
 * Holds a raw byte payload as a command response and serializes it as a 4-byte little-endian
 * length followed by the bytes. The constructor and fromBytes both leave result flipped, with
 * position 0 and limit equal to the payload size, which toBytes and length rely on.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteArrayResponse implements CommandResponse {

	public ByteBuffer result;
	
	public ByteArrayResponse() {
		
	}
	
	public ByteArrayResponse(ByteBuffer resp) {
		// Copies only the bytes between resp's position and limit, and leaves resp's position at
		// its limit.
		result = ByteBuffer.allocate(resp.remaining());
		result.order(ByteOrder.LITTLE_ENDIAN);
		result.put(resp);
		result.flip();
	}
	
	@Override
	public ByteBuffer toBytes() {
		int n = result.limit();
		ByteBuffer bb = ByteBuffer.allocate(4 + n);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(n);
		bb.put(result);
		// Rewinds result after put consumed it, so toBytes can run again and length still reports
		// the full payload.
		result.flip();
		
		bb.flip();
		return bb;
	}

	@Override
	public void fromBytes(ByteBuffer data) {
		// Example: a prefix of 3 with 5 bytes remaining copies 3 bytes and leaves 2 in data; a
		// negative or oversized prefix throws before anything is allocated.
		int n = data.getInt();
		if (n < 0 || n > data.remaining())
			throw new BufferUnderflowException();
		result = ByteBuffer.allocate(n);
		result.order(ByteOrder.LITTLE_ENDIAN);
		// Only this response's n bytes are taken; anything after them stays in data.
		result.put(data.duplicate().limit(data.position() + n));
		data.position(data.position() + n);
		result.flip();
	}

	@Override
	public String toString() {
		return "";
	}

	@Override
	public int length() {
		// Adds the 4-byte length prefix that toBytes writes.
		return result.limit() + 4;
	}

}
