package sg.com.pellevio.MrxMain;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.MultiPartEmail;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import sg.com.pellevio.BandScan.BandScan;
import sg.com.pellevio.MRXScan.MRXScan;
import sg.com.pellevio.common.Sleep;
import sg.com.pellevio.common.StatusEvents;
import sg.com.pellevio.common.Utils;

public class Monitor extends Thread {
	
	private static Logger logger = Logger.getLogger("sg.com.pellevio.MrxMain.Monitor");

	public enum Task {None, Bluetooth, Socket, Autonomous, Discovery, Reboot};
	public Task task = Task.None;
	public boolean shutdown = false;
	public boolean transferData = false;
	public boolean useEmailAddress = false;
	public String emailAddress = "";
	public String fromEmailAddress = "";
	public String smtpHost = "";
	public String smtpPort = "";
	public String smtpUser = "";
	public String smtpPass = "";
	public int timedRun = -1;
	public String outputDirectory = "";
	public String statusDirectory = "";
	public String statusFile = "";
	public boolean zipFile = true;
	
	private String iniFile;
	
	private boolean continueProcessing = true;

	/**
	 * Copied into the static MasterRX of MRXScan or BandScan when the matching mode starts.
	 */
	public static String MasterRX = "";
	
	/**
	 * Constructor
	 * 
	 * @param strIniFile
	 */
	public Monitor(String strIniFile){
		
		System.out.println("Using " + strIniFile);
		
		File iniFile;
		File dirBase = null;
		// With no path given, MRX.ini is looked for in the directory holding the running jar or
		// class folder.
		if (strIniFile == null || strIniFile.isEmpty()) {
			URI jarPath = null;
			try {
				jarPath = 
					this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI();
			} catch (URISyntaxException e) {
				e.printStackTrace();		// There should be no failures
				StatusEvents.fireScanEvent(StatusEvents.NO_CONFIG_FILE_FOUND, "Can not find config file");
				return;
			}
			File inifiledir = new File(jarPath);
			dirBase = inifiledir.getParentFile();
			iniFile = dirBase.toPath().resolve("MRX.ini").toFile();	// Same as starting directory
		} else {
			iniFile = new File(strIniFile);
			dirBase = iniFile.getAbsoluteFile().getParentFile();		// This should be the working directory
			try {
				// The canonical path is passed to MRXScan and BandScan; if it cannot be resolved,
				// the field stays null.
				this.iniFile = iniFile.getCanonicalPath();	// To pass on to other tasks
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		Document doc;
		DocumentBuilder dBuilder;
		try {
			// Do not resolve external entities or DTDs from the config file
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setExpandEntityReferences(false);
			dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.parse(iniFile);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			e.printStackTrace();
			StatusEvents.fireScanEvent(StatusEvents.NO_CONFIG_FILE_FOUND, "Can not open config file");
			// Returning here skips the default at the end, so outputDirectory stays empty and
			// every other setting keeps its field default.
			return;				// No use trying to continue with an invalid config file
		}
		
		// Only the first Control element is read; any later ones are ignored.
		NodeList cElements = doc.getElementsByTagName("Control");
		if (cElements == null || cElements.getLength() == 0) {
			return;		// Assume the settings will be defaults
		}
		NodeList configElements = cElements.item(0).getChildNodes();
		int numElements = configElements.getLength();
		// Child nodes include text and whitespace nodes, whose names match no case and are
		// skipped. When an element repeats, the last one wins.
		for (int i=0; i < numElements; i++) {
			Node aNode = configElements.item(i);
			String nodeName = aNode.getNodeName();
			switch(nodeName) {
			case "Run":
				// Matching is case-insensitive, and an unknown value sets the task back to None.
				String runMode = aNode.getTextContent().toUpperCase();
				switch(runMode){
				case "BLUE":
					task = Task.Bluetooth;
					break;
				case "SOCKET":
					task = Task.Socket;
					break;
				case "AUTONOMOUS":
					task = Task.Autonomous;
					break;
				case "REBOOT":
					task = Task.Reboot;
					break;
				case "DISCOVERY":
					task = Task.Discovery;
					break;
				default:
					task = Task.None;
					break;
				}
				break;
			case "Shutdown":
				// Only "true" in any letter case gives true; anything else, including text with
				// surrounding whitespace, gives false.
				shutdown = aNode.getTextContent().toUpperCase().equals("TRUE");
				break;
			case "UseEmailAddress":
				useEmailAddress = aNode.getTextContent().toUpperCase().equals("TRUE");
				break;
			case "transferData":
				transferData = aNode.getTextContent().toUpperCase().equals("TRUE");
				break;
			case "EmailAddress":
				emailAddress = aNode.getTextContent();
				break;
			case "EmailFrom":
				fromEmailAddress = aNode.getTextContent();
				break;
			case "EmailHost":
				smtpHost = aNode.getTextContent();
				break;
			case "EmailPort":
				smtpPort = aNode.getTextContent();
				break;
			case "EmailUser":
				smtpUser = aNode.getTextContent();
				break;
			case "EmailPassword":
				smtpPass = aNode.getTextContent();
				break;
			case "TimedRun":
				// Non-numeric or padded text throws NumberFormatException out of the constructor.
				timedRun = Integer.parseInt(aNode.getTextContent());
				break;
			case "OutputDirectory":
				outputDirectory = aNode.getTextContent();
				break;
			case "StatusFileDirectory":
				statusDirectory = aNode.getTextContent();
				break;
			case "StatusFileName":
				statusFile = aNode.getTextContent();
				break;
			case "ZipFile":
				zipFile = aNode.getTextContent().toUpperCase().equals("TRUE");
				break;
			case "MasterRX":
				MasterRX = aNode.getTextContent();
				break;
			}
		} // end for each child
		// Default output directory to working directory
		if (outputDirectory.isEmpty()) {
			outputDirectory = dirBase.getAbsolutePath();
		}
		
	}

	

	
	/**
	 * Execute the requested control
	 */
	public void run() {
		// Set the thread name so that we know what is running
    	Thread.currentThread().setName("Monitor");
    	
    	PowerMonitor pm = null;
    	
		// A timed run never waits for the power board, so pm stays null and the program exits at
		// the end instead of waiting for power off.
		if (timedRun <= 0) {
			pm = PowerMonitor.getInstance();
	    	pm.WaitForBoard.boolWait();
	    	if (!pm.ControlBoardFound) {	// Many desktops have a serial device but none detected
	    		pm = null;
	    	}
		}

		Io io = null;
		MRXScan mrxScan = null;
		BandScan bandScan = null;
		boolean backPack = false;

		// Do the start up of the mode
		switch (task) {
		case None:
			StatusEvents.fireScanEvent(StatusEvents.NO_LED, "Idle mode selected");
			backPack = true;
			break;
		case Bluetooth:
			io = new IoBlue();
			break;
		case Socket:
			io = new IoSocket();
			break;
		case Autonomous:
			StatusEvents.fireScanEvent(StatusEvents.NO_LED, "Collection mode selected");
			mrxScan = new MRXScan(iniFile);
			MRXScan.MasterRX = MasterRX;
			mrxScan.start();
			backPack = true;
			break;
		case Discovery:
			StatusEvents.fireScanEvent(StatusEvents.NO_LED, "Discovery mode selected");
			bandScan = new BandScan(iniFile);
			BandScan.LogDir = statusDirectory;
			BandScan.MasterRX = MasterRX;
			bandScan.start();
			backPack = true;
			break;
		case Reboot:
			StatusEvents.fireScanEvent(StatusEvents.NO_LED, "Reboot selected");
			backPack = true;						// Fake backpack functionality
			break;
		default:
			logger.severe("No task specified.");
			StatusEvents.fireScanEvent(StatusEvents.NO_LED, "No task specified.");
			break;
		}
		
		// Only the modes that set backPack start the status logger; the mode messages are fired
		// again below once the logger reports ready.
		if (backPack) {
			StatusLogger sl = new StatusLogger(statusDirectory, statusFile);
			sl.start();
			while(!StatusLogger.LogReady.boolWait(1000)) {
				System.out.println("Waiting for Logger");
			}
			
			Sleep.sleep(1000);
			
			if (pm != null) {
				StatusEvents.fireScanEvent(StatusEvents.NO_LED, "Found Power Module");
			} else {
				StatusEvents.fireScanEvent(StatusEvents.ERROR, "Power Module Not Found");
			}
			
			switch (task) {
			case None:
				StatusEvents.fireScanEvent(StatusEvents.NO_LED, "Idle mode selected");
				break;
			case Autonomous:
				StatusEvents.fireScanEvent(StatusEvents.NO_LED, "Collection mode selected");
				break;
			case Discovery:
				StatusEvents.fireScanEvent(StatusEvents.NO_LED, "Discovery mode selected");
				break;
			case Reboot:
				StatusEvents.fireScanEvent(StatusEvents.NO_LED, "Reboot selected");
				RebootRX rr = new RebootRX();
				rr.Start();
				break;
			default:
				break;
			}
		}
		
		int loopCount = 0;
		// Each pass pauses about a second, so loopCount roughly counts elapsed seconds.
		while (continueProcessing) {
			// about 1 loop a second
			Utils.pause(1.0);
			loopCount++;
			
			if (timedRun > 0 && mrxScan != null) {
				if (task == Task.Reboot) {
					continueProcessing = false;
				} else {
					StatusEvents.fireScanEvent(StatusEvents.NO_LED, 
											"Time remaining " + Integer.toString(timedRun - loopCount));
				}
			}

			if (mrxScan != null && pm != null && pm.Shutdown) {
				mrxScan.stop();
				continueProcessing = false;
			}
			
			// Blocks until BandScan clears its running flag, reporting each second.
			if (bandScan != null && pm != null && pm.Shutdown) {
				bandScan.stop();
				while (BandScan.BandScanRunning) {
					StatusEvents.fireScanEvent(StatusEvents.NO_LED, "Discovery closing");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			// Check status of tasks
			if (bandScan != null && !BandScan.BandScanRunning) {
				continueProcessing = false;
			}
			
			// Assume that the backpack will always be running
			if ((task == Task.None || task == Task.Reboot) 
						&& pm != null && pm.Shutdown) {
				continueProcessing = false;
			}
			
			// Check for shutdown from boards
			if (io != null && pm != null && pm.Shutdown) {
				io.sendEnd();		// the ending below then closes the run
			}
			
			// With timedRun of 60 the loop ends after about 60 one-second passes, and the
			// countdown reaches "Time remaining 0" on the last pass.
			if (timedRun > 0 && loopCount >= timedRun) {
				if (io != null && !io.ending) {
					io.sendEnd();
					continue;
				}
				if (mrxScan != null) {
					mrxScan.stop();
					continueProcessing = false;
				}
			}
			
			// Check to see if we are finishing
			if (io != null && io.ending) {
				if (mrxScan != null) {
					mrxScan.stop();
				} else if (bandScan != null) {
					bandScan.stop();
					while (BandScan.BandScanRunning) {
						StatusEvents.fireScanEvent(StatusEvents.NO_LED, "Discovery closing");
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				continueProcessing = false;
			}
		}

		// Real time data collection shuts down cleanly
		if (mrxScan != null && transferData) {
			manageDatafiles(mrxScan.outputDirectory, outputDirectory, useEmailAddress);
		}
		
		// At this point we will issue shutdown commands
		if (StatusLogger.Writer != null) {
			StatusLogger.Writer.close();
		}
		
		// Without a control board the program just exits. With one it waits until the power module
		// reports shutdown, unless Shutdown was already true in the config.
		if (pm == null) {
			System.exit(0);		// End the program
		} else {
			while (!shutdown) {
				System.out.println("Waiting for power off");
				if (pm != null && pm.Shutdown) {
					System.out.println("Shutdown Detected");
					shutdown = true;
				}
				// about 1 loop a second
				Utils.pause(1.0);
			}
		}
		
		if (shutdown) {
			String shutdownString = "shutdown -h now";
			String os = System.getProperty("os.name");
			// Windows needs its own shutdown syntax; every other OS gets the POSIX form.
			if (os.contains("Win")) {
				shutdownString = "shutdown -s -t 0";
			}

			Runtime runtime = Runtime.getRuntime();
			try {
				runtime.exec(shutdownString);
			} catch (IOException e) {
				logger.severe("IOException on shutdown: " + e.getMessage());
			}
			System.exit(0);		// End the program
		}
	}

	/**
	 * Manage created data files
	 * 
	 * @param dataPath
	 * @param outputDirectory
	 * @param useEmail
	 */
	private void manageDatafiles(String dataPath, String outputDirectory, boolean useEmail) {
		// This is a bit convoluted because extensions change to prevent further operations on the same file
		// and if we move to a different drive we CAN'T rename the files
		// For email transfer the zip files are sent and renamed to .sent
		// to prevent us processing them again;
		// for file transfer we move the zip and vds files to the output directory
		
		File directory = new File(dataPath);
		// dataPath must name an existing, readable directory, since listFiles returns null
		// otherwise.
		File[] files = directory.listFiles();
		for (int i = 0; i < files.length; i++) {
			File thisFile = files[i];
			String extension = FilenameUtils.getExtension(thisFile.getAbsolutePath());
			// The original vds or csv file is deleted after zipping only when zipFile is set and the
			// zip was written.
			if (extension.equals("vds") || extension.equals("csv")) {
				if (zipFile && zipFile(thisFile)) {
					try {
						Files.delete(thisFile.toPath());
					} catch (IOException e1) {
						logger.severe("Delete after zip failed: " + e1.getMessage());
					}
				}
			}
		}

		// Don't look for an zip file if specifically transfering files
		if (useEmail) {
			// Only look for zip file if we are going to email them 
			files = directory.listFiles();
			for (int i = 0; i < files.length; i++) {
				File thisFile = files[i];
				String extension = FilenameUtils.getExtension(thisFile.getAbsolutePath());
				if (extension.equals("zip")) {
					// A sent zip is renamed to .sent so a later run does not send it again; a
					// failed send keeps .zip and is retried next time.
					if (sendFile(thisFile)) {
						File newFile = changeExtension(thisFile, ".sent");
						thisFile.renameTo(newFile);
					}
				}
			}
		} else {
			/*
			 * No email File transfer
			 */
			// Do nothing if target is the same as source directory
			if (FilenameUtils.equalsOnSystem(dataPath, outputDirectory)) {
				return;
			}
			
			File outputDir = new File(outputDirectory);
			
			files = directory.listFiles();
			for (int i = 0; i < files.length; i++) {
				File thisFile = files[i];
				String extension = FilenameUtils.getExtension(thisFile.getAbsolutePath());
				// csv files are not moved; with zipping on they have already become zip files.
				if (extension.equals("zip") || extension.equals("vds")) {
					try {
						StatusEvents.fireScanEvent(StatusEvents.STOPPING, "Transferring Files");
						// The true flag creates the output directory if needed. The move copies
						// and deletes when a plain rename is not possible, as across drives.
						FileUtils.moveFileToDirectory(thisFile, outputDir, true);
					} catch (IOException e) {
						logger.severe("Error moving file: " + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Send a file as an attachment in an email
	 *  
	 * @param thisFile
	 * @return true if the email was sent
	 */
	private boolean sendFile(File thisFile) {
		// Create the attachment
	    EmailAttachment attachment = new EmailAttachment();
	    attachment.setPath(thisFile.getAbsolutePath());
	    attachment.setDisposition(EmailAttachment.ATTACHMENT);
	    attachment.setDescription("Collect Data");
	    attachment.setName(thisFile.getName());

	    // Create and generate the email message
	    MultiPartEmail email = new MultiPartEmail();
	    email.setHostName(smtpHost);
		try {
			email.addTo(emailAddress);
			email.setFrom(fromEmailAddress, "Collector");
			email.setHostName(smtpHost);
			// An empty or non-numeric port throws NumberFormatException, which fails the send like
			// an EmailException.
			email.setSmtpPort(Integer.parseInt(smtpPort));
			email.setSslSmtpPort(smtpPort);		// the port used when SSL is on from the start
			email.setAuthentication(smtpUser, smtpPass);
			// Connects with SSL from the start instead of upgrading the connection later.
			email.setSSLOnConnect(true);
			email.setSubject("Collection Data");
			email.setMsg("This is the data from the collection.");

		    // add the attachment
		    email.attach(attachment);

			email.send();
		} catch (EmailException | NumberFormatException e) {
			logger.severe("Sending email failed: " + e.getMessage());
			return false;
		}
	    
		return true;
	}

	/**
	 * Compress a file inside a zip file
	 * @param thisFile
	 * @return true if the zip file was written
	 */
	private boolean zipFile(File thisFile) {
		try {
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(thisFile));
			// The zip is written beside the source with the same base name, for example run1.vds
			// becomes run1.zip.
			File newFile = changeExtension(thisFile, ".zip");
			ZipArchiveOutputStream out = new ZipArchiveOutputStream(newFile);
			// The entry holds only the file name, so the archive has no directory path.
			ZipArchiveEntry zipEntry = new ZipArchiveEntry(thisFile, thisFile.getName());
			out.putArchiveEntry(zipEntry);
			byte[] buffer = new byte[4096];
			int n = 0;
			while (-1 != (n = in.read(buffer))) {
			    out.write(buffer, 0, n);
			}
			out.closeArchiveEntry();
			in.close();
			in = null;
		    out.close();
		    out = null;
		    System.gc();
		} catch (IOException e) {
			logger.severe("Exception zipping: " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * @param origFile
	 * @param newExtension
	 * @return
	 */
	private File changeExtension(File origFile, String newExtension) {
		File newFile = null;
		String newName = origFile.getAbsolutePath();
		// For /data/run1.vds and ".zip" this gives /data/run1.zip. Without a dot the extension is
		// simply appended.
		int pos = newName.lastIndexOf('.');
		if (pos > 0) {
			newName = newName.substring(0, pos);
		}
		
		newName = newName + newExtension;
		newFile = new File(newName);
		return newFile;
	}


}
