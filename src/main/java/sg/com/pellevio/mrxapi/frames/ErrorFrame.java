/*
 * Carries one int error code, written as four bytes by toBytes and read back the same way by
 * fromBytes. headers and toString return null, so it contributes no text columns.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

public class ErrorFrame extends FrameBase {

	/**
	 * Package-private, so it is set only by the constructor, fromBytes or code in this package.
	 */
	int ErrorCode;

	public ErrorFrame(int argDeviceId, int argChannelId) {
		super(argDeviceId, argChannelId);
	}

	public ErrorFrame(int argDeviceId, int argChannelId, int argErrorCode ) {
		super(argDeviceId, argChannelId);
		ErrorCode = argErrorCode;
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
		ByteBuffer buffer = getBuffer(4);
		buffer.putInt(ErrorCode);
		buffer.flip();
		return buffer;
	}	
	@Override
	public void fromBytes(ByteBuffer data) {
		ErrorCode = data.getInt();
	}

	@Override
	public int frameType() {
		return FRAME_ERROR;
	}
}
