/*
 * Writes one text .vds log per run. A constructor opens the file and writes a header of receiver
 * identity lines tagged #FF, #MD, #OP, #SN, #FPG and #VR. setMeasurements then adds a #ST line,
 * one # definition line per measurement and #START, logData appends one comma-separated line per
 * accepted frame, and stop closes the file. setMeasurements and logData rely on the constructor
 * having set writer. Identity values are also copied into the shared MapReceiver.Rmap entries,
 * which setMeasurements later reads to tag each definition with a serial number.
 */
package sg.com.pellevio.MRXScan;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import sg.com.pellevio.common.StatusEvents;
import sg.com.pellevio.mrxapi.AppVersion;
import sg.com.pellevio.mrxapi.MrxReceiver;
import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.measurements.Cdma;
import sg.com.pellevio.mrxapi.measurements.Gsm;
import sg.com.pellevio.mrxapi.measurements.Lte;
import sg.com.pellevio.mrxapi.measurements.Measurement;
import sg.com.pellevio.mrxapi.measurements.Umts;

/*
 * Writes receiver information and measurement frames to a single .vds file
 */

public class DataLoggerSingle extends DataLogger {
		
	// Logging utility
	private static Logger logger = Logger.getLogger(DataLoggerSingle.class.getName());
	//set up stream buffer for writing
	private BufferedWriter writer;
	
		
	/**
	 * Single-receiver form: the base constructor runs first, then initializeFile writes one header
	 * block for rx0 with the format line #FF, 2.00.
	 */
	public DataLoggerSingle(MrxReceiver rx0, String filePath, int maxRecord) {
		
		super(rx0, filePath, maxRecord);
		logger.info("Enter Data Logger Object");

		logger.info("Data Logger path " + filePath);
		
		initializeFile(rx0);
	    logger.info("Finished Constructor");
	}
	
	/**
	 * Two-receiver form: only rx0 is passed to the base constructor, and rx1 is used only by
	 * initializeFile to write a second identity block into the same file after rx0's, so
	 * MapReceiver.Rmap must then hold at least two entries.
	 */
	public DataLoggerSingle(MrxReceiver rx0, MrxReceiver rx1, String filePath, int maxRecord) {
		
		super(rx0, filePath, maxRecord);
		logger.info("Enter Data Logger Object");

		logger.info("Data Logger path " + filePath);
		
		initializeFile(rx0, rx1);
	    logger.info("Finished Constructor");
	}
	
