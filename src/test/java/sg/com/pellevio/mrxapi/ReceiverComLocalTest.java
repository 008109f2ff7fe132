/*
 * Builds the local driver library with stubs/k2win/build.sh and starts Main with LD_LIBRARY_PATH
 * pointing at it. Device port -3 is opened through the API, and a spectrum and an LTE measurement
 * must deliver the frames the library produces. A serial receiver on port 0 is then opened and
 * lost beside it, and the local device must keep sending spectra without a 1002 error of its own.
 */
package sg.com.pellevio.mrxapi;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

import sg.com.pellevio.Program;
import sg.com.pellevio.StandIn;
import sg.com.pellevio.common.ByteStreamWriter;
import sg.com.pellevio.mrxapi.frames.CommandFrame;
import sg.com.pellevio.mrxapi.frames.LteTopNListFrame;
import sg.com.pellevio.mrxapi.frames.SpectrumFrame;
import sg.com.pellevio.mrxapi.measurements.Measurement;

/** Port LocalHost: the local driver library (its stand-in in stubs/k2win) carries the receiver. */
class ReceiverComLocalTest {

	@Test
	void localHostGivesTheStandInsFrames() throws Exception {
		assumeFalse(System.getProperty("os.arch").equals("aarch64"), "BridJ 0.7.0 has no native part for linux arm64");
		// The build must exit with 0, and its output is shown in the test's console.
		assertEquals(0, new ProcessBuilder("stubs/k2win/build.sh").inheritIO().start().waitFor());
		try (Program main = new Program(new File("."), Map.of("LD_LIBRARY_PATH", new File("stubs/k2win").getAbsolutePath()),
				"sg.com.pellevio.MrxMain.Main", "MRX.ini")) {
			ByteStreamWriter.Device device = main.open(-3, 20);
			ByteStreamWriter.Measurement spectrum = device.newMeasurement(30).setParameter(13, 2140e6).setParameter(14, 40e6)
					.setParameter(502, 16);
			ByteStreamWriter.Measurement lte = device.newMeasurement(9000).setParameter(554, 2140e6);
			device.startMeasurements();
			SpectrumFrame s = main.waitFor(SpectrumFrame.class, f -> f._measurementId == spectrum.id(), 15);
			assertEquals(-86.1, s.SpectrumArray[256], 1.5);
			assertEquals(301, main.waitFor(LteTopNListFrame.class, f -> f._measurementId == lte.id(), 15).DataList.get(0).CellId);
			int serial;
			try (StandIn receiver = new StandIn(0, StandIn.SCENARIO)) {
				// The serial device id is kept for the lost-link check after this block closes the
				// StandIn.
				serial = main.open(0, 30).id();
				// UpdateFirmware asks for the loader date code once the receiver is fully open
				assertNotNull(main.waitFor(CommandFrame.class, f -> f._deviceId == serial && f.Command == 0x26, 20));
			}
			assertTrue(main.waitForError(serial, 1002, 10), "the serial receiver's link is lost");
			main.frames.clear();
			// Frames were cleared just above, so this spectrum must arrive after the serial link
			// was lost.
			assertNotNull(main.waitFor(SpectrumFrame.class, f -> f._measurementId == spectrum.id(), 15), "the local driver goes on");
			// waitForError returns false only after its full 2 s, so this waits that long with no
			// 1002 for the local device.
			assertFalse(main.waitForError(device.id(), 1002, 2), "and is not restarted");
			// Stops measurements, closes both measurements and disposes the device before ending
			// the session.
			device.stopMeasurements();
			spectrum.close();
			lte.close();
			device.dispose();
			assertTrue(main.end());
		}
	}
}
