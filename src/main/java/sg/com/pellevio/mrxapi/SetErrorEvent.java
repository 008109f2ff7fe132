package sg.com.pellevio.mrxapi;

/**
 * Error callback taking the device id, measurement id and error code of a class 4 message.
 */
public interface SetErrorEvent {
	public void setError(int deviceId, int measId, int errorCode);
}
