/*
 * Defines the payload contract that CommandFrame writes and parses, with length giving the byte
 * count toBytes produces.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

public interface CommandResponse {
	public ByteBuffer toBytes();
	public void fromBytes(ByteBuffer data);
	public String toString();
	public int length();
}
