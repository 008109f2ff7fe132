/*
 * Holds a float time value as a 4-byte payload and a single CSV cell. Its frame type is whatever
 * the constructor received, so this one class serves several timestamp frame kinds.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

/**
 * Represents a timestamp frame
 * 
 */
public class TimestampFrame
	extends FrameBase
{
	/**
	 * Constructor
	 */
	public TimestampFrame(int deviceId, int measurementId, int frameType)
	{
		super(deviceId, measurementId);
		_frameType = frameType;
	}

	private int _frameType;
	
	public float TimeStamp;


	@Override
	public String headers()
	{
		return "Time";
	}

	@Override
	public String toString()
	{
		// %f always prints six decimals, but a float holds only about seven significant digits, so
		// large time values show no real fractional detail.
		return String.format("%f", TimeStamp);
	}

	/*
	 * (non-Javadoc)
	 * @see sg.com.pellevio.mrxapi.frames.FrameBase#toBytes()
	 */
	@Override
	public ByteBuffer toBytes()
	{
		ByteBuffer buffer = getBuffer(4);
		buffer.putFloat(TimeStamp);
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
		TimeStamp = data.getFloat();
	}

	@Override
	public int frameType()
	{
		return _frameType;
	}
}
