/*
 * Starts the monitor with MRX.ini and no receiver, asks its socket server for the API version and
 * the ports, then checks that both answers arrived before end of data and that the process exited
 * with 0.
 */
package sg.com.pellevio.MrxMain;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import sg.com.pellevio.Program;

import sg.com.pellevio.mrxapi.frames.CommandFrame;

class MainTest {

	@Test
	void socketServerAnswersVersionAndPortsAndEndsOnEndOfData() throws Exception {
		try (Program main = new Program(new File("."), "sg.com.pellevio.MrxMain.Main", "MRX.ini")) {
			main.connect().queryApiVersion().send();
			main.connection.Bsw().queryPorts().send();
			assertTrue(main.end(), "class 5 answered");
			// toMap throws on a repeated command number, so each command must be answered exactly
			// once; every frame is expected to be a CommandFrame.
			Map<Integer, String> answers = main.frames.stream().map(f -> (CommandFrame) f)
					.collect(Collectors.toMap(f -> f.Command, f -> f.Response.toString()));
			assertEquals("Branch: 8.4 Verion: 8.0.11102", answers.get(61));
			assertTrue(answers.containsKey(75));
			assertEquals(0, main.exitCode());
		}
	}
}
