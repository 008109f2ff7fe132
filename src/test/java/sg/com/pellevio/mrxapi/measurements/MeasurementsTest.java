/*
 * Runs each measurement kind against a single receiver script on port 0 and a single Main process,
 * both shared by all tests: they start in @BeforeAll and end in @AfterAll. Each test adds its own
 * measurement through run, which sets the parameters, sends the command, waits up to 15 s for a
 * matching frame for that measurement, then stops and closes it. frame then takes companion frames
 * of the same measurement id from the collected list. Frames are never cleared, so filtering on
 * the measurement id keeps the tests independent in any order.
 */
package sg.com.pellevio.mrxapi.measurements;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sg.com.pellevio.Program;
import sg.com.pellevio.StandIn;
import sg.com.pellevio.common.ByteStreamWriter;
import sg.com.pellevio.mrxapi.frames.*;

/**
 * Each measurement kind run through the TCP API server against the receiver stand-in, whose
 * scenario (stubs/receiver/scenario.txt) puts UMTS SC 112 at 2112.4 MHz, LTE PCI 301 (10 MHz, 2
 * antennas) at 2140 MHz, CDMA PN 84 at 881.52 MHz, EVDO PN 120 at 885.27 MHz and GSM BSIC 23 at
 * 935.2 MHz over a -110 dBm/MHz floor.
 */
class MeasurementsTest {
	static StandIn receiver;
	static Program main;
	static ByteStreamWriter.Device device;

	@BeforeAll
	static void open() throws Exception {
		receiver = new StandIn(0, StandIn.SCENARIO);
		main = new Program(new File("."), "sg.com.pellevio.MrxMain.Main", "MRX.ini");
		device = main.open(0, 30);
	}

	@AfterAll
	static void close() throws Exception {
		// The session is ended and checked before close kills the process.
		assertTrue(main.end());
		main.close();
		receiver.close();
	}

	/** Adds the measurement, sets its parameters (id, value pairs), starts it and waits for a frame. */
	static <T extends FrameBase> T run(int type, Class<T> frame, Predicate<T> match, double... parameters) throws Exception {
		return run(type, Measurement.START, frame, match, parameters);
	}

	static <T extends FrameBase> T run(int type, int command, Class<T> frame, Predicate<T> match, double... parameters) throws Exception {
		ByteStreamWriter.Measurement m = device.newMeasurement(type);
		// Parameters come as flat id and value pairs: {13, 2140e6, 14, 40e6} sets 13 to 2140e6 and
		// 14 to 40e6. An odd count throws ArrayIndexOutOfBoundsException at i + 1, and ids are
		// cast from double to int.
		for (int i = 0; i < parameters.length; i += 2) {
			m.setParameter((int) parameters[i], parameters[i + 1]);
		}
		m.sendCommand(command);
		// Frames from other tests' measurements are excluded by id before the caller's predicate
		// sees them.
		T found = main.waitFor(frame, f -> f._measurementId == m.id() && match.test(f), 15);
		// Stop and close happen before the assertion, so a missing frame still leaves no
		// measurement running for the next test.
		m.sendCommand(Measurement.STOP);
		m.close();
		assertNotNull(found, frame.getSimpleName());
		return found;
	}

	static <T extends FrameBase> T frame(Class<T> type, int measurement) throws Exception {
		// Only 5 s, because run has already waited for the measurement's main frame.
		return main.waitFor(type, f -> f._measurementId == measurement, 5);
	}

	@Test
	void spectrumShowsTheCarrierAsAPlateauAboveTheFloor() throws Exception {
		SpectrumFrame s = run(30, SpectrumFrame.class, f -> true, 13, 2140e6, 14, 40e6, 502, 16);
		assertEquals(512, s.N);
		// Start is the 2140 MHz centre minus half of the 40 MHz span; the 40e6 span over 512 bins
		// is 78125 Hz per bin.
		assertEquals(2120e6, s.Start, 1);
		// 10 MHz at -65 dBm spread over 78.125 kHz bins; the floor is -110 dBm/MHz
		assertEquals(-86.1, s.SpectrumArray[256], 1.5);
		// Bin 10 lies far from the carrier: -110 dBm/MHz over 0.078125 MHz is -110 +
		// 10·log10(0.078125) ≈ -121.1 dBm.
		assertEquals(-121.1, s.SpectrumArray[10], 1.5);
	}

	@Test
	void channelPowerOfEachListedFrequency() throws Exception {
		// The LTE frame filter also picks a frame type; here only frames of type 12 are accepted,
		// with parameters 3, 18 and 502 set.
		ChannelPowerFrame c = run(1024, ChannelPowerFrame.class, f -> f.frameType() == 12,
				3, 2112.4e6, 18, 1, 502, 50);
		assertArrayEquals(new Double[] {2112.4e6}, c.Frequency);
		assertEquals(-60, c.Power[0], 1);
	}

