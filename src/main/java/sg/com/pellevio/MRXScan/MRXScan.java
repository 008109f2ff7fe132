/*
 * Runs an autonomous radio scan: settings come from an XML ini file, and a worker thread waits for
 * one or two receivers on serial ports. It then picks a measurement config file, either by name or
 * as the file nearest the GPS position, and loads its lines as UMTS, LTE, CDMA, EVDO, CW power or
 * GSM measurements. The worker starts the receivers and blocks on a shared semaphore until stop()
 * sets it, then stops the measurements, deletes them and disposes the receivers. Receivers are
 * reached through MapReceiver's static Rmap list, and the data logger supplies lock state and
 * position. The constructor must run before start(), and start() before stop().
 */
package sg.com.pellevio.MRXScan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import sg.com.pellevio.common.BoolSem;
import sg.com.pellevio.common.StatusEvents;
import sg.com.pellevio.common.Utils;
import sg.com.pellevio.mrxapi.MrxReceiver;
import sg.com.pellevio.mrxapi.MrxReceiver.MeasurementTypes;
import sg.com.pellevio.mrxapi.measurements.Cdma;
import sg.com.pellevio.mrxapi.measurements.ChannelPower;
import sg.com.pellevio.mrxapi.measurements.Gsm;
import sg.com.pellevio.mrxapi.measurements.Lte;
import sg.com.pellevio.mrxapi.measurements.Measurement;
import sg.com.pellevio.mrxapi.measurements.Umts;

public class MRXScan {
	private static Logger logger = Logger.getLogger("sg.com.pellevio.MRXScan");
	/**
	 * Folder searched for config files; when it is empty, start() replaces it with the default
	 * directory.
	 */
	private String configDirectory = "";
	private String mrxScanFile = "";
	/**
	 * Maximum distance in meters between the GPS position and a config file's coordinates;
	 * openConfigFile replaces zero or less with 16093.
	 */
	private double scanRadius = 0.0;
	/**
	 * Read from the ini, but the worker thread forces it to true before it is used.
	 */
	private boolean disableUpgrade = true;
	/**
	 * Held as 1 or 0 because it is passed straight to the LTE narrowband property.
	 */
	private double _useNarrowBand = 0;
	private OutputFormats outputFormat = OutputFormats.Single;
	private int scanTimeout = 180;
	/**
	 * Falls back to the default directory in start() when it is empty or missing on disk.
	 */
	public String outputDirectory = "";

	/**
	 * The single instance built by main, also used by the shutdown hook.
	 */
	private static MRXScan me;
	/**
	 * Parent folder of the ini file, or of the running code location when no ini path is given;
	 * the fallback for the config and output directories.
	 */
	private File defaultDirectory;

	public enum OutputFormats {Single, Multiple};

	/**
	 * Measurements from the loaded config, keyed by measurementId; loadMeasurements fills it, the
	 * data logger receives it, and deleteMeasurements walks it at shutdown.
	 */
	private final Map<Integer, Measurement> measurements = new HashMap<Integer, Measurement>(30);

	/**
	 * Serial number of the receiver to treat as master; a null value matches no serial, so no
	 * receiver is marked master.
	 */
	public static String MasterRX;

	private MapReceiver _mapRX;
	private RunMeasurements runMeasurements;
	private DataLogger dataLogger;
	
	/**
	 * Cleared by start() and set by stop(); the worker blocks on it while measuring and polls it
	 * while waiting for lock.
	 */
	private final BoolSem waitForComplete = new BoolSem();
	
	/**
	 * The first argument, if present, is the ini path; with none, MRX.ini is looked for beside the
	 * running code.
	 */
	public static void main(String[] args) {
		String iniFile = "";
		if (args.length > 0) iniFile = args[0];
		me = new MRXScan(iniFile);
		me.start();
		// Its user ends it with Ctrl-C: stop the scan so the logged rows are written out.
		Runtime.getRuntime().addShutdownHook(new Thread(me::stop));
	}
	
	public MRXScan(String iniFile) {
		readIniFile(iniFile);
	}
	
