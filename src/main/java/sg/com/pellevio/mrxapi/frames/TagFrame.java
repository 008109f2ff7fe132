/*
 * Carries one int tag as a 4-byte payload, shown in CSV as its decimal value under the header Tag.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

/**
 * Represents a tag value
 * 
 */
public class TagFrame extends FrameBase
{
	/**
	 * Constructor
	 */
	public TagFrame(int deviceId, int measurementId)
	{
		super(deviceId, measurementId);
	}

	@Override
	public String headers()
	{
		return "Tag";
	}

	@Override
	public String toString()
	{
		// %d prints the signed value, so a tag with the high bit set appears negative, e.g.
		// 0xFFFFFFFF prints as -1.
		return String.format("%d", Tag);
	}
	
	public int Tag;


	/*
	 * (non-Javadoc)
	 * @see sg.com.pellevio.mrxapi.frames.FrameBase#toBytes()
	 */
	@Override
	public ByteBuffer toBytes()
	{
		ByteBuffer byteArray = getBuffer(4);
		byteArray.putInt(Tag);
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
		Tag =  data.getInt();
	}
	
	@Override
	public int frameType()
	{
		return FRAME_TAG;
	}
}
