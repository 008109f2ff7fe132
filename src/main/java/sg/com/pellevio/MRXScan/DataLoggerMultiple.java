/*
 * Writes measurement frames to one CSV file per measurement id. The base class calls logData only
 * once a location and measurement map are set; logData builds the rows and passes each to
 * writeData. Channel-power and LTE top-N frames give one row per entry, and other frames give a
 * single row. writeData opens a file on the first row for an id, writes a header chosen by frame
 * type, and keeps the writer in a shared map. stop closes every writer after the base stop has
 * run.
 */
package sg.com.pellevio.MRXScan;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import sg.com.pellevio.mrxapi.MrxReceiver;
import sg.com.pellevio.mrxapi.frames.CdmaPilotTopNListMultipathFrame;
import sg.com.pellevio.mrxapi.frames.ChannelPowerFrame;
import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.frames.GsmBchTopNListFrame;
import sg.com.pellevio.mrxapi.frames.LteTopNListFrame;
import sg.com.pellevio.mrxapi.frames.UmtsScramblingCodeTopNFrame;

// DataLoggerMultiple: Writes each measurement to its own CSV file.
public class DataLoggerMultiple extends DataLogger {	
	private static Logger logger = Logger.getLogger(DataLoggerMultiple.class.getName()); 

	/**
	 * Counts LTE rows across all LTE measurements, starting at 1 and rising by one per row
	 * written.
	 */
	private int _sequenceNumber = 1;
	/**
	 * Keyed by measurement id; an entry is added only after its file is created and its header
	 * written, and the writers stay open until stop.
	 */
	private Map<Integer, BufferedWriter> writers = new HashMap<Integer, BufferedWriter>(32);

	public DataLoggerMultiple(MrxReceiver receiver, String dataDirectory, int scanTimeout) {
		super(receiver, dataDirectory, scanTimeout);
	}

	@Override
	protected void logData(FrameBase frame) {
		// One builder is reused for every row, so the loops clear it with setLength(0) before each
		// row.
		StringBuilder sb = new StringBuilder(300);
		// Taken once, so every row from the same frame carries the same time.
		Date now = new Date();

		if ((frame instanceof ChannelPowerFrame )) {
			ChannelPowerFrame cwFrame = (ChannelPowerFrame) frame;
			// A frame with N=3 gives three rows, each pairing Frequency[i] with Power[i], and the
			// power is rounded to one decimal, so -72.46 is written as -72.5.
			for (int i = 0; i < cwFrame.N; i++) {
				sb.setLength(0);
				sb.append(Lat).append(", ");
				sb.append(Lon).append(", ");
				// hh with a gives a 12-hour clock with an AM/PM marker.
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");		  
				String dateTime = dateFormat.format(now);												
				sb.append(dateTime).append(", ");
				sb.append(frame._measurementId).append(", ");
				sb.append(frame.frameType());
				sb.append(", ").append(cwFrame.Frequency[i]).append(", ").append(String.format("%.1f",cwFrame.Power[i]));
				writeData(sb, frame);
			}
			// Returning here skips the shared write at the end, since each row was already written
			// inside the loop.
			return;
		} else if (frame instanceof LteTopNListFrame) {
			LteTopNListFrame lteFrame = (LteTopNListFrame) frame;
			for (int i = 0; i < lteFrame.N; i++) {
				sb.setLength(0);
				// LTE rows put the sequence number and time before the location, matching the LTE
				// header built in writeData.
				sb.append(_sequenceNumber++);			
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");		  
				String dateTime = dateFormat.format(now);												
				sb.append(", ").append(dateTime);
				sb.append(", ").append(super.Lat);
				sb.append(", ").append(super.Lon);
				sb.append(", ").append(frame._measurementId);

				LteTopNListFrame.Data lteData = lteFrame.DataList.get(i);
				sb.append(", ").append(lteFrame.Channel);
				sb.append(", ").append(String.format("%.1f",lteFrame.ChannelPower));
				sb.append(", ").append(lteData.Delay);
				sb.append(", ").append(lteData.CellIdSector);
				sb.append(", ").append(String.format("%.1f",lteData.PschRssi));
				sb.append(", ").append(lteData.CellId);
				sb.append(", ").append(String.format("%.1f",lteData.SschRssi));
				// Two antenna entries are read, index 0 and 1, matching the R0 and R1 header
				// columns.
				sb.append(", ").append(String.format("%.1f",lteData.AntData[0].Rsrp));
				sb.append(", ").append(String.format("%.1f",lteData.AntData[0].Rsrq));
				sb.append(", ").append(String.format("%.1f",lteData.AntData[0].RsCinr));
				sb.append(", ").append(String.format("%.1f",lteData.AntData[0].TotRsPower));
				sb.append(", ").append(String.format("%.1f",lteData.AntData[1].Rsrp));
				sb.append(", ").append(String.format("%.1f",lteData.AntData[1].Rsrq));
				sb.append(", ").append(String.format("%.1f",lteData.AntData[1].RsCinr));
				sb.append(", ").append(String.format("%.1f",lteData.AntData[1].TotRsPower));
				writeData(sb, frame);
			}
			return;
		} else {
			// Other frame types give a single row whose remaining columns come from the frame's
			// own string form, matching frame.headers() in the default header.
			sb.append(Lat).append(", ");
			sb.append(Lon).append(", ");
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");		  
			String dateTime = dateFormat.format(now);												
			sb.append(dateTime).append(", ");
			sb.append(frame._measurementId);
			sb.append(", ").append(frame);
		}

		// LTE all-channel frames are not written to file.
		if (frame.frameType() != FrameBase.FRAME_LTE_ALL_CHANNELS) {
			writeData(sb, frame);
		}
	}

