/*
 * Runs the program's Main class in its monitor setups and checks what each leaves behind: the
 * status log, the file that records shutdown calls, and the PowerStatus frames served over the
 * API. Each test writes a fresh working folder whose MRX.ini Control block picks the run mode.
 * Inside one try-with-resources, StandIn creates the serial or board process on /dev/ttyUSB<port>
 * before Program starts Main, and both close in reverse order. Tests that expect a shutdown put
 * stubs/bin first on PATH and name a SHUTDOWN_RECORD file, whose content then shows the command
 * the program ran.
 */
package sg.com.pellevio.MrxMain;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import sg.com.pellevio.Program;
import sg.com.pellevio.StandIn;
import sg.com.pellevio.mrxapi.frames.PowerStatus;

/** The monitor's own modes: receiver information, the status log and the power board. */
class MonitorTest {

	/**
	 * Wraps the fragment in a Control element so each test writes only the settings it changes;
	 * Program.folder adds the outer MRX element.
	 */
	static File folder(String control) throws Exception {
		return Program.folder("monitor", "<Control>" + control + "</Control>");
	}

	@Test
	void rebootWritesEachReceiversIdentityToTheStatusLog() throws Exception {
		File dir = folder("<Run>Reboot</Run><StatusFileDirectory>status/reboot</StatusFileDirectory><StatusFileName>Reboot.log</StatusFileName>");
		File status = new File(dir, "status/reboot/Reboot.log");		// folders made by the program
		try (StandIn receiver = new StandIn(0, StandIn.SCENARIO); Program main = new Program(dir, "sg.com.pellevio.MrxMain.Main", "MRX.ini")) {
			// Polls once a second for up to 60 s until the log exists and mentions #COM. A timeout
			// ends the loop quietly, so a missing line fails in the assertions below rather than
			// here.
			for (int i = 0; i < 60 && !(status.exists() && Files.readString(status.toPath()).contains("#COM")); i++) {
				Thread.sleep(1000);
			}
		}
		// The log is read again after both processes are closed, so the assertions see the final
		// file.
		String log = Files.readString(status.toPath());
		for (String line : List.of("Reboot #MD W1314B", "Reboot #OP LTE", "Reboot #SN MRX21001", "Reboot #FPGA 10023",
				"Reboot #VR 2015061500", "Reboot #COM /dev/ttyUSB0")) {
			assertTrue(log.contains(line), line + " in\n" + log);
		}
	}

	@Test
	void statusLogKeepsThePreviousRunAndIdleWaits() throws Exception {
		File dir = folder("<Run>Idle</Run><StatusFileDirectory>logs</StatusFileDirectory>");
		// A Status.log left from an earlier run checks the rotation: after this run the old text
		// must sit in Status.log_1, and a new Status.log is started.
		Files.createDirectory(dir.toPath().resolve("logs"));
		Files.writeString(dir.toPath().resolve("logs/Status.log"), "earlier run\n");
		try (Program main = new Program(dir, "sg.com.pellevio.MrxMain.Main", "MRX.ini")) {
			// No receiver or board runs here, so the 10 s pause only proves the process stays
			// alive in Idle mode; closing then kills it.
			Thread.sleep(10000);
			assertTrue(main.process.isAlive(), "idle mode waits");
		}
		assertEquals("earlier run\n", Files.readString(dir.toPath().resolve("logs/Status.log_1")));
		String log = Files.readString(dir.toPath().resolve("logs/Status.log"));
		assertTrue(log.contains("Power Module Not Found"), log);
		// (?s) lets .* span line breaks; the time is a date, a T, then digits, colons and dots,
		// followed by three spaces before the message.
		assertTrue(log.matches("(?s).*\\d{4}-\\d\\d-\\d\\dT[\\d:.]+   Idle mode selected.*"), log);
	}

	@Test
	void powerBoardReportsBatteriesAndEndsTheRunWithAShutdown() throws Exception {
		File dir = folder("<Run>Idle</Run>");
		File calls = new File(dir, "shutdown.calls");
		File codes = new File(dir, "board.codes");
		// The board script runs on port 4 with the battery and shutdown-after options given as
		// they stand, and it records the codes it receives into board.codes for the last
		// assertion.
		try (StandIn board = new StandIn("stubs/powerboard/start.sh", 4, "--battery", "2/95/1/40", "--shutdown-after", "25",
				"--record", codes.getAbsolutePath());
				Program main = new Program(dir, Map.of("PATH", Program.stubsOnPath(),
				"SHUTDOWN_RECORD", calls.getAbsolutePath()), "sg.com.pellevio.MrxMain.Main", "MRX.ini")) {
			// exitCode returns -1 if the process is still running after 90 s, so this needs Main
			// to end on its own after the board's shutdown request.
			assertEquals(0, main.exitCode(90));
		}
		assertEquals("shutdown -h now\n", Files.readString(calls.toPath()));
		String log = Files.readString(new File(dir, "Status.log").toPath());
		assertTrue(log.contains("Found Power Module"), log);
		assertTrue(log.contains("Battery Status False,95,InUse,40,Ready"), log);
		assertTrue(log.contains("Battery Status True,95,InUse,40,Ready"), "the board asked to shut down");
		assertTrue(Files.readAllLines(codes.toPath()).contains("0"), "status events reach the board");
	}

	@Test
	void apiServerSendsPowerStatusAndEndsWhenTheBoardAsks() throws Exception {
		File dir = folder("<Run>Socket</Run>");
		File calls = new File(dir, "shutdown.calls");
		try (StandIn board = new StandIn("stubs/powerboard/start.sh", 4, "--battery", "1/30/0/0", "--shutdown-after", "15");
				Program main = new Program(dir, Map.of("PATH", Program.stubsOnPath(),
						"SHUTDOWN_RECORD", calls.getAbsolutePath()), "sg.com.pellevio.MrxMain.Main", "MRX.ini")) {
			main.connect();
			// Takes the first PowerStatus frame of any content; waitFor gives null after 15 s, so
			// a missing frame fails on the next line as a NullPointerException.
			PowerStatus status = main.waitFor(PowerStatus.class, f -> true, 15);
			assertEquals(PowerStatus.BatteryStates.Ready, status.BatteryStateA);
			assertEquals(30, status.MinutesRemainingA);
			assertEquals(PowerStatus.BatteryStates.Absent, status.BatteryStateB);
			// The board asks for shutdown after 15 here, and the exit must come within 60 s of the
			// first frame.
			assertEquals(0, main.exitCode(60));
		}
		assertEquals("shutdown -h now\n", Files.readString(calls.toPath()));
	}
}
