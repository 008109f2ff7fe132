/*
 * Appends a timestamped line to a status log file for each status event it receives as a
 * StatusEvents listener, turning event codes into names. The constructor chooses the file (default
 * name Status.log, default directory the working directory), keeps any existing log as a "_1"
 * copy, registers as a listener and sets LogReady. PowerMonitor checks LogReady before it fires
 * battery events. The thread's run only names the thread.
 */
package sg.com.pellevio.MrxMain;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import sg.com.pellevio.common.BoolSem;
import sg.com.pellevio.common.StatusEvents;
import sg.com.pellevio.common.Utils;

public class StatusLogger extends Thread implements StatusEvents.ScanEvent {

	public static PrintWriter Writer;
	private String _outputDir;
	private String _fileName;
	private String _statusFile;
	/**
	 * Codes with no entry, such as 1 and 10, print as "null". The event byte is sign-extended, so
	 * SHUTDOWN (0xFA) looks up -6 and also prints "null".
	 */
	private Map<Integer, String> _eventDef = new HashMap<Integer, String>();
	/**
	 * Cleared while the old log is rotated, and set only after this logger has registered.
	 */
	public static BoolSem LogReady = new BoolSem();

	public StatusLogger(String dir, String name) {
		_eventDef.put(0, " ");
		_eventDef.put(3, "NO_RECEIVER_FOUND");
		_eventDef.put(2, "STARTING");
		_eventDef.put(6, "STOPPING");
		_eventDef.put(9, "NO_CONFIG_FILE_FOUND");
		_eventDef.put(8, "ERROR");
		_eventDef.put(4, "RUNNING");
		_eventDef.put(5, "RUNNING_BANDSCAN");
		_eventDef.put(7, "BANDSCAN_STOP");

		if (name.equals(""))
			_fileName = "Status.log";
		else
			_fileName = name;
		if (!dir.equals("")) {
			File outDir = new File(dir);
			if (!outDir.exists()) {
				// Missing parent directories are created too.
				outDir.mkdirs();
			}
			_outputDir = dir;
		} else {
			Path currentRelativePath = Paths.get("");
			_outputDir = currentRelativePath.toAbsolutePath().toString();

		}
		// With dir "logs" and the default name, _statusFile becomes "logs" + separator +
		// "Status.log".
		_outputDir += java.io.File.separator;
		_statusFile = _outputDir + _fileName;
		File status = new File(_statusFile);
		File oldStatus = new File(_statusFile + "_1");
		LogReady.clear();
		boolean fileSuccess = false;
		// Rotation runs in order: delete the old "_1" copy, rename the current log to "_1", then
		// delete the current log if the rename left it in place. Each printed flag shows only the
		// latest attempt, or false if no attempt was made.
		if (oldStatus.exists()) {
			fileSuccess = oldStatus.delete();
		}
		System.out.println("Delete" + fileSuccess);
		Utils.pause(1);
		if (status.exists()) {
			fileSuccess = status.renameTo(oldStatus);
		}
		System.out.println("Rename" + fileSuccess);
		Utils.pause(1);
		if (status.exists()) {
			fileSuccess = status.delete();
		}
		System.out.println("Delete" + fileSuccess);
		Utils.pause(1);
		StatusEvents.addScanListener(this);
		LogReady.set();
	}

	/**
	 * Events are logged on whichever thread fires them, not on this one.
	 */
	public void run() {
        Thread.currentThread().setName("StatusLogger");
	}

	public void setEvent(byte event, String value) {
		LocalDateTime today = LocalDateTime.now();
		FileWriter fw = null;
		try {
			// The file is opened in append mode for each event and closed after one line, so no
			// handle stays open between events.
			fw = new FileWriter(_statusFile, true);
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		Writer = new PrintWriter(new BufferedWriter(fw));
		System.out.println(today + " Status " + event + " " + value);
		// Each line holds the timestamp, the event name and the value, separated by spaces.
		Writer.format("%s %s %s", today, _eventDef.get((int) event), value);
		Writer.println();
		Writer.close();
	}
}