	/**
	 * Stops listening for frames from the MRX and closes the output data CSV files.
	 */
	@Override
	public void stop() {
		// The base stop runs first, ending the checking thread and removing this listener before
		// the files are closed.
		super.stop();
		try {
			// Close all the data CSV files.
			Iterator<BufferedWriter> i = writers.values().iterator();
			while (i.hasNext()) {
				i.next().close();
			}
		} catch (IOException e) {
			logger.severe ("Error closing data to file: " + e.getMessage());
		}
	}


	private void writeData(StringBuilder sb, FrameBase frame) {
		BufferedWriter writer = null;
		if (!writers.containsKey(frame._measurementId)) {
			String fName;
			// This default header applies to frame types that none of the branches below replace.
			String header = "Position - Latitude (WGS84), Position - Longitude (WGS84), Time, Measurement Id, " + frame.headers();

			// Add the frame type to the file name for later identification.
			String meas = "";
			String frequency = "";
			if (frame instanceof ChannelPowerFrame) {
				meas = "CPW";
				header = "Position - Latitude (WGS84), Position - Longitude (WGS84), Time, Measurement Id, " +
						"Frame Type, Frequency, Power";
				// The file name uses only the first frequency, formatted with %f, so 1800.5
				// becomes 1800.500000.
				frequency = String.format("%f", ((ChannelPowerFrame)frame).Frequency[0]);
			} else if (frame instanceof GsmBchTopNListFrame) {
				meas = "GSM";
			} else if (frame instanceof UmtsScramblingCodeTopNFrame) {
				meas = "UMTS";
			} else if (frame instanceof CdmaPilotTopNListMultipathFrame ) {
				meas = "CDMA";
			} else if (frame instanceof LteTopNListFrame) {
				meas = "LTE";
				header = "Sequence Number, Time, Position - Latitude (WGS84), Position - Longitude (WGS84), Measurement Id, " +
						"Channel, Channel Power, Delay (usec), Cell Identity Sector, P-SS RSSI, Cell Identity, S-SS RSSI, " +
						"R0 RSRP, R0 RSRQ, R0 RS-CINR, R0 LTE Total RS Power, R1 RSRP, R1 RSRQ, R1 RS-CINR, R1 LTE Total RS Power";
				frequency = String.format("%f", Double.valueOf(((LteTopNListFrame)frame).Channel));
			}

			// For example, an LTE frame with channel 100 and id 7 gives DataLog_<start
			// time>_LTE_100.000000_7.csv, a GSM frame gives ..._GSM_7.csv, and an unmatched type
			// leaves meas empty, giving ..._ _7.csv with a double underscore.
			fName = fullFilePath + "_" + meas;
			if (!frequency.isEmpty())
				fName = fName + "_" + frequency;			
			fName = fName + "_" + frame._measurementId + ".csv";

			try {
				writer = new BufferedWriter(new FileWriter(fName));
				writer.write(header);
				writer.newLine();
			} catch (IOException e) {
				logger.severe ("Error creating writer: " + e.getMessage());
				return;		// no file: the next frame with this id tries again
			} 

			writers.put(frame._measurementId, writer);
		} else
			writer = writers.get(frame._measurementId);

		try {
			// Rows are buffered, so they may reach the file only when the buffer fills or the
			// writer is closed in stop.
			writer.write(sb.toString());
			writer.newLine();
		} catch (IOException e) {
			logger.severe ("Error writing data: " + e.getMessage());
		}
	}
}
