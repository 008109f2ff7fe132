package sg.com.pellevio.mrxapi;

/**
 * Single-method callback, taking no arguments, for restart notification.
 */
public interface RestartEvent {
	public void restart();
}
