/*
 * Runs jobs that sit beside the measurements through the API, each against the receiver script on
 * port 0. The WiFi scan uses the iw program that stubsOnPath puts first, reading the networks file
 * named in IW_NETWORKS. Indoor mode is switched on through two device properties. Playback feeds
 * recorded IQ files, while the script logs the headers and CRCs it gets. The firmware test packs
 * images and the program's classes into a jar, puts the jar first on the child's class path, and
 * steps through the upgrade states by answering them over the API.
 */
package sg.com.pellevio.mrxapi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

import sg.com.pellevio.Program;
import sg.com.pellevio.StandIn;
import sg.com.pellevio.common.ByteStreamWriter;
import sg.com.pellevio.mrxapi.frames.FirmwareUpgradeFrame;
import sg.com.pellevio.mrxapi.frames.IndoorStatusFrame;
import sg.com.pellevio.mrxapi.frames.WifiFrame;

/** Jobs beside the measurements: the WiFi scan, indoor mode and IQ playback, through the API. */
class ReceiverExtrasTest {

	/**
	 * Starts Main in the project folder with the given variables added to its environment.
	 */
	static Program server(Map<String, String> env) throws Exception {
		return new Program(new File("."), env, "sg.com.pellevio.MrxMain.Main", "MRX.ini");
	}

	@Test
	void wifiScanReportsTheNetworksIwFinds() throws Exception {
		// Copies the networks listing from stubs/bin and appends one entry; IW_NETWORKS points the
		// iw program on PATH at this copy.
		File networks = File.createTempFile("networks", ".txt", new File("target"));
		Files.writeString(networks.toPath(), Files.readString(new File("stubs/bin/networks.txt").toPath())
				+ "00:1a:2b:3c:4d:60 Café-Ω 2412 -70.00 1\n");		// an SSID with more bytes than characters
		try (StandIn receiver = new StandIn(0, StandIn.SCENARIO);
				Program main = new Program(new File("."), Map.of("PATH", Program.stubsOnPath(), "IW_NETWORKS", networks.getAbsolutePath()),
						"sg.com.pellevio.MrxMain.Main", "-Dfile.encoding=UTF-8", "MRX.ini")) {
			ByteStreamWriter.Device device = main.open(0, 30);
			// Parameter 43 is the scan interval, 0.5, which the frame count below checks.
			device.newMeasurement(20).setParameter(43, 0.5);
			device.startMeasurements();
			// Waits for a frame listing exactly three networks.
			WifiFrame wifi = main.waitFor(WifiFrame.class, f -> f.Entries.size() == 3, 10);
			assertEquals(2412, wifi.Entries.stream().filter(e -> e.Channel == 1).findFirst().get().Frequency);
			WifiFrame.Entry home = wifi.Entries.stream().filter(e -> "HomeNet".equals(e.Ssid)).findFirst().get();
			assertEquals(6, home.Channel);
			assertEquals(2437, home.Frequency);
			assertEquals(-48, home.SignalLevel);
			assertEquals(1.0, home.SignalPercent, 1e-9);
			assertEquals(0.66, wifi.Entries.stream().filter(e -> "Office-5G".equals(e.Ssid)).findFirst().get().SignalPercent, 1e-9);
			long before = main.frames.stream().filter(f -> f instanceof WifiFrame).count();
			Thread.sleep(2000);
			// At one scan every 0.5 s, 2 s gives about four new frames; at one every 1 s it would
			// give about two, so at least three tells the two apart.
			assertTrue(main.frames.stream().filter(f -> f instanceof WifiFrame).count() - before >= 3, "scanned every 0.5 s, not every 1 s");
			assertTrue(main.end());
		}
	}

	@Test
	void indoorModeLocksThroughTheDacAndLockControls() throws Exception {
		try (StandIn receiver = new StandIn(0, StandIn.SCENARIO); Program main = server(Map.of())) {
			ByteStreamWriter.Device device = main.open(0, 30);
			// Property 637 is set to 3 and 640 to 1; the frames must then report State 1 within 10
			// s and State 2 within 60 s.
			device.setDeviceProperty(637, 3);
			device.setDeviceProperty(640, 1);
			assertNotNull(main.waitFor(IndoorStatusFrame.class, f -> f.State == 1, 10), "waiting for lock");
			IndoorStatusFrame monitor = main.waitFor(IndoorStatusFrame.class, f -> f.State == 2, 60);
			assertNotNull(monitor, "indoor lock reached");
			// 41.5 is the BeTemperature the scenario reports in MrxReceiverTest.
			assertEquals(41.5, monitor.AvgTemp, 0.01);
			assertTrue(main.end());
		}
	}

