/*
 * Starts Main in the project folder as the API server and drives receivers through
 * ByteStreamWriter.Device, checking the frames and errors that Program collects. Each test uses
 * its own serial port number; port -1 asks the server to search for the receiver itself. A test
 * starts StandIn before the server when the receiver should be present from the start, and ends
 * with end(), which must get the server's reply to the end-of-data class.
 */
package sg.com.pellevio.mrxapi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import sg.com.pellevio.Program;
import sg.com.pellevio.StandIn;
import sg.com.pellevio.common.ByteStream;
import sg.com.pellevio.common.ByteStreamWriter;
import sg.com.pellevio.mrxapi.frames.CommandFrame;
import sg.com.pellevio.mrxapi.frames.GpsFrame;
import sg.com.pellevio.mrxapi.frames.GpsSatelliteFrame;
import sg.com.pellevio.mrxapi.frames.ReceiverStatusFrame;
import sg.com.pellevio.mrxapi.frames.SpectrumFrame;

/** Opening receivers on the serial link through the TCP API server, against the stand-in. */
class MrxReceiverTest {

	static Program server() throws Exception {
		return new Program(new File("."), "sg.com.pellevio.MrxMain.Main", "MRX.ini");
	}

	@Test
	void openQueriesGpsStatusAndClose() throws Exception {
		try (StandIn receiver = new StandIn(0, StandIn.SCENARIO); Program main = server()) {
			ByteStreamWriter.Device device = main.open(0, 30);
			// Sends queries 1 to 8; each answer comes back as a CommandFrame keyed by its Command
			// code.
			for (int query = 1; query <= 8; query++) {
				device.query((byte) query);
			}
			Map<Integer, String> answers = new ConcurrentHashMap<>();
			Map<Integer, String> expected = Map.of(0x18, "W1314B", 0x19, "LTE", 0x15, "MRX21001",
					0x16, "2015061500", 0x3C, "7", 0x3B, "3", 0x23, "" + 0x10023);
			// The predicate also records each CommandFrame into answers and returns true once
			// every expected code and 0x24 are present. waitFor rescans the list every 100 ms, so
			// a repeated code keeps the latest response.
			main.waitFor(CommandFrame.class, f -> {
				answers.put(f.Command, f.Response.toString());
				return answers.keySet().containsAll(expected.keySet()) && answers.containsKey(0x24);
			}, 20);
			expected.forEach((command, answer) -> assertEquals(answer, answers.get(command)));
			assertTrue(answers.get(0x24).startsWith("700.0,960.0,1710.0,2170.0,2300.0,2700.0,0.0,"));

			GpsFrame gps = main.waitFor(GpsFrame.class, f -> true, 20);
			assertEquals(1.3521, gps.Lat, 1e-6);
			assertEquals(103.8198, gps.Lon, 1e-6);
			assertEquals(15.0, gps.Altitude, 1e-3);
			assertEquals(8, main.waitFor(GpsSatelliteFrame.class, f -> true, 5).N);
			// Skips early status frames in which the temperature or the satellite count is still
			// zero.
			ReceiverStatusFrame status = main.waitFor(ReceiverStatusFrame.class, f -> f.FeTemperature != 0 && f.GpsSatellites != 0, 5);
			assertEquals(41.5f, status.BeTemperature);
			assertEquals(38.0f, status.FeTemperature);
			assertEquals(8, status.GpsSatellites);
			// reduce keeps the last element, so this is the most recent GpsFrame.
			GpsFrame latest = (GpsFrame) main.frames.stream().filter(f -> f instanceof GpsFrame).reduce((a, b) -> b).get();
			assertEquals(System.currentTimeMillis() / 1000.0, latest.GpsTime.getTime() / 1000.0, 8, "UTC from the receiver's GPS week and time");
			Matcher pps = Pattern.compile("1pps time (\\d+)").matcher(Files.readString(receiver.log.toPath()));
			assertTrue(pps.find(), "GPS time of the 1PPS sent");
			// Subtracting 315964800 from Unix seconds gives seconds since the GPS epoch; the 60 s
			// tolerance also covers the leap-second gap between GPS time and UTC.
			assertEquals(System.currentTimeMillis() / 1000.0 - 315964800, Double.parseDouble(pps.group(1)), 60, "seconds since the GPS epoch");

			// EEPROM words that read as the link's framing words go through escaped
			device.writeEeProm(16, 12, new int[] {0x45534302, 0x4553430D, 0x4553431B});
			device.readEeProm(16, 12);
			// The readback must list all three words in hex, each followed by a space, exactly as
			// written.
			assertNotNull(main.waitFor(CommandFrame.class, f -> f.Command == 0x35 && f.Response.toString().equals("0x45534302 0x4553430D 0x4553431B "), 10));

			device.bootFromBuffer(5);
			// Polls the script's log for up to 5 s for the boot request.
			for (int i = 0; i < 50 && !Files.readString(receiver.log.toPath()).contains("boot from buffer 5"); i++) {
				Thread.sleep(100);
			}
			assertTrue(Files.readString(receiver.log.toPath()).contains("boot from buffer 5"));

			// A raw add-device with the id already in use; the server must answer with error 11
			// for that id.
			main.connection.Bsw().device(ByteStream.Device_AddDevice).add(device.id()).add(0).send();		// the same device again
			assertTrue(main.waitForError(device.id(), 11, 30));
			device.dispose();
			// The pause lets the disposal take effect before clearing, so any GpsFrame for the id
			// in the next 3 s means a receiver is still running.
			Thread.sleep(2000);
			main.frames.clear();
			assertNull(main.waitFor(GpsFrame.class, f -> f._deviceId == device.id(), 3), "no receiver left running for the closed device");
			assertTrue(main.end());
		}
	}

