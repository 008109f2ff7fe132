package sg.com.pellevio.BandScan;

import sg.com.pellevio.common.StatusEvents;

public class Status {
	
    /**
	 * Sets the status text by firing a scan event
	 */
	public void StatusSetText(String text)
	{
		// Listeners of StatusEvents receive the text. Nothing is set here directly.
		StatusEvents.fireScanEvent(StatusEvents.RUNNING_BANDSCAN, text);
	}
}
