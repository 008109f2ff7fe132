package sg.com.pellevio.BandScan;

import sg.com.pellevio.common.StatusEvents;
import sg.com.pellevio.mrxapi.MrxReceiver;
import sg.com.pellevio.mrxapi.SetFrameEvent;
import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.frames.GpsFrame;
import sg.com.pellevio.mrxapi.frames.ReceiverStatusFrame;

/**
 * Watches the frames coming from the receiver and reports a measurement timeout
 * when no GPS frame has arrived for longer than the configured timeout, so that
 * a hardware failure can be noticed.
 */
public class FrameMonitor implements SetFrameEvent, Runnable {
	
	long _now = 0;
	long _delta = 0;
	private static Log _ts;
	/**
	 * Stays -1 until the first receiver status frame arrives.
	 */
	public static int FrequencyLock = -1;
	
	public FrameMonitor() {
		
		MrxReceiver.addSetFrameListener(this);
		_now = System.currentTimeMillis();	
		_ts = MainForm.Ts;
	}

	@Override
	public void setFrame(FrameBase frame) {
		
		if (frame instanceof GpsFrame) {
			// Only GPS frames reset the timer; other frames do not count as activity.
			_now = System.currentTimeMillis();
		}
		
		if (frame instanceof ReceiverStatusFrame) {
			ReceiverStatusFrame rxframe = (ReceiverStatusFrame) frame;
			FrequencyLock = rxframe.FrequencyLock;
		}
	}
	
	@Override
	public void run() {

		// Checks every 5 seconds whether the receiver is still sending frames
		while (MainForm.AppRunning) {
			try {
				// With a 5 s poll, a timeout is reported up to 5 s late and again on every poll
				// while it lasts.
				Thread.sleep(5 * 1000);
			} catch (InterruptedException e) {
				// An interrupt does not end the loop; only AppRunning going false does.
				e.printStackTrace();
			}
				
			// Whole seconds since the last GPS frame; the timeout needs a strictly greater value.
			_delta = (System.currentTimeMillis() - _now) / 1000;

			if (_delta > RunParameters.GetMeasurementTimeout()) {
				MainForm.theStatus.StatusSetText("Measurement timeout ");
				_ts.TechLog("Measurement timeout ");
				System.out.println("Measurement timeout ");
				StatusEvents.fireScanEvent(StatusEvents.ERROR, "Measurement timeout");
			}
		}
		_ts.TechLog("Stopping Frame Monitor");
		System.out.println("Stopping Frame Monitor");
	}
	
}
