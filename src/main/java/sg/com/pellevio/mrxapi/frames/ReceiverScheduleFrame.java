/*
 * Carries a single schedule status byte as a one-byte payload. It renders as the text Ok for 0,
 * Overrun for 1 and Unknown for any other value.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

/**
 * Represents receiver schedule state
 * 
 */
public class ReceiverScheduleFrame extends FrameBase
{
	/**
	 * Constructor
	 */
	public ReceiverScheduleFrame(int deviceId, int measurementId)
	{
		super(deviceId, measurementId);
	}
	
	public byte Schedule;

	@Override
	public String headers()
	{
		return "Schedule State";
	}

	@Override
	public String toString()
	{
		// Only the text is produced, so the raw byte does not appear in CSV output; a value of 5,
		// for example, prints Unknown.
		if(Schedule==0)
			return "Ok";
		else if(Schedule==1)
			return "Overrun";
		else
			return "Unknown";
	}
	
	/*
	 * (non-Javadoc)
	 * @see sg.com.pellevio.mrxapi.frames.FrameBase#toBytes()
	 */
	@Override
	public ByteBuffer toBytes()
	{
		ByteBuffer byteArray = getBuffer(1);
		byteArray.put(Schedule);
		byteArray.flip();
		return byteArray;
	}

	/*
	 * (non-Javadoc)
	 * @see sg.com.pellevio.mrxapi.frames.FrameBase#fromBytes(java.nio.ByteBuffer)
	 */
	@Override
	public void fromBytes(ByteBuffer data)
	{
		Schedule = data.get();
	}
	
	@Override
	public int frameType()
	{
		return FRAME_SCHEDULE_STATUS;
	}
}
