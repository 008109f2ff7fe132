/*
 * Holds one test-mode power reading as a 4-byte float payload. headers() and toString() return
 * null, so the frame produces no CSV text.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

/**
 * Represents results for a test mode power reading.
 * 
 */
public class TestPowerFrame
	extends FrameBase
{
	public float Power;

	public TestPowerFrame(int deviceId, int measurementId)
	{
		super(deviceId, measurementId);
	}

	@Override
	public String headers()
	{
		return null;
	}

	@Override
	public String toString()
	{
		return null;
	}

	@Override
	public ByteBuffer toBytes()
	{
		ByteBuffer buffer = getBuffer(4);
		buffer.putFloat(Power);
		buffer.flip();
		return buffer;
	}

	@Override
	public void fromBytes(ByteBuffer data)
	{
		Power = data.getFloat();
	}

	@Override
	public int frameType()
	{
		return FRAME_TEST_POWER;
	}
}