	/**
	 * Fills the settings fields from the child elements of the ini's Autonomous element; any
	 * failure returns early and leaves the remaining fields at their initial values.
	 */
	private void readIniFile(String iniFile)  {
		File f;
		// With an explicit path, that file's parent folder becomes the default directory.
		if (iniFile != null && !iniFile.isEmpty()) {
			f = new File(iniFile);
			defaultDirectory = f.getAbsoluteFile().getParentFile();
		} else {
	        URI uri = null;
			try {
				// The code source location is a jar file or a class folder, and its parent is
				// taken as the default directory that holds MRX.ini.
				uri = getClass().getProtectionDomain().getCodeSource().getLocation().toURI();
				defaultDirectory = new File(uri);
				defaultDirectory = defaultDirectory.getParentFile();
				f = defaultDirectory.toPath().resolve("MRX.ini").toFile();
			} catch (URISyntaxException e) {
				e.printStackTrace();
				return;
			}
		}
		logger.info("Read .ini file: " + f.getAbsolutePath());

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		Document doc;
		try {
			// Do not resolve external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.parse(f);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			e.printStackTrace();
			return;
		}
		// Only the first Autonomous element is read; without one the defaults stand.
		NodeList aElements = doc.getElementsByTagName("Autonomous");
		if (aElements == null || aElements.getLength() == 0) return;
		
		NodeList configElements = aElements.item(0).getChildNodes();
		int numElements = configElements.getLength();
		for (int i = 0; i < numElements; i++) {
			Node aNode = configElements.item(i);
			String nodeName = aNode.getNodeName();
			
			// Names match case-sensitively, so scanRadius must be written with a lower-case s;
			// text nodes and unknown elements fall to default.
			switch (nodeName) {
				case "ConfigDirectory":
					configDirectory = aNode.getTextContent();
					break;
				case "UseNarrowBand":
					_useNarrowBand = aNode.getTextContent().toUpperCase().equals("TRUE") ? 1 : 0;
					break;
				case "ScanTimeout":
					// A non-integer value throws NumberFormatException out of the constructor.
					scanTimeout = Integer.parseInt(aNode.getTextContent());
					break;
				case "scanRadius":
					// Parsed as an integer and widened to double, so a value such as 1500.5
					// throws.
					scanRadius = Integer.parseInt(aNode.getTextContent());
					break;
				case "MrxScanFile":
					mrxScanFile = aNode.getTextContent();
					break;
				case "MRXOutputDirectory":
					outputDirectory = aNode.getTextContent();
					break;
				case "OutputFormat":
					// Any value other than single, in any letter case, selects Multiple.
					outputFormat = aNode.getTextContent().toUpperCase().equals("SINGLE") ? OutputFormats.Single : OutputFormats.Multiple;
					break;
				case "DisableUpgrade":
					// TRUE or YES in any letter case enables it; anything else disables it.
					disableUpgrade = aNode.getTextContent().toUpperCase().equals("TRUE") || aNode.getTextContent().toUpperCase().equals("YES");
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Resolves the directories, then launches the worker thread and returns at once.
	 */
	public void start() {
		logger.info("Start scan.");
		if (configDirectory.isEmpty()) configDirectory = defaultDirectory.getAbsolutePath();
		if (outputDirectory.isEmpty()) {
			outputDirectory = defaultDirectory.getAbsolutePath();
		} else {
			File tmp = new File(outputDirectory);
			// A configured output directory that does not exist is replaced, not created.
			if (!tmp.exists()) {
				outputDirectory = defaultDirectory.getAbsolutePath();
			}
		}
		// Clearing first keeps a set left over from an earlier stop() from ending the new run at
		// once.
		waitForComplete.clear();
		runMeasurements = new RunMeasurements();
		runMeasurements.start();
	}

	public void stop() {
		logger.info("Stop scan.");
		waitForComplete.set();
		try {
			// Waits at most 20 seconds, so the worker may still be running after this returns.
			runMeasurements.join(20000);
		} catch (InterruptedException e) {
			logger.warning("Thread join interrupted: " + e.getMessage());
			e.printStackTrace();
		}
		// Null when no receiver was ever found; the worker also stops the logger itself once its
		// wait ends.
		if (dataLogger != null) dataLogger.stop();
	}
	
	/**
	 * Worker that polls for receivers, maps them, builds the data logger, waits for frequency
	 * lock, loads the config and runs measurements until stopped; every path that finds a receiver
	 * ends the thread with a return.
	 */
	private class RunMeasurements extends Thread {
	
		@Override public void run() {
			Thread.currentThread().setName("runMeasurements");
			int receiverFailures = 0;
			boolean noReceiver = false;
			MrxReceiver receiver;
			logger.info("Start Receiver");
			while (true) {
				List<String> receiverPorts = MrxReceiver.findReceiverPorts();
				if (receiverPorts.size() > 0) {
					logger.info("Found port so move on");
					StatusEvents.fireScanEvent(StatusEvents.STARTING, "Continuing to start.");
					// After one or more failed polls, pauses 9 more seconds before mapping the
					// ports.
					if (receiverFailures > 0) Utils.pause(9);
					_mapRX = new MapReceiver(receiverPorts);
					
					// Taken before the master reordering below, so this reference, and the logger
					// built from it, keep the receiver that was first in Rmap.
					receiver = MapReceiver.Rmap.get(0).Receiver;
					// The ini value is overwritten here, so firmware updates are aborted on every
					// mapped receiver.
					disableUpgrade = true;
					if (disableUpgrade) receiver._updateFirmware._abort = true;
					logger.info("Number of good RXPorts " + MapReceiver.RxPorts.size());
		
					// With two receivers, the Single format logs both of them, while the Multiple
					// format is built with the first only.
					if (MapReceiver.RxPorts.size() > 1) {
						MrxReceiver receiver1 = MapReceiver.Rmap.get(1).Receiver;
						if (disableUpgrade) receiver1._updateFirmware._abort = true;
						if (outputFormat == OutputFormats.Single) {
							dataLogger = new DataLoggerSingle(receiver, receiver1, outputDirectory, scanTimeout);
						} else {
							dataLogger = new DataLoggerMultiple(receiver, outputDirectory, scanTimeout);
						}
					} else {
						if (outputFormat == OutputFormats.Single) {
							dataLogger = new DataLoggerSingle(receiver, outputDirectory, scanTimeout);
						} else {
							dataLogger = new DataLoggerMultiple(receiver, outputDirectory, scanTimeout);
						}
					}
		
					try {
						// Pauses five seconds after building the logger, before reordering and
						// checking lock; an interrupt only ends the pause early.
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		
					// If we have more than one reciever make sure the Master is index 0
					if (MapReceiver.Rmap.size() > 1) { 
						// Example: Rmap [A, B] with B as master; add(0, B) gives [B, A, B], and
						// remove(2) drops the old copy, leaving [B, A].
						if (MapReceiver.Rmap.get(1).SerialNumber.equals(MasterRX)) {
							MapReceiver.Rmap.add(0, MapReceiver.Rmap.get(1));
							MapReceiver.Rmap.remove(2);
						}
					}
					// Only index 0 can be flagged master, and only when its serial matches.
					if (MapReceiver.Rmap.get(0).SerialNumber.equals(MasterRX)) {
						MapReceiver.Rmap.get(0).Master = true;
						StatusEvents.fireScanEvent(StatusEvents.NO_LED, "Receiver " + MapReceiver.Rmap.get(0).SerialNumber + " is Master " + " on " + MapReceiver.Rmap.get(0).ComPort);
					}
					int internalOutput = 2;
					int external = 3;
					// Runs after the reordering, so a matched master at index 0 gets the
					// internalOutput value and the other receiver gets external.
					if (MapReceiver.Rmap.size() > 1) {
						MapReceiver.Rmap.get(0).Receiver.setProperty(637, internalOutput);
						MapReceiver.Rmap.get(1).Receiver.setProperty(637, external);
					}
					// See if we have a frequency lock
					while (true) {
						// Each pass checks for lock, then waits up to one second on the semaphore;
						// a stop during that wait ends the thread before anything is loaded.
						if (dataLogger.FrequencyLock) {
							// loadMeasurements may block while it waits for a position or reports
							// a missing file; a false result ends the thread with no measurement
							// started.
							if (!loadMeasurements(receiver, dataLogger.Lat, dataLogger.Lon)) return;	// Problem loading config file
							logger.info("Config file is " + mrxScanFile);
							dataLogger.ConfigFileName = mrxScanFile;
							// The logger gets the same map that deleteMeasurements walks later.
							dataLogger.setMeasurements(measurements);
							if (MapReceiver.Rmap.size() > 1) {
								MapReceiver.Rmap.get(0).Receiver.startMeasurements();
								MapReceiver.Rmap.get(1).Receiver.startMeasurements();
							} else {
								MapReceiver.Rmap.get(0).Receiver.startMeasurements();
							}
							// Blocks until stop() sets the semaphore; the measurements run until
							// then.
							waitForComplete.boolWait();
							// The logger is stopped before the receivers; each receiver then
							// stops, has every map entry deleted and is disposed.
							dataLogger.stop();
							StatusEvents.fireScanEvent(StatusEvents.STOPPING, "Stopping, measurements complete.");
							if (MapReceiver.Rmap.size() > 1) {
								MapReceiver.Rmap.get(0).Receiver.stopMeasurements();
								deleteMeasurements(MapReceiver.Rmap.get(0).Receiver);
								MapReceiver.Rmap.get(0).Receiver.Dispose();
								MapReceiver.Rmap.get(1).Receiver.stopMeasurements();
								deleteMeasurements(MapReceiver.Rmap.get(1).Receiver);
								MapReceiver.Rmap.get(1).Receiver.Dispose();
							} else {
								MapReceiver.Rmap.get(0).Receiver.stopMeasurements();
								deleteMeasurements(MapReceiver.Rmap.get(0).Receiver);
								MapReceiver.Rmap.get(0).Receiver.Dispose();
							}
							return;
						} else {
							logger.info("Waiting for frequency lock");
							StatusEvents.fireScanEvent(StatusEvents.STARTING, "Waiting for frequency lock Vis/Tracked " + dataLogger.SattelitesVisable + "/" + dataLogger.SattelitesTracked);
						}
						// A true result is treated as a stop request.
						if (waitForComplete.boolWait(1000)) {
							StatusEvents.fireScanEvent(StatusEvents.STOPPING, "Stopping, no frequency lock.");
							return;
						}
					}
				} else {
					// The event fires only once, but the count and log line repeat on each poll;
					// this branch does not check the semaphore, so polling goes on until a port
					// appears.
					if (!noReceiver) {
						StatusEvents.fireScanEvent(StatusEvents.NO_RECEIVER_FOUND, "No receiver found at startup.");
						noReceiver = true;
					}
					receiverFailures++;
					logger.info("No receiver found: " + receiverFailures);
					Utils.pause(1);
				}
			}
		}
	}

	/**
	 * Passes every entry of the shared map to the given receiver, whichever receiver created it;
	 * the map itself is not cleared.
	 */
	private void deleteMeasurements(MrxReceiver receiver) {
		Iterator<Measurement> i = measurements.values().iterator();
		while (i.hasNext()) {
			Measurement meas = i.next();
			receiver.deleteMeasurement(meas);
		}
	}
	
	/**
	 * Reads the config file line by line and adds one receiver measurement per line (per frequency
	 * range for GSM) to the measurements map. Lines are comma separated: a type token, optionally
	 * prefixed by a receiver number and '*', then a frequency field, then an optional Y that adds
	 * system-info results. Empty lines and lines starting with # are skipped. Returns false only
	 * when no file opens or the first read fails.
	 */
	private boolean loadMeasurements(MrxReceiver receiver, double lat, double lon) {
		BufferedReader reader = openConfigFile(lat, lon);
		String line, sn = "";
		logger.info("Loading Measurements");
		if (reader == null) {
			logger.severe("No config file found within specified range!");
			// Repeat the error event about once a second for 30 seconds
			int loopCount = 0;
			while (loopCount++ < 30) {StatusEvents.fireScanEvent(StatusEvents.NO_CONFIG_FILE_FOUND, "No configuration file found."); Utils.pause(1);}
			return false;
		}
		
		try {
			line = reader.readLine();
		} catch (IOException e) {
			logger.severe("Error reading config file: " + e.getMessage());
			return false;
		}
		
		// Holds the receiver prefix of the current line; a line without '*' empties it, which
		// sends the measurement to index 0.
		String[] rxNumber = {" "};
		while (line != null) {
			if (line.length() == 0) {try {line = reader.readLine();} catch (IOException e) {logger.severe("Error continuing to read config file: " + e.getMessage());}continue;}
			if (line.startsWith("#")) {try {line = reader.readLine();} catch (IOException e) {logger.severe("Error continuing to read config file: " + e.getMessage());}continue;}
			
			String[] lineTokens = line.split(",");
			
			// Example: "2*UMTS,2112.4,Y" gives rxNumber ["2", "UMTS"], so the measurement goes to
			// Rmap index 1; any other prefix, or a 2 with only one receiver, uses index 0.
			if (lineTokens[0].contains("*")) {		// Check for multi-receiver line
				rxNumber = lineTokens[0].split("\\*");
			} else {
				rxNumber[0] = "";
			}
			logger.info("Measurement Line is " + line);
			// Types are matched by substring in this order, so the first match wins; a malformed
			// number throws NumberFormatException, which is not caught here.
			if (lineTokens[0].toUpperCase().contains("UMTS")) {
				Umts meas;
				if (rxNumber[0].equals("2") && MapReceiver.Rmap.size() > 1) {
					meas =(Umts) MapReceiver.Rmap.get(1).Receiver.addMeasurement(MeasurementTypes.UMTS, -1);
					MapReceiver.Rmap.get(1).MeasID.add(meas.measurementId);
					sn = MapReceiver.Rmap.get(1).SerialNumber;
				} else {
					meas = (Umts) MapReceiver.Rmap.get(0).Receiver.addMeasurement(MeasurementTypes.UMTS, -1);
					MapReceiver.Rmap.get(0).MeasID.add(meas.measurementId);
					sn = MapReceiver.Rmap.get(0).SerialNumber;
				}
				meas.setProperty(Umts.CENTER_FREQUENCY, Double.parseDouble(lineTokens[1]));
				meas.setProperty(Umts.TOP_N, 15);
				int resultMask = Umts.RESULT_TOPN_SCRAMBLING_CODES;
				// The Y flag ORs MIB/SIB results into the top-N scrambling code mask.
				if (lineTokens.length > 2 && lineTokens[2].trim().toUpperCase().equals("Y")) resultMask = resultMask | Umts.RESULT_MIBSIB;
				meas.setResultMask(resultMask);
				logger.info("MRX starting UMTS");
				StatusEvents.fireScanEvent(StatusEvents.STARTING, "MRX loading UMTS on " + sn + " at " + Double.parseDouble(lineTokens[1]));
				measurements.put(meas.measurementId, meas);
				
			} else if (lineTokens[0].toUpperCase().contains("LTE")) {
				// Example: "LTE-10-FDD-NORMAL" splits into ["LTE", "10", "FDD", "NORMAL"], giving
				// 10 × 1,000,000 = 10,000,000 Hz; with a "2*" prefix the first part is "2*LTE" and
				// the other indexes stay the same.
				String[] lteTokens = lineTokens[0].split("-");
				double bandWidth = Double.parseDouble(lteTokens[1]) * 1000000;
				
				Lte lteMeas;
				if (rxNumber[0].equals("2") && MapReceiver.Rmap.size() > 1) {
					lteMeas = (Lte) MapReceiver.Rmap.get(1).Receiver.addMeasurement(MeasurementTypes.LTE);
					MapReceiver.Rmap.get(1).MeasID.add(lteMeas.measurementId);
					sn = MapReceiver.Rmap.get(1).SerialNumber;
				} else {
					lteMeas = (Lte) MapReceiver.Rmap.get(0).Receiver.addMeasurement(MeasurementTypes.LTE);
					MapReceiver.Rmap.get(0).MeasID.add(lteMeas.measurementId);
					sn = MapReceiver.Rmap.get(0).SerialNumber;
				}
				lteMeas.setProperty(Lte.CARRIER_FREQ, Double.parseDouble(lineTokens[1]));
				lteMeas.setProperty(Lte.CHANNEL_BANDWIDTH, bandWidth);
				lteMeas.setProperty(Lte.TOPN, 10);
				lteMeas.setProperty(Lte.ANTENNAE_PORTS, Lte.ANTENNAE_PORTS_R0_R1);
				lteMeas.setProperty(Lte.NARROWBAND_RS, _useNarrowBand);
				// Anything other than exactly FDD means TDD; the cyclic prefix is NORMAL,
				// EXTENDED, or auto for any other text.
				lteMeas.setProperty(Lte.TYPE, lteTokens[2].equals("FDD") ? Lte.LTE_TYPE_FDD : Lte.LTE_TYPE_TDD);
				lteMeas.setProperty(Lte.CP, lteTokens[3].equals("NORMAL") ? Lte.CP_NORMAL : lteTokens[3].equals("EXTENDED") ? Lte.CP_EXTENDED : Lte.CP_AUTO);
				if (lineTokens.length > 2) {
					if (lineTokens[2].trim().toUpperCase().equals("Y")) lteMeas.setProperty(Lte.MIB_SIB_ENABLE, true);
				}
				lteMeas.setResultMask(6);
				logger.info("MRX starting LTE");
				StatusEvents.fireScanEvent(StatusEvents.STARTING, "MRX loading LTE on " + sn + " at " + Double.parseDouble(lineTokens[1]));
				measurements.put(lteMeas.measurementId, lteMeas);
			} else if (lineTokens[0].toUpperCase().contains("CDMA")) {
				Cdma cdmaMeas;
				if (rxNumber[0].equals("2") && MapReceiver.Rmap.size() > 1) {
					cdmaMeas = (Cdma)MapReceiver.Rmap.get(1).Receiver.addMeasurement(MeasurementTypes.CDMA);
					MapReceiver.Rmap.get(1).MeasID.add(cdmaMeas.measurementId);
					sn = MapReceiver.Rmap.get(1).SerialNumber;
				} else {
					cdmaMeas = (Cdma)MapReceiver.Rmap.get(0).Receiver.addMeasurement(MeasurementTypes.CDMA);
					MapReceiver.Rmap.get(0).MeasID.add(cdmaMeas.measurementId);
					sn = MapReceiver.Rmap.get(0).SerialNumber;
				}
				cdmaMeas.setProperty(Cdma.ONE_X_EVDO, false);
				cdmaMeas.setProperty(Cdma.CENTER_FREQUENCY, Double.parseDouble(lineTokens[1]));
				int resultMask = Cdma.RESULT_PIOLT_TOPN;
				if (lineTokens.length > 2 && lineTokens[2].trim().toUpperCase().equals("Y")) resultMask = resultMask | Cdma.RESULT_SIB;
				cdmaMeas.setResultMask(resultMask);
				cdmaMeas.setProperty(Cdma.NUM_OFFSETS, 15);
				logger.info("MRX starting CDMA");
				StatusEvents.fireScanEvent(StatusEvents.STARTING, "MRX loading CDMA on " + sn + " at " + Double.parseDouble(lineTokens[1]));
				measurements.put(cdmaMeas.measurementId, cdmaMeas);				
			} else if (lineTokens[0].toUpperCase().contains("EVDO")) {
				Cdma cdmaMeas;
				if (rxNumber[0].equals("2") && MapReceiver.Rmap.size() > 1) {
					cdmaMeas = (Cdma)MapReceiver.Rmap.get(1).Receiver.addMeasurement(MeasurementTypes.CDMA);
					MapReceiver.Rmap.get(1).MeasID.add(cdmaMeas.measurementId);
					sn = MapReceiver.Rmap.get(1).SerialNumber;
				} else {
					cdmaMeas = (Cdma)MapReceiver.Rmap.get(0).Receiver.addMeasurement(MeasurementTypes.CDMA);
					MapReceiver.Rmap.get(0).MeasID.add(cdmaMeas.measurementId);
					sn = MapReceiver.Rmap.get(0).SerialNumber;
				}
				cdmaMeas.setProperty(Cdma.ONE_X_EVDO, true);
				cdmaMeas.setProperty(Cdma.CENTER_FREQUENCY, Double.parseDouble(lineTokens[1]));
				int resultMask = Cdma.RESULT_PIOLT_TOPN;
				cdmaMeas.setResultMask(resultMask);
				cdmaMeas.setProperty(Cdma.NUM_OFFSETS, 15);
				logger.info("MRX starting EVDO");
				StatusEvents.fireScanEvent(StatusEvents.STARTING, "MRX loading EVDO on " + sn + " at " + Double.parseDouble(lineTokens[1]));
				measurements.put(cdmaMeas.measurementId, cdmaMeas);				
			} else if (lineTokens[0].toUpperCase().contains("CWP")) {
				ChannelPower cwpMeas;
				
				if (rxNumber[0].equals("2") && MapReceiver.Rmap.size() > 1) {
					cwpMeas = (ChannelPower)MapReceiver.Rmap.get(1).Receiver.addMeasurement(MeasurementTypes.CHANNEL_POWER);
					MapReceiver.Rmap.get(1).MeasID.add(cwpMeas.measurementId);
					sn = MapReceiver.Rmap.get(1).SerialNumber;
				} else {
					cwpMeas = (ChannelPower)MapReceiver.Rmap.get(0).Receiver.addMeasurement(MeasurementTypes.CHANNEL_POWER);
					MapReceiver.Rmap.get(0).MeasID.add(cwpMeas.measurementId);
					sn = MapReceiver.Rmap.get(0).SerialNumber;
				}
				
				cwpMeas.setProperty(3, Double.parseDouble(lineTokens[1]));
				cwpMeas.setProperty(ChannelPower.COUNT, 1);
				cwpMeas.setResultMask(ChannelPower.RESULT_CW_POWER_TRACE);
				cwpMeas.setProperty(Measurement.NUMBER_AVERAGES, 50);
				cwpMeas.setProperty(Measurement.AVERAGING_TYPE, Measurement.GROUP_AVERAGING);
				logger.info("MRX starting CW Power");
				StatusEvents.fireScanEvent(StatusEvents.STARTING, "MRX loading CW Power on " + sn + " at " + Double.parseDouble(lineTokens[1]));
				measurements.put(cwpMeas.measurementId, cwpMeas);			
			} else if (lineTokens[0].toUpperCase().contains("GSM")) {
				String[] gsmFreqTokensMult = lineTokens[1].split("\\|");	// Frequency/Range and Multiple frequencies separated by '|'

				// Each range gets a measurement of its own, since a measurement scans one range.
				for (int i = 0; i < gsmFreqTokensMult.length; i++) {
					Gsm gsmMeas;
					if (rxNumber[0].equals("2") && MapReceiver.Rmap.size() > 1) {
						gsmMeas = (Gsm)MapReceiver.Rmap.get(1).Receiver.addMeasurement(MeasurementTypes.GSM_BCH);
						MapReceiver.Rmap.get(1).MeasID.add(gsmMeas.measurementId);
						sn = MapReceiver.Rmap.get(1).SerialNumber;
					} else {
						gsmMeas = (Gsm)MapReceiver.Rmap.get(0).Receiver.addMeasurement(MeasurementTypes.GSM_BCH);
						MapReceiver.Rmap.get(0).MeasID.add(gsmMeas.measurementId);
						sn = MapReceiver.Rmap.get(0).SerialNumber;
					}
					logger.info("MRX starting GSM");
					gsmMeas.setProperty(Gsm.TOP_N, 40);
					int resultMask = Gsm.RESULT_GSM_TOP_N_BCH_BSIC;
					// The Y flag is applied to each range's measurement alike.
					if (lineTokens.length > 2 && lineTokens[2].trim().toUpperCase().equals("Y")) resultMask = resultMask | Gsm.RESULT_GSM_SYS_INFO_TOP_N;
					gsmMeas.setResultMask(resultMask);

					String t = gsmFreqTokensMult[i];
					// Example: "935-960" gives start 935 and stop 960; a single "945" sets start
					// and stop both to 945.
					String[] gsmFreqTokens = t.split("\\-");
				
					gsmMeas.setStartFreq(Double.parseDouble(gsmFreqTokens[0]));
					if (gsmFreqTokens.length > 1) {
						gsmMeas.setStopFreq(Double.parseDouble(gsmFreqTokens[1]));
					} else {
						gsmMeas.setStopFreq(gsmMeas.getStartFreq());
					}
					StatusEvents.fireScanEvent(StatusEvents.STARTING, "MRX loading GSM on " + sn + " at " + gsmMeas.getStartFreq() + "-" + gsmMeas.getStopFreq());
					measurements.put(gsmMeas.measurementId, gsmMeas);			
				}
			}
			
			try {
				line = reader.readLine();
			} catch (IOException e) {
				logger.severe("Error continuing to read config file: " + e.getMessage());
			}
		}
		return true;
	}
	
	/**
	 * Returns a reader for the named scan file when it exists; otherwise it searches
	 * configDirectory for the nearest Mrx*.config file inside scanRadius and returns null when
	 * none qualifies.
	 */
	private BufferedReader openConfigFile(double lat, double lon) {
		
		if (!mrxScanFile.isEmpty()) {
			if (!configDirectory.isEmpty()) {
				// The directory is prefixed onto the field itself, so mrxScanFile holds the joined
				// path from here on.
				mrxScanFile = configDirectory + File.separator + mrxScanFile;
			}
			File f = new File(mrxScanFile);
			// A named file that does not exist falls through to the nearest-file search.
			if (f.exists()) {
				try {
					StatusEvents.fireScanEvent(StatusEvents.STARTING, "Using config file " + f.toString());
					return new BufferedReader(new FileReader(f));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		
		// Find the closest config file
		logger.warning("Can not find file \"" + mrxScanFile + "\"" + "Will search for closest MRX file");
		int maxWait = 60;
		int waitTime = 0;
		// Waits at most 60 one-second passes for lock and a nonzero latitude; after that the
		// search uses whatever position the logger holds.
		while (((!dataLogger.FrequencyLock) || (dataLogger.Lat == 0.0)) && (waitTime < maxWait)) {
			logger.info("Waiting for frequency lock to find config file");
			StatusEvents.fireScanEvent(StatusEvents.STARTING, "Waiting for frequency lock to find config file");
			waitTime ++;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		logger.info("Lat/Lon is " + dataLogger.Lat + "/" + dataLogger.Lon);
		StatusEvents.fireScanEvent(StatusEvents.STARTING, "Lat/Lon is " + dataLogger.Lat + "/" + dataLogger.Lon);
		File f =  new File(configDirectory);
		File[] fileList = f.listFiles();
		// A missing or unreadable directory gives an empty list and so a null result.
		if (fileList == null) fileList = new File[0];
		// The default 16093 m is about 10 × 1609.344, roughly ten statute miles.
		scanRadius = scanRadius <= 0.0 ? 16093.0 : scanRadius;
		
		File minDistanceFile = null;
		double minDistance = Double.MAX_VALUE;
		for (int i = 0; i < fileList.length; i++) {
			String fileName = fileList[i].getName();
			if (!fileName.endsWith(".config")) continue;
			if (!fileName.startsWith("Mrx")) continue;
			fileName = fileName.substring(0, fileName.lastIndexOf("."));
			
			// Example: "Mrx_1.30_103.80.config" is cut to "Mrx_1.30_103.80", giving latitude 1.30
			// and longitude 103.80; a name without two numeric parts after underscores throws.
			String[] tokens = fileName.split("_");
			double fileLat = Double.parseDouble(tokens[1]);
			double fileLon = Double.parseDouble(tokens[2]);
			// With latitude still zero, pauses 10 seconds for each candidate file before
			// measuring.
			if (dataLogger.Lat == 0.0) Utils.pause(10);
			double distance = distance(fileLat, fileLon, dataLogger.Lat, dataLogger.Lon);
			// Strict less-than keeps the first of equally distant files in listFiles order.
			if (distance < minDistance) {
				minDistance = distance;
				minDistanceFile = fileList[i];
			}
		}
		if (minDistanceFile == null) {
			logger.severe("No config file found!");
			return null;
		}
		logger.info("Closest config file: " + minDistanceFile.getName() + " at: " + String.format("%.1f", minDistance) + " meters.");
		try {
			StatusEvents.fireScanEvent(StatusEvents.STARTING, "Min Distance " + minDistance + " Scan Radius " + scanRadius);
			// The nearest file is used only when it lies strictly inside the radius, and
			// mrxScanFile then holds its bare name.
			if (minDistance < scanRadius) {
				mrxScanFile = minDistanceFile.getName();
				StatusEvents.fireScanEvent(StatusEvents.STARTING, "Using config file " + mrxScanFile);
				return new BufferedReader(new FileReader(minDistanceFile));
			} else {
				return null;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The setters return this for chaining and take effect only when called before start(); the
	 * scan file and radius are read later, when the worker loads the config.
	 */
	public MRXScan setConfigDirectory(String dir) {
		configDirectory = dir;
		return this;
	}

	public MRXScan setScanFile(String file) {
		mrxScanFile = file;
		return this;
	}

	public MRXScan setScanRadius(double radius) {
		scanRadius = radius;
		return this;
	}

	public MRXScan setOutputformat(OutputFormats format) {
		outputFormat = format;
		return this;
	}

	public MRXScan setScanTimeout(int timeout) {
		scanTimeout = timeout;
		return this;
	}
	
	public MRXScan setOutputDirectory(String dir) {
		outputDirectory = dir;
		return this;
	}

	
	/**
	 * Spherical law of cosines: the central angle in degrees times 60 gives nautical miles, times
	 * 1.1515 gives statute miles, and times 1609.344 gives meters. Example: two points one degree
	 * of latitude apart on one meridian give 60 × 1.1515 × 1609.344 ≈ 111,190 m.
	 */
	private double distance(double lat1, double lon1, double lat2, double lon2) {
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		dist = Math.acos(dist);
		dist = rad2deg(dist);
		dist = dist * 60 * 1.1515;
		// Convert to meters
		dist = dist * 1609.344;
		return dist;
	}

	private double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	private double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}
}
