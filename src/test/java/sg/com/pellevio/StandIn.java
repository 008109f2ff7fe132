/*
 * Starts a shell script as a separate process, passing the port number and then the options, with
 * its combined output in a temporary log that tests search. Construction waits up to 5 s for
 * /dev/ttyUSB<port> to appear. close stops the script and waits up to 5 s for that path to vanish,
 * so the program sees the link go and a new StandIn can reuse the port.
 */
package sg.com.pellevio;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** A stand-in of stubs/ on /dev/ttyUSB<port>, started by its script: the receiver's by default. */
public class StandIn implements AutoCloseable {
	public static final String SCENARIO = "stubs/receiver/scenario.txt";
	private final Process process;
	private final File link;
	/**
	 * Tests read lines the script prints here, such as the 1pps time, the playback CRC and the
	 * programmed images.
	 */
	public final File log = File.createTempFile("standin", ".log", new File("target"));

	public StandIn(int port, String scenario, String... options) throws Exception {
		// Puts the scenario file first among the options passed to the receiver script.
		this("stubs/receiver/start.sh", port, prepend(scenario, options));
	}

	/** Another stand-in of stubs/ with a start script of the same kind (port first). */
	public StandIn(String script, int port, String... options) throws Exception {
		link = new File("/dev/ttyUSB" + port);
		List<String> command = new ArrayList<>(List.of(script, "" + port));
		command.addAll(List.of(options));
		process = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(log).start();
		// Returns without error if the link never appears within 50 checks of 100 ms.
		for (int i = 0; i < 50 && !link.exists(); i++) {
			Thread.sleep(100);
		}
	}

	/** The receiver's scenario as changed, written to the file; the file's path. */
	public static String scenario(File file, Function<String, String> change) throws Exception {
		// Reads the default scenario, applies the change, writes the result to the file and
		// returns its path for use as the scenario argument.
		return Files.writeString(file.toPath(), change.apply(Files.readString(Path.of(SCENARIO)))).toString();
	}

	/** Takes the receiver away: the stand-in ends and its link goes. */
	@Override
	public void close() throws Exception {
		process.destroy();
		// Waits for the script to end before polling for its link to go.
		process.waitFor();
		for (int i = 0; i < 50 && link.exists(); i++) {
			Thread.sleep(100);
		}
	}

	private static String[] prepend(String first, String[] rest) {
		List<String> all = new ArrayList<>(List.of(first));
		all.addAll(List.of(rest));
		return all.toArray(new String[0]);
	}
}
