/*
 * Holds one test-mode frequency and power reading and converts it to and from a 12-byte payload:
 * an 8-byte double, then a 4-byte float.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

/**
 * Represents results for a test mode frequency and power reading.
 * 
 */
public class TestFrequencyFrame
	extends FrameBase
{

	public double Frequency;
	public float Power;

	public TestFrequencyFrame(int deviceId, int measurementId)
	{
		super(deviceId, measurementId);
	}

	@Override
	public String headers()
	{
		// Both text methods return null, so this frame yields no CSV header or row; string
		// concatenation with the result gives the text null.
		return null;
	}

	@Override
	public String toString()
	{
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see sg.com.pellevio.mrxapi.frames.FrameBase#toBytes()
	 */
	@Override
	public ByteBuffer toBytes()
	{
		ByteBuffer buffer = getBuffer(12);
		buffer.putDouble(Frequency);
		buffer.putFloat(Power);
		buffer.flip();
		return buffer;
	}

	/*
	 * (non-Javadoc)
	 * @see sg.com.pellevio.mrxapi.frames.FrameBase#fromBytes(java.nio.ByteBuffer)
	 */
	@Override
	public void fromBytes(ByteBuffer data)
	{
		// The cast has no effect, because getDouble already returns a double.
		Frequency = (double) data.getDouble();
		Power = data.getFloat();
	}

	@Override
	public int frameType()
	{
		return FRAME_TEST_FREQUENCY;
	}
}
