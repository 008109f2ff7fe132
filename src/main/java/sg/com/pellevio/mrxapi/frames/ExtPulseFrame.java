/*
 * Carries an external pulse count as one 8-byte long, written by toBytes and read back by
 * fromBytes, with a single Count text column.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

public class ExtPulseFrame extends FrameBase {

	public long Count;

	public ExtPulseFrame(int argDeviceId, int argChannelId){
		super(argDeviceId, argChannelId);
	}
	
	@Override
	public String headers() {
		return "Count";
	}

	@Override
	public String toString(){
		// Plain decimal digits with no grouping separators.
		return String.format("%d", Count);
	}
	
	@Override
	public ByteBuffer toBytes() {
		ByteBuffer buffer = getBuffer(8);
		buffer.putLong(Count);
		
		buffer.flip();
		return buffer;
	}

	@Override
	public void fromBytes(ByteBuffer data) {
		Count = data.getLong();
	}
	
	@Override
	public int frameType() {
		return FRAME_PULSE_COUNT;
	}
}
