/*
 * End-to-end tests of the autonomous scan, run standalone through MRXScan and under the monitor
 * Main, each in a fresh folder with receiver StandIns. They check the logged .vds or
 * per-measurement .csv files, the status log, the zip that is kept or mailed at the end, and the
 * shutdown the power board asks for. The mail test runs a GreenMail server with a throwaway
 * keystore and reads the message back over POP3.
 */
package sg.com.pellevio.MRXScan;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipInputStream;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.jupiter.api.Test;

import sg.com.pellevio.Program;
import sg.com.pellevio.StandIn;

/** The autonomous scan as its users start it, against the receiver stand-in. */
class AutonomousScanTest {

	static File folder(String ini) throws Exception {
		return Program.folder("scan", ini);
	}

	/** Rows of every measurement have reached the file (it is written in blocks). */
	static boolean written(File vds) throws Exception {
		// More than two GSM rows means the scan has passed its last entry at least three times, so
		// every earlier measurement has rows in the file.
		return Files.readAllLines(vds.toPath()).stream().filter(l -> l.contains(",935200000,-55.0,23,")).count() > 2;		// GSM, the last line of the scan file
	}

	static List<File> files(File dir, String suffix) {
		// Matches by name suffix only, in listFiles order; the tests take get(0) as the only
		// match.
		return Arrays.stream(dir.listFiles()).filter(f -> f.getName().endsWith(suffix)).toList();
	}

	@Test
	void standaloneScanLogsOneVdsAndWritesItOutWhenEnded() throws Exception {
		File dir = folder("<Autonomous><MrxScanFile>MrxScan.txt</MrxScanFile><OutputFormat>Single</OutputFormat></Autonomous>");
		// MrxScan.txt is copied from the working directory into the test folder.
		Files.copy(Path.of("MrxScan.txt"), dir.toPath().resolve("MrxScan.txt"));
		try (StandIn receiver = new StandIn(0, StandIn.SCENARIO);
				Program scan = new Program(dir, "sg.com.pellevio.MRXScan.MRXScan", "MRX.ini")) {
			// Polls once a second for up to 90 s until a .vds exists and holds the GSM rows.
			for (int i = 0; i < 90 && (files(dir, ".vds").isEmpty() || !written(files(dir, ".vds").get(0))); i++) {
				Thread.sleep(1000);
			}
			// SIGTERM is signal 15, so the JVM's exit code is 128 + 15 = 143.
			scan.process.destroy();				// as Ctrl-C does
			assertEquals(143, scan.exitCode());		// ended by SIGTERM
		}
		List<String> lines = Files.readAllLines(files(dir, ".vds").get(0).toPath());
		// Header lines naming the receiver serial and the start of the data.
		assertTrue(lines.contains("#SN, MRX21001"));
		assertTrue(lines.contains("#START"));
		String last = lines.get(lines.size() - 1);
		// The UMTS row carries the scenario position and 2112.4 MHz in Hz, with code 112.
		assertTrue(lines.stream().anyMatch(l -> l.contains(", 1.3521, 103.8198, 2112400000,") && l.contains(",112,")), "UMTS SC 112");
		// The LTE row at 2140 MHz carries PCI 301.
		assertTrue(lines.stream().anyMatch(l -> l.contains(" 2140000000, -65.0, 1, 4, ") && l.contains(", 301, ")), "LTE PCI 301");
		// Three numeric fields first and a digit last: the final row was written whole before the
		// process ended.
		assertTrue(last.matches("\\d+, \\d+, \\d+, .*\\d"), "whole last row: " + last);
	}

	@Test
	void monitorRunsTwoReceiversFromTheNearestConfigIntoCsvFiles() throws Exception {
		// TimedRun 50 lets Main end on its own; Multiple writes one csv per measurement.
		File dir = folder("<Control><Run>Autonomous</Run><TimedRun>50</TimedRun></Control>"
				+ "<Autonomous><OutputFormat>Multiple</OutputFormat><scanRadius>5000</scanRadius></Autonomous>");
		// The nearest config to the scenario position (1.3521, 103.8198) is 1.36_103.82; the
		// 40.7_-74.0 one is far away. The GSM line holds two ranges split by |.
		Files.writeString(new File(dir, "Mrx_1.36_103.82.config").toPath(),
				"2*UMTS,2112400000\nLTE-10-FDD-EXTENDED,2140000000\nCWP,2112400000\nGSM,930000000-934000000|935000000-940000000\n");
		Files.writeString(new File(dir, "Mrx_40.7_-74.0.config").toPath(), "GSM,930000000-940000000\n");
		// A second receiver on index 1, with the serial changed to MRX21002 so it can be told
		// apart in Status.log.
		try (StandIn one = new StandIn(0, StandIn.SCENARIO);
				StandIn two = new StandIn(1, StandIn.scenario(new File(dir, "second.txt"), s -> s.replace("MRX21001", "MRX21002")));
				Program main = new Program(dir, "sg.com.pellevio.MrxMain.Main", "MRX.ini")) {
			assertEquals(0, main.exitCode(150));
		}
		List<File> csv = files(dir, ".csv");
		assertEquals(5, csv.size(), "a file a measurement, one for each GSM range: " + csv);
		String cpw = Files.readString(csv.stream().filter(f -> f.getName().contains("_CPW_2112400000.000000_")).findFirst().get().toPath());
		// Every row after the header ends with a count of 12 to 15, 2.1124E9 and a power of -60.x
		// or -59.x.
		assertTrue(cpw.lines().skip(1).allMatch(l -> l.matches(".*, \\d+, 1[2-5], 2\\.1124E9, -(60|59)\\.\\d")), cpw);
		String status = Files.readString(new File(dir, "Status.log").toPath());
		assertTrue(status.contains("Using config file Mrx_1.36_103.82.config"), status);
		assertTrue(status.contains("MRX loading UMTS on MRX21002"), status);
		assertTrue(csv.stream().anyMatch(f -> f.getName().contains("_UMTS_")));
		String lte = Files.readString(csv.stream().filter(f -> f.getName().contains("_LTE_")).findFirst().get().toPath());
		assertTrue(lte.contains(", 301, "), lte);
	}