	@Test
	void gsmBsicTopNAfterTheTag() throws Exception {
		GsmTopNListBsicFrame g = run(350, GsmTopNListBsicFrame.class, f -> f.frameType() == 21,
				552, 930e6, 553, 940e6, 200, 935000);
		assertEquals(935.2e6, g.Channel[0], 1);
		assertEquals(23, g.Bsic[0]);
		assertEquals(-55, g.Power[0], 0.01);
		// The TagFrame of the same measurement must carry the 935000 set through parameter 200.
		assertEquals(935000, frame(TagFrame.class, g._measurementId).Tag);
	}

	@Test
	void umtsScramblingCodeWhenTheCentreHitsACarrier() throws Exception {
		UmtsScramblingCodeTopNFrame u = run(4301, UmtsScramblingCodeTopNFrame.class, f -> true, 13, 2112.4e6);
		assertEquals(112, u.ScramblingCode[0]);
		assertEquals(14, u.ScGroup[0]);
		assertEquals(2112.4e6, u.Carrier, 1);
		assertEquals(-61.1, u.TopNIo, 0.1);		// 3.84 MHz of the 5 MHz carrier
		assertEquals(-10.0, u.ScEcIo[0], 0.1);
	}

	@Test
	void cdmaOrEvdoPilotsByTheEvdoParameter() throws Exception {
		CdmaPilotTopNListMultipathFrame cdma = run(41, CdmaPilotTopNListMultipathFrame.class, f -> true,
				13, 881.52e6, 238, 0);
		assertEquals(84, cdma.Pn[0]);
		CdmaPilotTopNListMultipathFrame evdo = run(41, CdmaPilotTopNListMultipathFrame.class, f -> true,
				13, 885.27e6, 238, 1);
		assertEquals(120, evdo.Pn[0]);
		assertEquals(885.27e6, evdo.Carrier, 1);
	}

	@Test
	void lteTopNMibChannelsAndEstimates() throws Exception {
		LteTopNListFrame top = run(9000, LteTopNListFrame.class, f -> f.frameType() == 77,
				554, 2140e6, 9004, 1, 9003, 3);
		int id = top._measurementId;
		assertEquals(301, top.DataList.get(0).CellId);
		assertEquals(4, top.NumAnt);
		assertEquals(2140e6, top.Channel, 1);
		LteMibSibFrame mib = frame(LteMibSibFrame.class, id);
		assertEquals(301, mib.CellId);
		assertEquals(2, mib.AntennaeNum);
		// >>> 28 keeps the top four bits as a value from 0 to 15 even when the int is negative.
		assertEquals(6, mib.Mib >>> 28);			// 10 MHz
		assertEquals(2140e6, frame(LteChannelFrame.class, id).Channels[0], 1);
		assertEquals(301, frame(LtePciListFrame.class, id).LteDataList[0].CellId);
		assertEquals(301, frame(LTEChanEstFrame.class, id).CellId);
		assertNotNull(frame(LteRsPowerFrame.class, id));
	}

	@Test
	void iqCaptureHeaderSamplesAndEnd() throws Exception {
		// 11 + 130 = 141 characters, so the header must keep only the first 128.
		String comment = "Drive test " + "x".repeat(130);		// longer than the header's 128 bytes
		ByteStreamWriter.Measurement m = device.newMeasurement(31400).setParameter(13, 2140e6).setParameter(14, 5e6)
				.setParameter(31400, 2500).setParameter(31402, comment);
		// SINGLE_SWEEP instead of START, and the wait is on IqEnd rather than through run, so the
		// header and every data frame are already collected.
		m.sendCommand(Measurement.SINGLE_SWEEP);
		IqEnd end = main.waitFor(IqEnd.class, f -> f._measurementId == m.id(), 15);
		assertNotNull(end);
		m.close();
		IqHeader header = frame(IqHeader.class, end._measurementId);
		assertEquals(comment.substring(0, 128), header.Comments);
		assertEquals(2500, header.NumberOfSamples);
		assertEquals(2140e6, header.Frequency, 1);
		assertEquals("MRX21001", header.SerialNumber);
		// The Data lengths of all IqData frames of this measurement must add up to the 2500
		// samples set by parameter 31400.
		assertEquals(2500, main.frames.stream().filter(f -> f instanceof IqData && f._measurementId == end._measurementId)
				.mapToInt(f -> ((IqData) f).Data.length).sum());
	}

	@Test
	void testMeasurementPowerAndStrongestFrequency() throws Exception {
		TestFrequencyFrame f = run(31401, TestFrequencyFrame.class, x -> true, 13, 2140e6, 14, 10e6);
		assertEquals(2140e6, f.Frequency, 1);
		assertEquals(-65, frame(TestPowerFrame.class, f._measurementId).Power, 0.1);
	}

	@Test
	void pulseCountFollowsTheDistanceTravelled() throws Exception {
		// No parameters; waits for a count of at least 12, and the upper bound below catches a
		// count that runs away.
		ExtPulseFrame p = run(31406, ExtPulseFrame.class, f -> f.Count >= 12, new double[0]);
		assertTrue(p.Count < 100);
	}
}
