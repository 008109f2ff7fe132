package sg.com.pellevio.BandScan;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import sg.com.pellevio.Program;
import sg.com.pellevio.StandIn;

/** The band scan (discovery) as its users start it, against the receiver stand-in. */
class BandScanTest {

	/** A receiver hearing one carrier of each technology inside Band1 (870-960 MHz), sweeping fast. */
	static final String BAND1 = "serial MRX21001\noption LTE\nposition 1.3521 103.8198 15\nsweep 0.02\n"
			+ "carrier CDMA 881.52 1.25 -70 84\ncarrier EVDO 885.27 1.25 -72 120\ncarrier LTE 890.0 5 -65 301 2\n"
			+ "carrier GSM 935.2 0.2 -55 23\ncarrier UMTS 947.6 5 -60 112\n";

	static String scenario(File dir) throws Exception {
		return Files.writeString(new File(dir, "band1.txt").toPath(), BAND1).toString();
	}

	static int exit(Program program, int seconds) throws Exception {
		return program.process.waitFor(seconds, TimeUnit.SECONDS) ? program.process.exitValue() : -1;
	}

	@Test
	void headlessScanFindsEachCarrierOfTheBandAndWritesItsFiles() throws Exception {
		File dir = Files.createTempDirectory(new File("target").toPath(), "bandscan").toFile();
		Files.copy(Path.of("bandscan/Mrx.ini"), dir.toPath().resolve("Mrx.ini"));
		try (StandIn receiver = new StandIn(0, scenario(dir));
				Program scan = new Program(dir, "sg.com.pellevio.BandScan.MainForm")) {
			assertEquals(0, exit(scan, 300));
		}
		File output = new File(dir, "output");
		assertEquals(Set.of("umts-, 947600000", "Lte-5.0-FDD-NORMAL-2-, 890000000", "Cdma-, 881520000", "Evdo-, 885270000",
				"gsm-, 935200000"), Set.copyOf(Files.readAllLines(new File(output, "Mrx_1.35_103.82.config").toPath())));
		assertEquals(4, Files.readAllLines(new File(dir, "known_carriers.log").toPath()).size());	// GSM is not kept
		String techs = Files.readString(new File(output, "Band1_techlist.txt").toPath());
		for (String tech : new String[] {",CDMA,881.52,", ",EVDO,885.27,", ",LTE5,890.0,", ",GSM,935.2,", ",UMTS,947.6,"}) {
			assertTrue(techs.contains(tech), tech + " in\n" + techs);
		}
		assertTrue(Files.readString(new File(output, "Band1_spectrum.txt").toPath()).startsWith("8.7E8,512,9.0E7,"));
		assertEquals(512, Files.readString(new File(output, "Band1_bandpoints.txt").toPath()).split(",").length);
		assertTrue(Files.readString(new File(output, "Band1_properties.txt").toPath()).startsWith("915.0,90.0,15.0,"));
	}

	@Test
	void monitorDiscoveryEndsWhenTheScanIsDone() throws Exception {
		File dir = Program.folder("discovery", "<Control><Run>Discovery</Run></Control><Discovery><BSOutputDir>output</BSOutputDir>"
				+ "<Band1Node>true</Band1Node><AltConfigDir>.</AltConfigDir></Discovery>");
		Files.writeString(new File(dir, "Band1.csv").toPath(), "Technologies GSM\n935,10,15\n");	// this folder's own Band1
		Files.writeString(new File(dir, "GSMFreqs.csv").toPath(), "930,940\n");
		try (StandIn receiver = new StandIn(0, scenario(dir));
				Program main = new Program(dir, "sg.com.pellevio.MrxMain.Main", "MRX.ini")) {
			assertEquals(0, exit(main, 180));
		}
		assertEquals("gsm-, 935200000\n", Files.readString(new File(dir, "output/Mrx_1.35_103.82.config").toPath()));
	}
}
