package sg.com.pellevio.mrxapi;

/**
 * Error callback taking three int values, which the interface gives no further meaning.
 */
public interface SetErrorEvent {
	public void setError(int os, int wparam, int lparam);
}