	@Test
	void autoFindsALoaderAndBootsTheUploadedFirmware() throws Exception {
		Files.write(new File("target/MRX.bin").toPath(), new byte[12345]);		// the receiver's own firmware: a placeholder
		try (StandIn receiver = new StandIn(1, StandIn.SCENARIO, "--loader"); Program main = server()) {
			// With port -1 the server has to find the script started with --loader on port 1 and
			// bring up the firmware written to target/MRX.bin just above.
			ByteStreamWriter.Device device = main.open(-1, 40);
			device.query((byte) 3);
			assertNotNull(main.waitFor(CommandFrame.class, f -> f.Command == 0x15 && f.Response.toString().equals("MRX21001"), 10));
			assertTrue(main.end());
		}
	}

	@Test
	void autoFindsARunningReceiver() throws Exception {
		try (StandIn receiver = new StandIn(2, StandIn.SCENARIO); Program main = server()) {
			ByteStreamWriter.Device device = main.open(-1, 40);
			assertTrue(main.end());
		}
	}

	@Test
	void aPortWithNothingOnItIsReportedThenGivenUp() throws Exception {
		try (Program main = server()) {
			ByteStreamWriter.Device device = main.connect().newDevice(3);
			// An empty port must first report 1000 within 10 s, then 1001 within 80 s.
			assertTrue(main.waitForError(device.id(), 1000, 10));
			assertTrue(main.waitForError(device.id(), 1001, 80));
			// Firmware and front-end commands for the device that never opened, a query for one never added
			device.fpgeUpdateCommand(0);
			device.fpgeUpdateCommand(2);
			device.feCommand(ByteBuffer.wrap(new byte[] {4, 0, 0, 0, 1, 2, 3, 4}));
			// Queries device id 99, which was never added; the server must reply with error 71.
			main.connection.Bsw().device(ByteStream.Device_Query).add(99).add(3).send();
			assertTrue(main.waitForError(99, 71, 20), "no device 99");
			assertTrue(main.end());
		}
	}

	@Test
	void restartsWhenTheReceiverComesBack() throws Exception {
		try (Program main = server()) {
			ByteStreamWriter.Device device;
			ByteStreamWriter.Measurement spectrum;
			try (StandIn receiver = new StandIn(0, StandIn.SCENARIO)) {
				device = main.open(0, 30);
				// UpdateFirmware asks for the loader date code once the receiver is fully open
				assertNotNull(main.waitFor(CommandFrame.class, f -> f.Command == 0x26, 20));
				spectrum = device.newMeasurement(30).setParameter(13, 2140e6).setParameter(14, 40e6).setParameter(3061, "capture.hdr");
				device.startMeasurements();
			}
			assertTrue(main.waitForError(device.id(), 1002, 10), "link lost");
			// Cleared so that the GpsFrame and SpectrumFrame waited on below must come from the
			// restarted link.
			main.frames.clear();
			try (StandIn receiver = new StandIn(0, StandIn.SCENARIO)) {
				assertNotNull(main.waitFor(GpsFrame.class, f -> true, 40), "running again");
				assertNotNull(main.waitFor(SpectrumFrame.class, f -> f._measurementId == spectrum.id(), 20), "measurements restored");
				assertTrue(main.end());
			}
		}
	}
}
