package sg.com.pellevio.MrxMain;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import sg.com.pellevio.mrxapi.ReceiverListener;
import sg.com.pellevio.mrxapi.frames.FrameBase;

/**
 * Starts one of the programs the way its user does, as its own java process, and connects to
 * the API server it serves with the program's own client.
 */
class Program implements AutoCloseable {
	final Process process;
	final List<FrameBase> frames = new CopyOnWriteArrayList<>();
	final List<int[]> errors = new CopyOnWriteArrayList<>();
	ReceiverConnection connection;

	Program(File dir, String mainClass, String... args) throws Exception {
		List<String> command = new java.util.ArrayList<>(List.of("java", "-cp",
				System.getProperty("java.class.path"), mainClass));
		command.addAll(List.of(args));
		process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(File.createTempFile("program", ".log", new File("target"))).start();
		ReceiverListener.addListener(frames::add);
		ReceiverListener.addErrorListener((device, meas, code) -> errors.add(new int[] {device, meas, code}));
	}

	/** Connects to the TCP server on 9845 once it listens. */
	ReceiverConnection connect() throws Exception {
		connection = new ReceiverConnection();
		for (int i = 0; i < 100 && !connection.tryConnect("Socket", "localhost"); i++) {
			Thread.sleep(200);
		}
		return connection;
	}

	/** Ends the API session with class 5, as a client does, and waits for the server's answer. */
	boolean end() {
		connection.Bsw().endOfData();
		return connection.WaitForEnd().boolWait(20000);
	}

	int exitCode() throws Exception {
		return process.waitFor(30, TimeUnit.SECONDS) ? process.exitValue() : -1;
	}

	@Override
	public void close() {
		ReceiverListener.deleteListener(frames::add);
		process.destroyForcibly();
	}
}
