/*
 * Callback that ReceiverListener invokes with the device, measurement and error code from each
 * error message.
 */
package sg.com.pellevio.common;

public interface SetErrorEvent {
	
	public void setError(int deviceId, int measId, int error);
}
