/*
 * Tests the API server over each transport: TCP socket, Bluetooth on the BlueCove emulator, named
 * pipes under /tmp, caller-supplied streams and an in-process server, plus the LTE
 * condition-number special measurement across two receivers. Requests go out through
 * ByteStreamWriter and answers come back as frames, with the API version answer to command 61 as
 * the common check. Program collects the frames of the processes it starts and waits for them.
 */
package sg.com.pellevio.MrxMain;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import sg.com.pellevio.Program;
import sg.com.pellevio.StandIn;
import sg.com.pellevio.common.ByteStream;
import sg.com.pellevio.common.ByteStreamReader;
import sg.com.pellevio.common.ByteStreamWriter;
import sg.com.pellevio.mrxapi.ReceiverListener;
import sg.com.pellevio.common.BoolSem;
import sg.com.pellevio.mrxapi.frames.CommandFrame;
import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.frames.LteCnFrame;
import sg.com.pellevio.mrxapi.frames.SpectrumFrame;

/** The API server on each transport, started as its user starts it, and the API client. */
class ApiServersTest {
	/**
	 * Passed to child JVMs so BlueCove uses the emulator stack, with its registry on localhost.
	 */
	static final String[] EMULATOR = {"-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost"};

	static String version(Program p) throws Exception {
		// Waits up to 20 for the command 61 answer; null if none arrives.
		CommandFrame f = p.waitFor(CommandFrame.class, c -> c.Command == 61, 20);
		return f == null ? null : f.Response.toString();
	}

	@Test
	void tcpServesAReceiverSessionAndReportsMistakes() throws Exception {
		try (StandIn receiver = new StandIn(0, StandIn.SCENARIO);
				Program api = new Program(new File("."), "sg.com.pellevio.mrxapi.Main", "SOCKET")) {
			ByteStreamWriter client = api.connect();
			// Device 7 was never opened, so the server reports an error whose fields 0 and 2 are 7
			// and 21, checked below.
			client.device(ByteStream.Device_AddMeasurement).add(7).add(30).add(1).send();	// device 7 was never opened
			ByteStreamWriter.Device device = api.open(0, 30);
			device.query((byte) 3);
			// The measurement's id is what ties the SpectrumFrame back to this request.
			ByteStreamWriter.Measurement spectrum = device.newMeasurement(30).setParameter(13, 2140e6).setParameter(14, 40e6);
			device.startMeasurements();
			assertNotNull(api.waitFor(SpectrumFrame.class, f -> f._measurementId == spectrum.id(), 10));
			// Command 0x15 is answered with the scenario's serial.
			assertNotNull(api.waitFor(CommandFrame.class, f -> f.Command == 0x15 && f.Response.toString().equals("MRX21001"), 10));
			assertTrue(api.errors.stream().anyMatch(e -> e[0] == 7 && e[2] == 21), "error 21");
			assertTrue(api.end());
			assertEquals(0, api.exitCode());
		}
	}

	@Test
	void bluetoothOnTheEmulatorStack() throws Exception {
		File dir = Program.folder("blue", "<Control><Run>Blue</Run><TimedRun>30</TimedRun></Control>");
		// Also set in this JVM, so the test's own ReceiverConnection reaches the same emulator.
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
		try (Program emulator = new Program(dir, "com.intel.bluetooth.emu.EmuServer")) {
			// Gives the emulator time to start before Main looks for it.
			Thread.sleep(2000);
			try (Program main = new Program(dir, "sg.com.pellevio.MrxMain.Main", EMULATOR[0], EMULATOR[1], "MRX.ini")) {
				main.connection = new ReceiverConnection();
				// Up to 20 tries a second apart.
				for (int i = 0; i < 20 && !main.connection.tryConnect("BlueTooth", null); i++) {
					Thread.sleep(1000);			// until the server's service is registered
				}
				assertNotNull(main.connection.Bsw());
				main.connection.Bsw().queryApiVersion().send();
				main.connection.Bsw().queryPorts().send();
				assertEquals("Branch: 8.4 Verion: 8.0.11102", version(main));
				assertNotNull(main.waitFor(CommandFrame.class, c -> c.Command == 75, 5));
				// TimedRun 30 ends the server, so the client sees end of data within 40 s.
				assertTrue(main.connection.WaitForEnd().boolWait(40000), "the timed run ends the client");
				assertEquals(0, main.exitCode());
			}
		}
	}

