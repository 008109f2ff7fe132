/*
 * End-to-end tests of the band scan: each prepares a folder, starts a receiver StandIn on a
 * scenario and runs the scan as a separate Program, then checks the files left in output. The
 * headless and monitor tests differ in the main class that starts the scan and the configuration
 * it reads. The review test drives the Swing window inside this JVM through its buttons and text
 * fields instead. The find, all and button helpers walk component trees depth-first so tests can
 * reach controls by type or label.
 */
package sg.com.pellevio.BandScan;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.Test;

import sg.com.pellevio.Program;
import sg.com.pellevio.StandIn;

/** The band scan (discovery) as its users start it, against the receiver stand-in. */
class BandScanTest {

	/** A receiver hearing one carrier of each technology inside Band1 (870-960 MHz), sweeping fast. */
	static final String BAND1 = "serial MRX21001\noption LTE\nposition 1.3521 103.8198 15\nsweep 0.02\n"
			+ "carrier CDMA 881.52 1.25 -70 84\ncarrier EVDO 885.27 1.25 -72 120\ncarrier LTE 890.0 5 -65 301 2\n"
			+ "carrier GSM 935.2 0.2 -55 23\ncarrier UMTS 947.6 5 -60 112\n";

	/**
	 * Files.writeString returns the written path, which is handed to StandIn as the scenario to
	 * load.
	 */
	static String scenario(File dir) throws Exception {
		return Files.writeString(new File(dir, "band1.txt").toPath(), BAND1).toString();
	}

	@Test
	void headlessScanFindsEachCarrierOfTheBandAndWritesItsFiles() throws Exception {
		// Each run gets its own folder under target, seeded with the Mrx.ini from the bandscan
		// folder.
		File dir = Files.createTempDirectory(new File("target").toPath(), "bandscan").toFile();
		Files.copy(Path.of("bandscan/Mrx.ini"), dir.toPath().resolve("Mrx.ini"));
		try (StandIn receiver = new StandIn(0, scenario(dir));
				Program scan = new Program(dir, "sg.com.pellevio.BandScan.MainForm")) {
			assertEquals(0, scan.exitCode(300));
		}
		File output = new File(dir, "output");
		// One config line per carrier, frequency in Hz (947.6 MHz gives 947600000); the file name
		// carries the scenario position to two decimals, 1.3521 to 1.35 and 103.8198 to 103.82.
		// Sets make line order irrelevant.
		assertEquals(Set.of("umts-, 947600000", "Lte-5.0-FDD-NORMAL-2-, 890000000", "Cdma-, 881520000", "Evdo-, 885270000",
				"gsm-, 935200000"), Set.copyOf(Files.readAllLines(new File(output, "Mrx_1.35_103.82.config").toPath())));
		assertEquals(4, Files.readAllLines(new File(dir, "known_carriers.log").toPath()).size());	// GSM is not kept
		String techs = Files.readString(new File(output, "Band1_techlist.txt").toPath());
		// Commas on both sides keep one frequency from matching inside another; the LTE entry
		// carries its 5 MHz width as LTE5.
		for (String tech : new String[] {",CDMA,881.52,", ",EVDO,885.27,", ",LTE5,890.0,", ",GSM,935.2,", ",UMTS,947.6,"}) {
			assertTrue(techs.contains(tech), tech + " in\n" + techs);
		}
		// Start frequency, bin count, span: Band1's 870 to 960 MHz is 8.7E8 start, 512 bins, 9.0E7
		// span.
		assertTrue(Files.readString(new File(output, "Band1_spectrum.txt").toPath()).startsWith("8.7E8,512,9.0E7,"));
		// One value per bin, 512 in all.
		assertEquals(512, Files.readString(new File(output, "Band1_bandpoints.txt").toPath()).split(",").length);
		// Centre 915.0 = (870 + 960) / 2, then the 90.0 MHz span.
		assertTrue(Files.readString(new File(output, "Band1_properties.txt").toPath()).startsWith("915.0,90.0,15.0,"));
	}