	@Test
	void playbackSendsTheStreamDataTheReceiverAsksFor() throws Exception {
		File dir = Files.createTempDirectory(new File("target").toPath(), "playback").toFile();
		// 6000 IQ pairs of little-endian 16-bit values, 4 bytes each, 24000 bytes in all, with
		// amplitude 1000 and a phase step of 0.1 radians.
		ByteBuffer samples = ByteBuffer.allocate(4 * 6000).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 6000; i++) {
			samples.putShort((short) (1000 * Math.cos(i * 0.1))).putShort((short) (1000 * Math.sin(i * 0.1)));
		}
		Files.write(new File(dir, "capture.iq").toPath(), samples.array());
		Files.writeString(new File(dir, "capture.hdr").toPath(), "DataSet 2140000000\nBandwidth 0 6400000 6000 1.0 capture.iq\n");
		CRC32 expected = new CRC32();
		// The CRC covers the first 2500 pairs, 10000 bytes: the count the scenario's added
		// playback line asks for.
		expected.update(samples.array(), 0, 4 * 2500);
		// The scenario is the default one with a line asking for 2500 playback samples.
		try (StandIn receiver = new StandIn(0, StandIn.scenario(new File(dir, "scenario.txt"), s -> s + "playback 2500\n"));
				Program main = server(Map.of())) {
			ByteStreamWriter.Device device = main.open(0, 30);
			ByteStreamWriter.Measurement m = device.newMeasurement(30).setParameter(13, 2140e6).setParameter(14, 20e6)
					.setParameter(3061, new File(dir, "capture.hdr").getAbsolutePath()).setParameter(3063, 1).setParameter(3064, 0);
			// Command 3 starts m; 3063 set to 1 and 3064 set to 0 select how it reads capture.hdr.
			m.sendCommand(3);
			// 3000 samples of 32-bit pairs at 100 kS/s: each request moves on 10 ms (1000 samples), so the
			// second wraps, and the replay starts again at the file's first sample and time
			Files.write(new File(dir, "capture.f32").toPath(), new byte[8 * 3000]);
			ByteStreamWriter.Measurement m2 = device.newMeasurement(30).setParameter(13, 2140e6).setParameter(14, 20e6)
					.setParameter(3061, new File(dir, "capture.f32").getAbsolutePath()).setParameter(3063, 2)
					.setParameter(3065, 2140e6).setParameter(3066, 1e5).setParameter(3067, 0).setParameter(3068, 0);
			m2.sendCommand(3);
			String header = String.format("playback %d header ", m2.id());
			// split with -1 keeps trailing parts, so its length minus one counts the header lines;
			// the loop polls up to 10 s until there are three.
			for (int i = 0; i < 100 && Files.readString(receiver.log.toPath()).split(header, -1).length < 4; i++) {
				Thread.sleep(100);
			}
			List<String> headers = Files.readAllLines(receiver.log.toPath()).stream().filter(l -> l.contains(header)).toList();
			// Each header line for m2 must end with 100000, the rate set with 3066, followed by 0
			// 0.
			assertTrue(headers.size() >= 3 && headers.stream().allMatch(l -> l.endsWith(" 100000 0 0")), headers.toString());
			// %08x prints the CRC in lowercase hex, zero-padded to eight digits, as the log line
			// must show it.
			String done = String.format("playback %d received 2500 samples, crc %08x", m.id(), expected.getValue());
			for (int i = 0; i < 100 && !Files.readString(receiver.log.toPath()).contains(done); i++) {
				Thread.sleep(100);
			}
			String log = Files.readString(receiver.log.toPath());
			assertTrue(log.contains(done), log);
			assertTrue(log.contains(String.format("playback %d header 2.14e+09 6.4e+06 13.0103 0", m.id())), log);
			assertTrue(main.end());
		}
	}

	/**
	 * A seeded Random gives each image the same bytes on every run, so the script's CRC checks can
	 * match.
	 */
	static byte[] image(int size, int seed) {
		byte[] bytes = new byte[size];
		new java.util.Random(seed).nextBytes(bytes);
		return bytes;
	}

	/**
	 * Builds a licence line: the serial bytes, zero padding to the next multiple of 4, the value,
	 * then a fixed int, all little-endian and Base64-encoded. For "MRX21001" (8 bytes) the value
	 * goes at offset 12 and the fixed int at 16, so 20 bytes are encoded into 28 characters.
	 */
	static String licence(String serial, int value) {
		ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		// getBytes uses the platform charset; with an ASCII serial the byte count equals the
		// character count that the padding formula uses.
		b.put(serial.getBytes()).position((serial.length() / 4 + 1) * 4);
		b.putInt(value).putInt(0x20160101);
		// Encodes only the written bytes, up to position, not the whole 64-byte buffer.
		return java.util.Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(b.array(), b.position()));
	}

	@Test
	void firmwareFromTheJarIsProgrammedOnTheClientsWord() throws Exception {
		File fw = Files.createTempDirectory(new File("target").toPath(), "firmware").toFile();
		File pkg = new File(fw, "files/sg/com/pellevio/mrxapi");
		pkg.mkdirs();
		// The images sit under the mrxapi package path, so inside the jar they are resources next
		// to the program's classes.
		Files.write(new File(pkg, "MRXLoader_2015070100.ldr").toPath(), image(10000, 1));
		Files.write(new File(pkg, "MRX_2016010100.ldr").toPath(), image(12000, 2));
		Files.write(new File(pkg, "FPGA_SX35_24.bin").toPath(), image(8000, 3));
		// The jar holds the compiled program from target/classes plus the image files; jar must
		// exit with 0.
		assertEquals(0, new ProcessBuilder("jar", "cf", fw + "/mrx.jar", "-C", "target/classes", ".", "-C", fw + "/files", ".")
				.inheritIO().start().waitFor());
		Files.writeString(new File(fw, "Licenses.txt").toPath(), licence("MRX21001", 0xABCD) + "\n" + licence("MRX99999", 0x1234) + "\n");
		// mrx.jar comes first, and every entry ending in "classes" is dropped, which removes
		// target/test-classes as well as target/classes; the child then loads both its classes and
		// the images from the jar.
		String classpath = fw + "/mrx.jar" + java.util.Arrays.stream(System.getProperty("java.class.path").split(":"))
				.filter(e -> !e.endsWith("classes")).map(e -> ":" + e).collect(java.util.stream.Collectors.joining());
		try (StandIn receiver = new StandIn(0, StandIn.SCENARIO); Program main = server(Map.of("CLASSPATH", classpath))) {
			ByteStreamWriter.Device device = main.open(0, 30);
			// Waits for each type and state pair in turn, up to 40 s each; at state 2 the client's
			// fpgeUpdateCommand(2) lets the write go ahead.
			for (int[] step : new int[][] {{2, 2}, {3, 3}, {4, 2}, {4, 3}}) {
				assertNotNull(main.waitFor(FirmwareUpgradeFrame.class, f -> f.UpgradeType == step[0] && f.UpgradeState == step[1], 40),
						"type " + step[0] + " state " + step[1]);
				if (step[1] == 2) {
					device.fpgeUpdateCommand(2);		// write
				}
			}
			String log = Files.readString(receiver.log.toPath());
			// Only the licence matching the receiver's serial may be sent; the other serial must
			// not appear in the log at all.
			assertTrue(log.contains("licence for MRX21001: 0000abcd") && !log.contains("MRX99999"), log);
			// The loader and main images are logged 16 bytes larger than the 10000 and 12000
			// written, while the 8000-byte image is logged at its own size.
			assertTrue(log.contains("programmed 0x84008000: 10016 bytes, crc ok"), log);
			assertTrue(log.contains("programmed 0x84030000: 12016 bytes, crc ok"), log);
			assertTrue(log.contains("programmed 0x1: 8000 bytes, crc ok"), log);
			assertTrue(main.end());
		}
	}
}
