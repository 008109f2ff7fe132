package sg.com.pellevio.mrxapi;

import sg.com.pellevio.mrxapi.frames.FrameBase;

/**
 * Single-method callback receiving one FrameBase per call.
 */
public interface SetFrameEvent {
	public void setFrame(FrameBase frame);
}
