package sg.com.pellevio.mrxapi;

/**
 * A data source stepped one record per singleCollect call, with time() tracking the position in
 * the stream.
 */
public interface ICollectData {
	// Collect some data and return true
	// If there is no more data, return false.
	boolean singleCollect();
	// Get the current simulation time
	double time();
	// Set the current simulation time.
	void time(double time);
	
	// Reset the data stream.
	void rewind();

	// Send requestedSamples samples, then advance the position by advanceBy seconds.
	void sendData(int requestedSamples, double advanceBy);

	// Are requestedSamples samples left before the data wraps.
	boolean haveData(int requestedSamples);
	
	// Close the stream.
	void close();
}
