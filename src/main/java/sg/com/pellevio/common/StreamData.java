/*
 * Parses the header line by line into DataSets, each holding the Bandwidth lines that follow it,
 * for InputData to open later. Each line is trimmed and split on whitespace, and only its first
 * token decides its kind, so blank lines, # lines and any other text fall through both branches.
 * An I/O error stops parsing and is logged, and the data sets read so far are kept.
 */
package sg.com.pellevio.common;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Header of a stream-data recording, read for IQ playback (CollectStreamData).
 *
 * The header is a text file; blank lines and lines starting with # are skipped:
 *   DataSet &lt;frequency Hz&gt;
 *   Bandwidth &lt;index&gt; &lt;sample rate Hz&gt; &lt;sample count&gt; &lt;gain&gt; &lt;sample file&gt;
 * Each Bandwidth line belongs to the DataSet line before it. The sample file lies beside the
 * header (HeaderPath) and holds 16-bit little-endian I/Q pairs, I first.
 */
public class StreamData {
	private static Logger logger = Logger.getLogger("sg.com.pellevio.common.StreamData");

	public class DataSet {
		public double Frequency;
		public ArrayList<Bandwidth> Bandwidths = new ArrayList<Bandwidth>();
	}

	public class Bandwidth {
		public int Index;
		public double SampleRate;
		public long SampleCount;
		public double Gain;
		public String FileName;
	}

	public ArrayList<DataSet> DataSets = new ArrayList<DataSet>();
	/**
	 * loadFile never sets this; the caller must set it to the folder holding the sample files
	 * before InputData resolves FileName against it.
	 */
	public String HeaderPath;

	public void loadFile(String fileName) {
		try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// A blank line splits to one empty token, so fields[0] is "" and matches neither
				// keyword.
				String[] fields = line.trim().split("\\s+");
				if (fields[0].equals("DataSet")) {
					DataSet dataSet = new DataSet();
					// Only IOException is caught below, so a malformed number or a line with too
					// few fields ends loading with an exception.
					dataSet.Frequency = Double.parseDouble(fields[1]);
					DataSets.add(dataSet);
				} else if (fields[0].equals("Bandwidth")) {
					Bandwidth bandwidth = new Bandwidth();
					bandwidth.Index = Integer.parseInt(fields[1]);
					bandwidth.SampleRate = Double.parseDouble(fields[2]);
					bandwidth.SampleCount = Long.parseLong(fields[3]);
					bandwidth.Gain = Double.parseDouble(fields[4]);
					bandwidth.FileName = fields[5];
					// Attaches to the latest DataSet, so a DataSet line must come before any
					// Bandwidth line.
					DataSets.get(DataSets.size() - 1).Bandwidths.add(bandwidth);
				}
			}
		} catch (IOException e) {
			logger.severe("Error reading stream data header " + fileName + ": " + e.getMessage());
		}
	}
}