	/**
	 * Sends the identity queries to rx0 before opening the file, then blocks on waitForInfo after
	 * the #FF line, so model, option, serial number and date code are read only once it releases.
	 * An IOException stops header writing at the failing line, but the version event below still
	 * fires and the constructor still completes.
	 */
	private void initializeFile(MrxReceiver rx0) {
		logger.info("Logging data to: " + fullFilePath.toString());
			    		// Wait until all VALOR Commands have received a response again
			    		waitForFrames.boolWait();
			    		// Cleared before the queries are sent; the matching boolWait comes only
			    		// after the file is opened and the #FF line is written.
			    		waitForInfo.clear();
			    		rx0.command.getModel();
			    		rx0.command.getOption();
			    		rx0.command.getSerialNumber();
			    		rx0.command.getDateCode();
			    		rx0.command.getFpgaRevision();

						logger.info("Create Stream Writer ");
						// The .vds extension is appended to the base path, e.g. logs/run1 gives
						// logs/run1.vds; FileWriter with a path alone truncates any existing file
						// of that name.
						String VDSfile = fullFilePath.toString() + ".vds";
						try {
							
							writer = new BufferedWriter(new FileWriter(VDSfile));
							writer.write("#FF, 2.00, ");
							writer.newLine();
							logger.info("#FF, 2.00, ");
							waitForInfo.boolWait();
							
							// Rmap index 0 is whichever receiver MapReceiver connected first, and
							// Rmap must be non-empty here or get(0) throws
							// IndexOutOfBoundsException, which the IOException handler does not
							// catch.
							MapReceiver.Rmap.get(0).Model = this.model;
							writer.write("#MD, " + this.model);
							writer.newLine();
							logger.info("#MD, " + this.model);
							StatusEvents.fireScanEvent(StatusEvents.STARTING, "#MD, " + this.model);
							
							MapReceiver.Rmap.get(0).Option = option;
							writer.write("#OP, " + option);
							writer.newLine();
							logger.info("#OP, " + option);
							StatusEvents.fireScanEvent(StatusEvents.STARTING, "#OP, " + option);
							
							MapReceiver.Rmap.get(0).SerialNumber = this.serialNumber;
							writer.write("#SN, " + this.serialNumber);
							writer.newLine();
							logger.info("#SN, " + this.serialNumber);
							StatusEvents.fireScanEvent(StatusEvents.STARTING, "#SN, " + this.serialNumber);
							
							
							// If the FPGA revision has not arrived yet, it is requested once more
							// and the thread sleeps 2000 ms; fpga is written afterwards whatever
							// it then holds, so a null value is written as the text null.
							if (fpga == null)
							{
								rx0.command.getFpgaRevision();
								try {
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							
							writer.write("#FPG, " + fpga);
							writer.newLine();
							logger.info("#FPG, " + fpga);
							StatusEvents.fireScanEvent(StatusEvents.STARTING, "#FPG, " + fpga);
							
							writer.write("#VR, " + this.dateCode);
							writer.newLine();
							logger.info("#VR, " + this.dateCode);
							StatusEvents.fireScanEvent(StatusEvents.STARTING, "#VR, " + this.dateCode);
							
						}
						
						catch(IOException ex) {
							logger.severe("Exception writing file: " + ex.getMessage());
							ex.printStackTrace();
						}
						// Outside the try, so the version is logged and announced even when
						// writing the header failed.
						logger.info("MRXScan version " + AppVersion.longStringVersion());
						StatusEvents.fireScanEvent(StatusEvents.STARTING, "MRXScan version " + AppVersion.longStringVersion());
			
	}
	
	/**
	 * Same steps as the single-receiver form but with format line #FF, 1.00, done first for rx0
	 * into Rmap index 0 and then repeated for rx1 into index 1, so the file holds two header
	 * blocks in that order.
	 */
	private void initializeFile(MrxReceiver rx0, MrxReceiver rx1) {
		logger.info("Logging data to: " + fullFilePath.toString());
			    		// Wait until all VALOR Commands have received a response again
			    		waitForFrames.boolWait();
			    		waitForInfo.clear();
			    		rx0.command.getModel();
			    		rx0.command.getOption();
			    		rx0.command.getSerialNumber();
			    		rx0.command.getDateCode();
			    		rx0.command.getFpgaRevision();

						logger.info("Create Stream Writer ");
						String VDSfile = fullFilePath.toString() + ".vds";
						try {
							
							writer = new BufferedWriter(new FileWriter(VDSfile));
							writer.write("#FF, 1.00, ");
							writer.newLine();
							logger.info("#FF, 1.00, ");
							waitForInfo.boolWait();
							
							MapReceiver.Rmap.get(0).Model = this.model;
							writer.write("#MD, " + this.model);
							writer.newLine();
							logger.info("#MD, " + this.model);
							StatusEvents.fireScanEvent(StatusEvents.STARTING, "#MD, " + this.model);
							
							MapReceiver.Rmap.get(0).Option = option;
							writer.write("#OP, " + option);
							writer.newLine();
							logger.info("#OP, " + option);
							StatusEvents.fireScanEvent(StatusEvents.STARTING, "#OP, " + option);
							
							MapReceiver.Rmap.get(0).SerialNumber = this.serialNumber;
							writer.write("#SN, " + this.serialNumber);
							writer.newLine();
							logger.info("#SN, " + this.serialNumber);
							StatusEvents.fireScanEvent(StatusEvents.STARTING, "#SN, " + this.serialNumber);
							
							
							if (fpga == null)
							{
								rx0.command.getFpgaRevision();
								try {
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							
							writer.write("#FPG, " + fpga);
							writer.newLine();
							logger.info("#FPG, " + fpga);
							StatusEvents.fireScanEvent(StatusEvents.STARTING, "#FPG, " + fpga);
							
							writer.write("#VR, " + this.dateCode);
							writer.newLine();
							logger.info("#VR, " + this.dateCode);
							StatusEvents.fireScanEvent(StatusEvents.STARTING, "#VR, " + this.dateCode);
							
						}
						
						catch(IOException ex) {
							logger.severe("Exception writing file: " + ex.getMessage());
							ex.printStackTrace();
						}
						logger.info("MRXScan version " + AppVersion.longStringVersion());
						StatusEvents.fireScanEvent(StatusEvents.STARTING, "MRXScan version " + AppVersion.longStringVersion());
						
						logger.info("Logging data to: " + fullFilePath.toString());
			    		// Wait until all VALOR Commands have received a response again
			    		waitForFrames.boolWait();
			    		// Cleared again before rx1 is queried, and the same model, option,
			    		// serialNumber, fpga and dateCode fields are read again for the rx1 block.
			    		waitForInfo.clear();
			    		rx1.command.getModel();
			    		rx1.command.getOption();
			    		rx1.command.getSerialNumber();
			    		rx1.command.getDateCode();
			    		rx1.command.getFpgaRevision();

						// No new writer is opened; rx1's block goes through the writer opened for
						// rx0, directly after rx0's version lines.
						try {
							writer.write("#FF, 1.00, ");
							writer.newLine();
							logger.info("#FF, 1.00, ");
							waitForInfo.boolWait();
							
							// Needs a second Rmap entry; with only one mapped receiver get(1)
							// throws.
							MapReceiver.Rmap.get(1).Model = this.model;
							writer.write("#MD, " + this.model);
							writer.newLine();
							logger.info("#MD, " + this.model);
							StatusEvents.fireScanEvent(StatusEvents.STARTING, "#MD, " + this.model);
							
							MapReceiver.Rmap.get(1).Option = option;
							writer.write("#OP, " + option);
							writer.newLine();
							logger.info("#OP, " + option);
							StatusEvents.fireScanEvent(StatusEvents.STARTING, "#OP, " + option);
							
							MapReceiver.Rmap.get(1).SerialNumber = this.serialNumber;
							writer.write("#SN, " + this.serialNumber);
							writer.newLine();
							logger.info("#SN, " + this.serialNumber);
							StatusEvents.fireScanEvent(StatusEvents.STARTING, "#SN, " + this.serialNumber);
							
							
							if (fpga == null)
							{
								rx1.command.getFpgaRevision();
								try {
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							
							writer.write("#FPG, " + fpga);
							writer.newLine();
							logger.info("#FPG, " + fpga);
							StatusEvents.fireScanEvent(StatusEvents.STARTING, "#FPG, " + fpga);
							
							writer.write("#VR, " + this.dateCode);
							writer.newLine();
							logger.info("#VR, " + this.dateCode);
							StatusEvents.fireScanEvent(StatusEvents.STARTING, "#VR, " + this.dateCode);
							
						}
						
						catch(IOException ex) {
							logger.severe("Exception writing file: " + ex.getMessage());
							ex.printStackTrace();
						}
						
						logger.info("MRXScan version " + AppVersion.longStringVersion());
						StatusEvents.fireScanEvent(StatusEvents.STARTING, "MRXScan version " + AppVersion.longStringVersion());
			
	}
			
			
	/**
	 * Builds the line for every frame but writes only those with a positive frame type other than
	 * LTE all-channels and a positive measurement id. Fields in order are measurement id, device
	 * id, frame type, the current time as MM/dd/yyyy hh:mm:ss a (12-hour with AM/PM), the current
	 * Lat and Lon, then the frame's own text.
	 */
	@Override
	protected void logData(FrameBase frame) {
		StringBuilder out = new StringBuilder(300);
		out.append(frame._measurementId).append(", ");
		out.append(frame._deviceId).append(", ");
		out.append(frame.frameType()).append(", ");
		// The timestamp is the host's clock at logging time, not a time carried by the frame.
		Date myDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
		String myFormDate = sdf.format(myDate);
		out.append(myFormDate).append(", ");
		out.append(Lat).append(", ");
		out.append(Lon).append(", ");
		out.append(frame);
		
						
		try {
			
			// LTE all-channel frames are not logged
			if(frame.frameType() > 0 && frame.frameType() != FrameBase.FRAME_LTE_ALL_CHANNELS && frame._measurementId > 0) {
				// DataLine counts written lines and wraps: at 35000 it increments to 35001, and
				// the next written line resets it to 0 and then increments it to 1, so it runs
				// from 1 to 35001.
				if(DataLine>35000) DataLine=0;
				DataLine++;
				writer.write(out.toString());
				writer.newLine();
				
			}

		}
		catch(Exception e) {
			// Any exception, not only IOException, is logged and that frame's line is dropped, so
			// later frames are still attempted.
			logger.severe("Error writing data to file: " + e.getMessage());
		}
		
	}
	
	/**
	 * The base stop runs before the close. Closing flushes the BufferedWriter, so lines still
	 * buffered reach the file here. writer is null if the constructor failed to open the file.
	 */
	@Override
	public void stop() {
		super.stop();
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				logger.severe("Error closing data to file: " + e.getMessage());
			}
		}
	}

	/**
	 * Writes #ST with the config file name, hands the map to the base class, writes one definition
	 * line per measurement, then #START. Each definition is #id and device id, then the serial of
	 * each mapped receiver whose MeasID list holds the id, then type-specific fields. For example,
	 * an Lte with bandwidth 10000000, FDD, normal CP and start frequency 739.0 ends in ", LTE
	 * TopN-10.0-FDD-Normal, 739.0". Rmap must have at least one entry.
	 */
	@Override
	public void setMeasurements(Map<Integer,Measurement> ms) {
		if (writer != null) {
			try {
				writer.write("#ST, " + ConfigFileName);
				writer.newLine();
				logger.info("#ST, " + ConfigFileName);
				StatusEvents.fireScanEvent(StatusEvents.STARTING, "#ST, " + ConfigFileName);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		super.setMeasurements(ms);
		
		for(final Measurement meas : ms.values()) {
			StringBuilder line = new StringBuilder(50);
			line.append("#");
			line.append(meas.measurementId);
			line.append(" " + meas.DeviceID + " ");

			// An id in both receivers' MeasID lists gets both serial numbers, and an id in neither
			// gets none, leaving only the device id before the type fields.
			if (MapReceiver.Rmap.get(0).MeasID.contains(meas.measurementId))
			{
				line.append(" " + MapReceiver.Rmap.get(0).SerialNumber + " ");
			}
			
			// Index 1 is read only when a second receiver was mapped, so single-receiver runs skip
			// it.
			if (MapReceiver.Rmap.size() > 1)
			{
				if (MapReceiver.Rmap.get(1).MeasID.contains(meas.measurementId))
				{
					line.append(" " + MapReceiver.Rmap.get(1).SerialNumber + " ");
				}
			}
			if(meas instanceof Cdma) {
				Cdma c = (Cdma)meas;
				line.append(c.getPropertyBoolean(Cdma.ONE_X_EVDO) ? ", EVDO TopN" : ", CDMA TopN");
				line.append(", ").append(c.getPropertyDouble(Cdma.CENTER_FREQUENCY));
			}
			else if (meas instanceof Lte) {
				line.append(", LTE TopN-");
				Lte l = (Lte)meas;
				// The channel bandwidth is divided by 1,000,000 and shown with one decimal, e.g.
				// 10000000 gives "10.0".
				line.append(String.format("%.1f", l.getPropertyDouble(Lte.CHANNEL_BANDWIDTH)/1000000.0)).append("-");
				line.append(l.getPropertyInt(Lte.TYPE)==Lte.LTE_TYPE_FDD ? "FDD" : "TDD").append("-");
				// Any CP value other than normal or extended is written as Auto.
				line.append(l.getPropertyInt(Lte.CP)==Lte.CP_NORMAL ? "Normal" : l.getPropertyInt(Lte.CP)==Lte.CP_EXTENDED ? "Extended" : "Auto");
				line.append(", ").append(l.getPropertyDouble(Lte.START_FREQ));
			}
			else if (meas instanceof Umts) {
				line.append(", UMTS TopN");
				Umts u = (Umts)meas;
				line.append(", ").append(u.getPropertyDouble(Umts.CENTER_FREQUENCY));

			}
			else if (meas instanceof Gsm) {
				line.append(", GSM TopN");
				Gsm g = (Gsm)meas;
				line.append(", ").append(g.getPropertyDouble(Gsm.START));
				line.append(", ").append(g.getPropertyDouble(Gsm.STOP));
			}
			else {
				// Measurement types not matched above still get a definition line, ending in N/A.
				line.append(", N/A");
			}

			if (writer != null) {
				try {
					// The event fires before the write, so it is sent even if the write then
					// fails.
					StatusEvents.fireScanEvent(StatusEvents.STARTING, "Starting , " + line.toString());
					writer.write(line.toString());
					writer.newLine();
				} catch (IOException e) {
					logger.severe("Error writing measurement defs: " + e.getMessage());
					e.printStackTrace();
				}
			}
			
		}
		if (writer != null) {
			try {
				writer.write("#START");
				writer.newLine();
			} catch (IOException e) {
				logger.severe("Error writing #START: " + e.getMessage());
				e.printStackTrace();
			}
		}
		
	}

}