	/** Under the monitor, over a band of this folder's own where nothing is on the air. */
	@Test
	void monitorDiscoveryOfAQuietBandWritesNoCarrierAndEnds() throws Exception {
		// Band1Node with AltConfigDir "." makes the scan read the Band1.csv written below from
		// this folder.
		File dir = Program.folder("discovery", "<Control><Run>Discovery</Run></Control><Discovery><BSOutputDir>output</BSOutputDir>"
				+ "<Band1Node>true</Band1Node><AltConfigDir>.</AltConfigDir></Discovery>");
		// Centre 1000 MHz and width 10 give the 9.95E8 start and 1.0E7 span checked below; every
		// scenario carrier lies under 960 MHz, so the band is quiet.
		Files.writeString(new File(dir, "Band1.csv").toPath(), "Technologies UMTS FDDLTE LTE10 CDMA EVDO GSM\n1000,10,15\n");
		try (StandIn receiver = new StandIn(0, scenario(dir));
				Program main = new Program(dir, "sg.com.pellevio.MrxMain.Main", "MRX.ini")) {
			assertEquals(0, main.exitCode(180));
		}
		// An empty config means no carrier was found.
		assertEquals("", Files.readString(new File(dir, "output/Mrx_1.35_103.82.config").toPath()));
		assertEquals("", Files.readString(new File(dir, "output/Band1_techlist.txt").toPath()));	// no edge, no technology
		assertTrue(Files.readString(new File(dir, "output/Band1_spectrum.txt").toPath()).startsWith("9.95E8,512,1.0E7,"));
	}

	@Test
	void monitorDiscoveryWithNoBandAndNoDisplayEnds() throws Exception {
		// No band node is enabled, so there is nothing to scan.
		File dir = Program.folder("discovery", "<Control><Run>Discovery</Run></Control>");
		try (Program main = new Program(dir, "sg.com.pellevio.MrxMain.Main", "-Djava.awt.headless=true", "MRX.ini")) {
			assertEquals(0, main.exitCode(60));		// no window can open, so there is no scan to wait for
		}
	}