	@Test
	void namedPipesByDefault() throws Exception {
		// Removes pipes left by an earlier run, so the wait below sees only the ones the new
		// server makes.
		new File("/tmp/MRXCom_req").delete();
		new File("/tmp/MRXCom_res").delete();
		try (Program api = new Program(new File("."), "sg.com.pellevio.mrxapi.Main")) {
			for (int i = 0; i < 100 && !new File("/tmp/MRXCom_res").exists(); i++) {
				Thread.sleep(100);
			}
			FileOutputStream requests = new FileOutputStream("/tmp/MRXCom_req");
			FileInputStream answers = new FileInputStream("/tmp/MRXCom_res");
			BoolSem ended = new BoolSem();
			// Cleared so boolWait blocks until the listener marks end of data.
			ended.clear();
			new ReceiverListener(answers, ended).start();
			// endOfData closes the session, after which the server exits with 0.
			new ByteStreamWriter(requests).queryApiVersion().send().endOfData();
			assertTrue(ended.boolWait(20000));
			requests.close();
			assertEquals("Branch: 8.4 Verion: 8.0.11102", version(api));
			assertEquals(0, api.exitCode());
		}
	}

	@Test
	void callerStreams() throws Exception {
		PipedOutputStream requests = new PipedOutputStream();
		PipedInputStream answers = new PipedInputStream();
		// The server reads requests from the first pipe and writes answers into the second, all in
		// this JVM.
		Main.StreamApi(new PipedInputStream(requests), new PipedOutputStream(answers));
		new ByteStreamWriter(requests).queryApiVersion().send();
		ByteStream.Message message = new ByteStreamReader(answers).read();
		// The version answer comes as a class 3 message whose payload is a command frame.
		assertEquals(3, message.Class);
		CommandFrame frame = (CommandFrame) FrameBase.createFrame(message.Payload);
		assertEquals("Branch: 8.4 Verion: 8.0.11102", frame.Response.toString());
	}

	@Test
	void clientStartsAnInternalServer() throws Exception {
		// The listener adds frames from its own thread while the test reads, hence a copy-on-write
		// list.
		java.util.List<FrameBase> frames = new java.util.concurrent.CopyOnWriteArrayList<>();
		sg.com.pellevio.mrxapi.SetFrameEvent listener = frames::add;
		ReceiverListener.addListener(listener);
		ReceiverConnection connection = new ReceiverConnection();
		assertTrue(connection.tryConnect("Internal", null));
		connection.Bsw().queryApiVersion().send().endOfData();
		assertTrue(connection.WaitForEnd().boolWait(20000));
		// Removed before asserting, so frames of later tests are not collected here.
		ReceiverListener.deleteListener(listener);
		assertEquals("Branch: 8.4 Verion: 8.0.11102", ((CommandFrame) frames.get(0)).Response.toString());
	}

	/** Two receivers resolve two ports; with four, the two by four channel has zero singular values: the fixed 50 dB. */
	@ParameterizedTest
	@ValueSource(ints = {2, 4})
	void lteCnNumberFromTwoReceivers(int antennas) throws Exception {
		// The scenario's LTE cell becomes 20 MHz wide, with the antenna count under test.
		Function<String, String> cell = s -> s.replace("2140.0 10   -65 301 2", "2140.0 20   -65 301 " + antennas);
		try (StandIn one = new StandIn(0, StandIn.scenario(new File("target/scenario-first.txt"), cell));
				StandIn two = new StandIn(1, StandIn.scenario(new File("target/scenario-second.txt"), cell.andThen(s -> s.replace("MRX21001", "MRX21002"))));
				Program main = new Program(new File("."), "sg.com.pellevio.MrxMain.Main", "MRX.ini")) {
			ByteStreamWriter client = main.connect();
			// Special measurement 9002 is added before either device starts, and deleted at the
			// end.
			client.AddSpecialMeas().add(9002).send();
			for (int port = 0; port < 2; port++) {
				ByteStreamWriter.Device device = main.open(port, 30);
				device.newMeasurement(9000).setParameter(554, 2140e6).setParameter(9004, 1);
				device.startMeasurements();
			}
			// The first LteCnFrame is taken, within 20.
			LteCnFrame cn = main.waitFor(LteCnFrame.class, f -> true, 20);
			assertNotNull(cn);
			// 24 values per frame.
			assertEquals(24, cn.Cn.length);
			for (float value : cn.Cn) {
				assertTrue(antennas == 2 ? value > 0 && value < 50 : value == 50, "condition number in dB: " + value);
			}
			client.DeleteSpecialMeas().add(9002).send();
			assertTrue(main.end());
			assertEquals(0, main.exitCode());
		}
	}
}
