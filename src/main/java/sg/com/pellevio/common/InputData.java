/*
 * Opens the bandwidth's sample file beside the header and reads it as 4-byte samples, keeping a
 * sample counter so that time() is counter divided by sample rate and time(t) seeks by it. The
 * file must have opened in the constructor before time(t), getSampleInt or close are used, since a
 * failed open is only logged and _file stays null.
 */
package sg.com.pellevio.common;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Logger;

/**
 * Reads the samples of one bandwidth of a stream-data recording (see StreamData), with the
 * position kept as a time in seconds.
 */
public class InputData {
	private static Logger logger = Logger.getLogger("sg.com.pellevio.common.InputData");

	public double Gain;
	private final double _sampleRate;
	private RandomAccessFile _file;
	private long _sample;

	public InputData(StreamData streamData, StreamData.DataSet dataSet, StreamData.Bandwidth bandwidth) {
		Gain = bandwidth.Gain;
		_sampleRate = bandwidth.SampleRate;
		try {
			_file = new RandomAccessFile(new File(streamData.HeaderPath, bandwidth.FileName), "r");
		} catch (IOException e) {
			logger.severe("Error opening stream data: " + e.getMessage());
		}
	}

	public double time() {
		return _sample / _sampleRate;
	}

	public void time(double time) {
		// Rounds to the nearest sample: 0.5 s at 1e6 Hz is sample 500000, byte offset 2,000,000 at
		// 4 bytes a pair.
		_sample = Math.round(time * _sampleRate);
		try {
			_file.seek(_sample * 4);
		} catch (IOException e) {
			logger.severe("Error seeking stream data: " + e.getMessage());
		}
	}

	/**
	 * The next I/Q pair as one int, I in the low half; 0 past the end of the file.
	 */
	public int getSampleInt() {
		// The counter advances even when the read fails at the end of the file, so time() keeps
		// moving past the recording's length.
		_sample++;
		try {
			// readInt is big-endian; reversing the bytes restores the file's little-endian order,
			// which puts the first 16-bit value (I) in the low half.
			return Integer.reverseBytes(_file.readInt());
		} catch (IOException e) {
			return 0;
		}
	}

	public void close() {
		try {
			_file.close();
		} catch (IOException e) {
			logger.severe("Error closing stream data: " + e.getMessage());
		}
	}
}