	/** The review window with no band in Mrx.ini: Properties shows the band of AltConfigDir and keeps what OK
	 * took; Review draws a saved set of 600 bins from the folder the Directory field names. */
	@Test
	void reviewWindowDrawsASavedSetAndPropertiesKeepsItsValues() throws Exception {
		// Skipped, not failed, on a machine without a display.
		assumeFalse(GraphicsEnvironment.isHeadless(), "the review window needs a display (Xvfb in CI)");
		File dir = Files.createTempDirectory(new File("target").toPath(), "review").toFile();
		// No Band node here; NumberOfAverages 30 is the value the Properties dialog shows first.
		Files.writeString(new File(dir, "Mrx.ini").toPath(), "<MRX><Discovery><AltConfigDir>" + dir.getAbsolutePath()
				+ "</AltConfigDir><NumberOfAverages>30</NumberOfAverages></Discovery></MRX>");
		// The dialog shows these as 935.0, 12.0, 10.0: the last CSV field comes before the middle
		// one.
		Files.writeString(new File(dir, "Band1.csv").toPath(), "Technologies GSM\n935,10,12\n");
		File saved = new File(dir, "saved");
		saved.mkdir();
		// 600 bins from 900 MHz over 30 MHz, 50 kHz each; bins 200 to 299 sit at -60, the rest at
		// -100.
		StringBuilder bins = new StringBuilder("9.0E8,600,3.0E7"), points = new StringBuilder("-85.0");
		for (int i = 0; i < 600; i++) {
			bins.append(i >= 200 && i < 300 ? ", -60.0" : ", -100.0");
			points.append(i == 0 ? "" : ",-85.0");
		}
		Files.writeString(new File(saved, "Band1_spectrum.txt").toPath(), bins + "\n");
		Files.writeString(new File(saved, "Band1_bandpoints.txt").toPath(), points);
		Files.writeString(new File(saved, "Band1_properties.txt").toPath(), "915.0,30.0,15.0,-100.0,-60.0,40\n");
		Files.writeString(new File(saved, "Band1_techlist.txt").toPath(), "900.0,910.0,UNKNOWN,0.0,10.0\n,910.0,920.0,LTE10,915.0,9.0\n");

		// Keeps the scan's log inside target.
		BandScan.LogDir = "target";
		new BandScan(new File(dir, "Mrx.ini").getPath()).start();	// as the monitor starts it
		JFrame frame = null;
		// Polls up to 100 times, 100 ms apart (about 10 s), for a showing JFrame; the sleep runs
		// after each miss.
		for (int i = 0; i < 100 && frame == null; i++, Thread.sleep(100)) {
			frame = (JFrame) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JFrame && w.isShowing()).findFirst().orElse(null);
		}
		assertNotNull(frame, "no window");
		try {
			// The first opening types 20 and presses OK, so it still reads 30; the Cancel opening
			// then shows 20 kept, and RunParameters holds it too.
			assertEquals(List.of("935.0", "12.0", "10.0", "30"), properties(frame, "20"));
			assertEquals(List.of("935.0", "12.0", "10.0", "20"), properties(frame, null));
			assertEquals(20, RunParameters.getNumAverages());

			JFrame window = frame;
			// On the event thread: the Directory field, found by its "None" text, gets the saved
			// folder before Review is pressed.
			SwingUtilities.invokeAndWait(() -> {
				((JTextField) find(window, c -> c instanceof JTextField && ((JTextField) c).getText().equals("None"))).setText(saved.getPath());
				button(window, "Review").doClick();
			});
			XYSeriesCollection series = (XYSeriesCollection) ((ChartPanel) find(frame, c -> c instanceof ChartPanel)).getChart().getXYPlot().getDataset();
			// Loads may finish after the click returns, so this polls up to 5 s for all 600
			// points.
			for (int i = 0; i < 50 && series.getSeries(0).getItemCount() < 600; i++) {
				Thread.sleep(100);
			}
			assertEquals(600, series.getSeries(0).getItemCount());
			// Bin 250 is 9.0e8 + 250 × 5e4 = 912.5 MHz, inside the -60 block of bins 200 to 299.
			assertEquals(9.0e8 + 250 * 5e4, series.getSeries(0).getX(250).doubleValue(), 1);
			assertEquals(-60.0, series.getSeries(0).getY(250).doubleValue());
			assertEquals(4, series.getSeries("LTE").getItemCount());		// the LTE10 carrier of the techlist
		} finally {
			// Disposes the window even on failure so it cannot stay on screen after the test.
			frame.dispose();
		}
	}

	/** Opens Properties, reads its four fields, types the averages (if given) and presses OK, else Cancel. */
	static List<String> properties(JFrame frame, String averages) throws Exception {
		// invokeLater lets this thread go on to look for the dialog while the click runs on the
		// event thread.
		SwingUtilities.invokeLater(() -> button(frame, "Properties").doClick());
		JDialog dialog = null;
		// Up to 50 polls of 100 ms; a dialog that never shows leaves null, and the field search
		// below then fails.
		for (int i = 0; i < 50 && dialog == null; i++, Thread.sleep(100)) {
			dialog = (JDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElse(null);
		}
		List<String> values = new ArrayList<>();
		JDialog shown = dialog;
		SwingUtilities.invokeAndWait(() -> {
			// Fields come in component-tree order, and the fourth is taken as the averages field.
			List<Component> fields = all(shown, c -> c instanceof JTextField);
			fields.forEach(f -> values.add(((JTextField) f).getText()));
			if (averages != null) {
				((JTextField) fields.get(3)).setText(averages);
			}
		});
		SwingUtilities.invokeAndWait(() -> button(shown, averages != null ? "OK" : "Cancel").doClick());
		return values;
	}

	static AbstractButton button(Container in, String text) {
		// The first button with exactly this label, or null.
		return (AbstractButton) find(in, c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
	}

	static Component find(Container in, java.util.function.Predicate<Component> match) {
		List<Component> found = all(in, match);
		// The first match in depth-first order, or null.
		return found.isEmpty() ? null : found.get(0);
	}

	static List<Component> all(Container in, java.util.function.Predicate<Component> match) {
		List<Component> found = new ArrayList<>();
		// Pre-order: a component is listed before its own children, and every Swing component is a
		// Container, so all descendants are visited.
		for (Component c : in.getComponents()) {
			if (match.test(c)) {
				found.add(c);
			}
			if (c instanceof Container) {
				found.addAll(all((Container) c, match));
			}
		}
		return found;
	}
}
