/*
 * Launches a main class as a separate java process and drives its API server through the program's
 * own client. The constructor builds the command line, sends the process output to a temporary log
 * under target, and registers two ReceiverListener callbacks that append every incoming frame and
 * error to thread-safe lists. waitFor and waitForError poll those lists until a deadline. Tests
 * call connect or open before sending commands, end to close the API session, and close last:
 * close removes the listeners, closes the connection and kills the process.
 */
package sg.com.pellevio;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import sg.com.pellevio.MrxMain.ReceiverConnection;
import sg.com.pellevio.common.ByteStreamWriter;
import sg.com.pellevio.mrxapi.ReceiverListener;
import sg.com.pellevio.mrxapi.SetErrorEvent;
import sg.com.pellevio.mrxapi.SetFrameEvent;
import sg.com.pellevio.mrxapi.frames.ErrorFrame;
import sg.com.pellevio.mrxapi.frames.FrameBase;

/**
 * Starts one of the programs the way its user does, as its own java process, and talks to the
 * API server it serves with the program's own client (ReceiverConnection, ReceiverListener).
 */
public class Program implements AutoCloseable {
	/**
	 * The child process; tests read isAlive and the exit code from it.
	 */
	public final Process process;
	/**
	 * CopyOnWriteArrayList because listener threads add frames while test threads iterate over
	 * them; each iteration sees a snapshot and never throws ConcurrentModificationException.
	 */
	public final List<FrameBase> frames = new CopyOnWriteArrayList<>();
	/**
	 * Each entry holds device, measurement and code in the order the error listener receives them;
	 * waitForError compares only indexes 0 and 2.
	 */
	public final List<int[]> errors = new CopyOnWriteArrayList<>();
	/**
	 * Stays null until connect runs; end dereferences it without a check, while close checks it.
	 */
	public ReceiverConnection connection;
	private final SetFrameEvent frameListener = frames::add;
	private final SetErrorEvent errorListener = (device, meas, code) -> errors.add(new int[] {device, meas, code});

	public Program(File dir, String mainClass, String... args) throws Exception {
		this(dir, java.util.Map.of(), mainClass, args);
	}

	/** With these variables added to the program's environment. */
	public Program(File dir, java.util.Map<String, String> env, String mainClass, String... args) throws Exception {
		// A CLASSPATH entry in env replaces the test JVM's class path as the -cp value, and putAll
		// below also passes it into the child's environment.
		List<String> command = new ArrayList<>(List.of("java", "-cp", env.getOrDefault("CLASSPATH", System.getProperty("java.class.path"))));
		// -D arguments must come before the main class to reach the JVM; the rest follow it. For
		// example, ("-Dfile.encoding=UTF-8", "MRX.ini") gives java -cp … -Dfile.encoding=UTF-8
		// <main> MRX.ini.
		List.of(args).stream().filter(a -> a.startsWith("-D")).forEach(command::add);	// JVM options
		command.add(mainClass);
		List.of(args).stream().filter(a -> !a.startsWith("-D")).forEach(command::add);
		// The target folder must already exist, or createTempFile throws before the process
		// starts.
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(File.createTempFile("program", ".log", new File("target")));
		builder.environment().putAll(env);
		process = builder.start();
		// Registered right after start and before any connect, so no frame of a later session is
		// missed.
		ReceiverListener.addListener(frameListener);
		ReceiverListener.addErrorListener(errorListener);
	}

	/** Connects to the TCP server on 9845 once it listens. */
	public ByteStreamWriter connect() throws Exception {
		connection = new ReceiverConnection();
		// Retries every 200 ms up to 150 times, about 30 s; the loop does not report failure, and
		// Bsw is returned either way.
		for (int i = 0; i < 150 && !connection.tryConnect("Socket", "localhost"); i++) {
			Thread.sleep(200);
		}
		return connection.Bsw();
	}

	/** Opens a receiver through the API (device command 1) and waits for its ErrorFrame 0. */
	public ByteStreamWriter.Device open(int port, int seconds) throws Exception {
		// Connects on first use; newDevice sends the add-device command for the port, and the
		// tests use -1 and -3 besides serial ports.
		ByteStreamWriter.Device device = (connection == null ? connect() : connection.Bsw()).newDevice(port);
		// An ErrorFrame or class 4 error with code 0 for the new id marks the open; an
		// AssertionError makes a failed open fail the calling test.
		if (!waitForError(device.id(), 0, seconds)) {
			throw new AssertionError("no receiver opened on port " + port);
		}
		return device;
	}

	/** PATH with stubs/bin first, where the shutdown and iw stand-ins are. */
	public static String stubsOnPath() {
		// The colon separator assumes a Unix PATH.
		return new File("stubs/bin").getAbsolutePath() + ":" + System.getenv("PATH");
	}

	/** The first frame of the type that matches, waiting up to the given seconds; null if none. */
	public <T extends FrameBase> T waitFor(Class<T> type, Predicate<T> match, int seconds) throws InterruptedException {
		// Scans the whole list, oldest first, every 100 ms until the deadline. The first match
		// wins even if it arrived before the call, so callers clear frames when they need newer
		// ones.
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100)) {
			for (FrameBase f : frames) {
				if (type.isInstance(f) && match.test(type.cast(f))) {
					return type.cast(f);
				}
			}
		}
		return null;
	}

	/** An ErrorFrame (the receiver's state) or a class 4 error (an API command's) with this code for the device. */
	public boolean waitForError(int device, int code, int seconds) throws InterruptedException {
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100)) {
			// A match from either list counts; the measurement field is ignored.
			if (errors.stream().anyMatch(e -> e[0] == device && e[2] == code) || frames.stream()
					.anyMatch(f -> f instanceof ErrorFrame && f._deviceId == device && errorCode((ErrorFrame) f) == code)) {
				return true;
			}
		}
		return false;
	}

	public static int errorCode(ErrorFrame frame) {
		// Reads the code as a little-endian int at byte offset 12 of the frame's serialized bytes;
		// the order is set on the buffer before getInt.
		return frame.toBytes().order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt(12);
	}

	/** Ends the API session with class 5, as a client does, and waits for the server's answer. */
	public boolean end() {
		// Sends the end-of-data class and waits up to 30 s for the server's reply; false means no
		// answer in time.
		connection.Bsw().endOfData();
		return connection.WaitForEnd().boolWait(30000);
	}

	public int exitCode() throws Exception {
		return exitCode(30);
	}

	/** The program's exit code once it has ended, waiting up to the given seconds; -1 if it has not. */
	public int exitCode(int seconds) throws Exception {
		// waitFor with a timeout returns false while the process still runs, so it is left alive
		// for close to kill.
		return process.waitFor(seconds, TimeUnit.SECONDS) ? process.exitValue() : -1;
	}

	@Override
	public void close() {
		ReceiverListener.deleteListener(frameListener);
		ReceiverListener.deleteErrorListener(errorListener);
		if (connection != null) {
			connection.close();
		}
		// Runs even after a normal exit, where killing the ended process has no effect.
		process.destroyForcibly();
	}

	/** A fresh working folder under target/ holding an MRX.ini with this content. */
	public static File folder(String prefix, String ini) throws Exception {
		// Each call gets a new uniquely named folder with the prefix, so tests never share an
		// MRX.ini.
		File dir = java.nio.file.Files.createTempDirectory(new File("target").toPath(), prefix).toFile();
		java.nio.file.Files.writeString(new File(dir, "MRX.ini").toPath(), "<MRX>" + ini + "</MRX>");
		return dir;
	}
}