	@Test
	void monitorWithoutAMailPortKeepsTheZipAndShutsDown() throws Exception {
		// Mail transfer is on, but EmailPort is not set.
		File dir = folder("<Control><Run>Autonomous</Run><transferData>true</transferData>"
				+ "<UseEmailAddress>true</UseEmailAddress><EmailAddress>collector@localhost</EmailAddress>"
				+ "<EmailFrom>mrx@localhost</EmailFrom><EmailHost>localhost</EmailHost></Control>"
				+ "<Autonomous><MrxScanFile>MrxScan.txt</MrxScanFile><OutputFormat>Single</OutputFormat></Autonomous>");
		Files.copy(Path.of("MrxScan.txt"), dir.toPath().resolve("MrxScan.txt"));
		// The shutdown stub writes its command line into this file.
		File calls = new File(dir, "shutdown.calls");
		try (StandIn receiver = new StandIn(0, StandIn.SCENARIO);
				StandIn board = new StandIn("stubs/powerboard/start.sh", 4, "--shutdown-after", "40");
				Program main = new Program(dir, Map.of("PATH", Program.stubsOnPath(), "SHUTDOWN_RECORD", calls.getAbsolutePath()),
						"sg.com.pellevio.MrxMain.Main", "MRX.ini")) {
			assertEquals(0, main.exitCode(120));
		}
		// The exact command line shows one shutdown with -h now.
		assertEquals("shutdown -h now\n", Files.readString(calls.toPath()), "the run ends as the board asks");
		assertEquals(1, files(dir, ".zip").size(), "kept to be sent by a later run");
	}

	@Test
	void monitorMailsTheZippedLogAndMarksItSent() throws Exception {
		// 3465 is the GreenMail test SMTPS port started below.
		File dir = folder("<Control><Run>Autonomous</Run><TimedRun>40</TimedRun><transferData>true</transferData>"
				+ "<UseEmailAddress>true</UseEmailAddress><EmailAddress>collector@localhost</EmailAddress>"
				+ "<EmailFrom>mrx@localhost</EmailFrom><EmailHost>localhost</EmailHost><EmailPort>3465</EmailPort>"
				+ "<EmailUser>collector</EmailUser><EmailPassword>secret</EmailPassword></Control>"
				+ "<Autonomous><MrxScanFile>MrxScan.txt</MrxScanFile><OutputFormat>Single</OutputFormat></Autonomous>");
		Files.copy(Path.of("MrxScan.txt"), dir.toPath().resolve("MrxScan.txt"));
		String keys = new File(dir, "mail.p12").getAbsolutePath();
		// A throwaway RSA key for localhost, valid 2 days: the same store is the mail server's TLS
		// keystore and the scan's truststore.
		assertEquals(0, new ProcessBuilder("keytool", "-genkeypair", "-alias", "mail", "-keyalg", "RSA", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", keys, "-storepass", "changeit")
				.inheritIO().start().waitFor());
		// GreenMail runs with test SMTPS and POP3 ports and the one user collector, whose password
		// matches MRX.ini.
		try (Program mail = new Program(dir, "-jar", "-Dgreenmail.setup.test.smtps", "-Dgreenmail.setup.test.pop3",
				"-Dgreenmail.users=collector:secret@localhost", "-Dgreenmail.tls.keystore.file=" + keys,
				"-Dgreenmail.tls.keystore.password=changeit", new File("target/greenmail/greenmail-standalone.jar").getAbsolutePath());
				StandIn receiver = new StandIn(0, StandIn.SCENARIO);
				Program main = new Program(dir, "sg.com.pellevio.MrxMain.Main", "-Djavax.net.ssl.trustStore=" + keys,
						"-Djavax.net.ssl.trustStorePassword=changeit", "MRX.ini")) {
			assertEquals(0, main.exitCode(150));
			// After sending, the zip is renamed .sent and the .vds is gone.
			assertEquals(1, files(dir, ".sent").size());
			assertTrue(files(dir, ".vds").isEmpty());

			Properties pop3 = new Properties();
			// 3110 is GreenMail's test POP3 port.
			pop3.setProperty("mail.pop3.port", "3110");
			Store store = Session.getInstance(pop3).getStore("pop3");
			store.connect("localhost", "collector", "secret");
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			Message[] messages = inbox.getMessages();
			assertEquals(1, messages.length);
			Multipart parts = (Multipart) messages[0].getContent();
			// Part 1 is the attachment, named like the .sent file but ending in .zip.
			assertEquals(files(dir, ".sent").get(0).getName().replace(".sent", ".zip"), parts.getBodyPart(1).getFileName());
			try (ZipInputStream zip = new ZipInputStream(parts.getBodyPart(1).getInputStream())) {
				// The zip's first entry is the .vds log, with the receiver serial header.
				assertTrue(zip.getNextEntry().getName().endsWith(".vds"));
				assertTrue(new String(zip.readAllBytes()).contains("#SN, MRX21001"));
			}
			store.close();
		}
	}
}
