/*
 * Callback that ReceiverListener invokes with each frame decoded from a frame message.
 */
package sg.com.pellevio.common;

import sg.com.pellevio.mrxapi.frames.FrameBase;

public interface SetFrameEvent  {
	
	public void setFrame(FrameBase frame);

}
