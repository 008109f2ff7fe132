/*
 * Runs a radio band scan either headless, for the bands given as run parameters, or through a
 * Swing window, and keeps results both as a chart and as text files. In headless mode main drops
 * Band5–Band8 entries whose csv file is missing, then runs one MeasurementController over each
 * remaining band and calls outputData after each. In window mode the Start button runs the
 * measurement on a worker thread, graphIt copies each finished frame into the chart series on the
 * event thread, and Review reloads the per-band files through regraphIt. The controller, band
 * name, chart series and logs are static fields shared by all these paths and by the shutdown
 * hooks.
 */
package sg.com.pellevio.BandScan;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class MainForm {

	private JFrame frame;

	/**
	 * Its selected text decides which controls the top panel shows and which label btnStart gets,
	 * and that label in turn decides what btnStart does.
	 */
	protected static JComboBox<String> ioType;
	protected static JComboBox<String> bandChoice;
	protected static JTextField txtIpAddress;
	protected static JTextField _txtStatus;
	protected static JTextField _centerFreq;
	protected static JLabel _lblStatus;
	/**
	 * The nine series are added to the dataset in field order, spectrum first and GSM last, so
	 * renderer paint and stroke indexes 0 to 8 in initialize follow this order.
	 */
	private static XYSeries _series;
	private static XYSeries _seriesThreshold;
	private static XYSeries _seriesPoints;
	private static XYSeries _seriesUmts;
	private static XYSeries _seriesCDMA;
	private static XYSeries _seriesEVDO;
	private static XYSeries _seriesLTE;
	private static XYSeries _seriesLTETDD;
	private static XYSeries _seriesGsm;

	/**
	 * Shared by the event thread, the measurement thread and the shutdown hooks; a new controller
	 * is created on each Start and once per headless run.
	 */
	protected static MeasurementController _MC;
	private JTextField _txtDirectory;
	private String selection;
	private JButton btnStart;
	private XYSeriesCollection _xyDataset;
	private static JFreeChart _chart;
	private ChartPanel _chartPanel;
	private static BandPropPop _bp = new BandPropPop();
	/**
	 * Current band name; outputData uses it as the prefix of every per-band output file.
	 */
	private static String _band;
	protected static Log Ts;
	protected static Log Freq;
	protected static Log MrxLog;
	protected static Log TimingLog;
	protected static boolean NoGui = false;
	/**
	 * Replaced by the controller's list on each outputData call.
	 */
	protected static List<MeasurementController.StructCarriers> AllCarriers = new ArrayList<MeasurementController.StructCarriers>();
	protected static List<String> Bands = new ArrayList<String>();
	protected static String BandScanStatus;
	public static Status theStatus = new Status();
	public static long StartTime;
	protected static String AltConfigDir = "";
	/**
	 * Cleared by the shutdown hooks and by Stop; the headless band loop checks it before each
	 * band, so a shutdown stops further bands from starting.
	 */
	public static boolean AppRunning;
	protected static String IniFile = "";
	/**
	 * Multiplier of one million; carrier and technology frequencies are multiplied by it before
	 * they are plotted or written, e.g. 2112.4 becomes 2112400000.
	 */
	public static final int ConvertToHz = 1000000;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// bands given in the run parameters are scanned without GUI;
		// Band5 to Band8 need their csv file to be present
		// otherwise the GUI is started

		Ts = new Log("TechSearch");
		// All four logs are created first because every later step, including band filtering, may
		// write to Ts.
		Freq = new Log("Freqs");
		MrxLog = new Log("MrxLog");
		TimingLog = new Log("TimingLog");
		Ts.TechLog(" Starting Band Scan");

		AppRunning = true;
		// fill in the run parameters
		RunParameters.fillParameters();
		// An empty AltConfigDir means the band csv files are looked up in the working directory.
		AltConfigDir = RunParameters.GetaltConfigDir();
		RunParameters.fillParameters();
		theStatus.StatusSetText(" Starting Band Scan");
		StartTime = System.currentTimeMillis();
		// A non-empty band list selects headless mode, which returns before any window is built;
		// otherwise control falls through to the GUI launch below.
		if (RunParameters.Bands().size() != 0) {
			NoGui = true;
			Bands = RunParameters.Bands();
			// On JVM exit this clears AppRunning so the band loop starts no further band, and
			// stops the running measurement.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					AppRunning = false;
					_MC.StopMeasurement();
				}
			});
			File tmpFile = null;
			// Missing bands are removed from this copy rather than from Bands, because removing
			// from the list being iterated would make the for-each loop throw
			// ConcurrentModificationException.
			List<String> tmpBands = new ArrayList<>(Bands);
			for (String b : Bands) {
				if (b != null) {
					switch (b.toUpperCase()) {
					// Only these four names need a csv; any other band passes unchecked. The match
					// ignores case but the file name keeps the given case, e.g. band6 with
					// AltConfigDir cfg checks cfg/band6.csv.
					case "BAND5":
						if (AltConfigDir.equals(""))
							tmpFile = new File(b + ".csv");
						else
							tmpFile = new File(AltConfigDir + File.separator + b + ".csv");
						if (!tmpFile.exists()) {
							theStatus.StatusSetText(tmpFile.toString() + " does not exist");
							Ts.TechLog(tmpFile.toString() + " does not exist");
							// want to remove from Bands
							tmpBands.remove(b);
						}
						break;
					case "BAND6":
						if (AltConfigDir.equals(""))
							tmpFile = new File(b + ".csv");
						else
							tmpFile = new File(AltConfigDir + File.separator + b + ".csv");
						if (!tmpFile.exists()) {
							theStatus.StatusSetText(tmpFile.toString() + " does not exist");
							Ts.TechLog(tmpFile.toString() + " does not exist");
							// want to remove from Bands
							tmpBands.remove(b);
						}
						break;
					case "BAND7":
						if (AltConfigDir.equals(""))
							tmpFile = new File(b + ".csv");
						else
							tmpFile = new File(AltConfigDir + File.separator + b + ".csv");
						if (!tmpFile.exists()) {
							theStatus.StatusSetText(tmpFile.toString() + " does not exist");
							Ts.TechLog(tmpFile.toString() + " does not exist");
							// want to remove from Bands
							tmpBands.remove(b);
						}
						break;
					case "BAND8":
						if (AltConfigDir.equals(""))
							tmpFile = new File(b + ".csv");
						else
							tmpFile = new File(AltConfigDir + File.separator + b + ".csv");
						if (!tmpFile.exists()) {
							theStatus.StatusSetText(tmpFile.toString() + " does not exist");
							Ts.TechLog(tmpFile.toString() + " does not exist");
							// want to remove from Bands
							tmpBands.remove(b);
						}
						break;
					}
				}
			}
			Bands = tmpBands;
			// Null entries are skipped in the count, so a list of only nulls or only missing-csv
			// bands gives zero and ends the run here without creating a controller.
			int numBands = 0;
			for (String b : Bands)
				if (b != null)
					numBands++;
			if (numBands <= 0) {
				BandScan.BandScanRunning = false;
				return;
			}

			// One controller serves every band; InitializeCarriers is called before each band so
			// one band's carriers do not carry into the next.
			_MC = new MeasurementController();
			for (String b : Bands) {
				if (b != null && AppRunning) {
					_MC.InitializeCarriers();
					Ts.TechLog("Running with " + b);
					theStatus.StatusSetText("Running with " + b);
					System.out.println("Running with " + b);
					_band = b;
					_MC.BandChoice = _band;
					// A band is measured and written only when the controller's receiver reports
					// it opened; otherwise the loop moves on after logging the band name.
					if (_MC._receiver.opened == true) {
					_MC.StartMeasurement();
					// Writes this band's files right after its measurement, while _band still
					// names it.
					outputData();
					}
				}
			}
			
			// After the last band both running flags are cleared and the controller stopped before
			// main returns.
			AppRunning = false;
			BandScan.BandScanRunning = false;
			_MC.StopMeasurement();
			return;
		}
		
		// The window is built and shown on the event dispatch thread, as Swing requires.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					MainForm window = new MainForm();
					window.frame.setVisible(true);
				} catch (Exception e) {
					// no window could open (no display), so there is no scan to wait for
					BandScan.BandScanRunning = false;
					e.printStackTrace();
				}
			}
		});
	}
	

	/**
	 * Create the application.
	 */
	public MainForm() {
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {

		// In Review mode this window may never have created a controller, so the stop call is made
		// only when the button shows Start or Stop.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				AppRunning = false;
				if (!btnStart.getText().equals("Review")) {
					_MC.StopMeasurement();
				}
			}
		});

		frame = new JFrame();
		frame.setBounds(100, 100, 816, 570);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().setLayout(new MigLayout());

		// Each series is built with autoSort and duplicate x values both off: points keep
		// insertion order, which the index-based updates in graphIt and regraphIt rely on, and
		// adding an x value already present throws SeriesException.
		_series = new XYSeries("Spectrum", false, false);
		_seriesThreshold = new XYSeries("Threshold", false, false);
		_seriesPoints = new XYSeries("Points", false, false);
		_seriesUmts = new XYSeries("UMTS", false, false);
		_seriesCDMA = new XYSeries("CDMA", false, false);
		_seriesEVDO = new XYSeries("EVDO", false, false);
		_seriesLTE = new XYSeries("LTE", false, false);
		_seriesLTETDD = new XYSeries("LTETDD", false, false);
		_seriesGsm = new XYSeries("GSM", false, false);

		_xyDataset = new XYSeriesCollection(_series);
		_xyDataset.addSeries(_seriesThreshold);
		_xyDataset.addSeries(_seriesPoints);
		_xyDataset.addSeries(_seriesUmts);
		_xyDataset.addSeries(_seriesCDMA);
		_xyDataset.addSeries(_seriesEVDO);
		_xyDataset.addSeries(_seriesLTE);
		_xyDataset.addSeries(_seriesLTETDD);
		_xyDataset.addSeries(_seriesGsm);

		_chart = ChartFactory.createXYLineChart(" ", "Frequency", "Power dBm", _xyDataset);
		XYPlot plot = (XYPlot) _chart.getPlot();
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
		plot.setRenderer(renderer);
		// Custom colours for the CDMA, EVDO and GSM curves.
		Color Brown = new Color(161, 120, 41);
		Color Orange = new Color(200, 71, 33);
		Color Purple = new Color(180, 0, 102);
		// Index 0 spectrum, 1 threshold, 2 edge points, 3 to 8 the technology curves.
		renderer.setSeriesPaint(0, Color.BLACK);
		renderer.setSeriesPaint(1, Color.GREEN);
		renderer.setSeriesPaint(2, Color.RED);
		renderer.setSeriesPaint(3, Color.BLUE);
		renderer.setSeriesPaint(4, Orange);
		renderer.setSeriesPaint(5, Brown.darker());
		renderer.setSeriesPaint(6, Color.CYAN);
		renderer.setSeriesPaint(7, Color.PINK.darker());
		renderer.setSeriesPaint(8, Purple);
		// Lines only, no point markers; the threshold and GSM lines are drawn 3 wide and the other
		// technology curves 4 wide, over the default-width spectrum.
		renderer.setBaseShapesVisible(false);
		renderer.setSeriesStroke(1, new BasicStroke(3.0f));
		renderer.setSeriesStroke(3, new BasicStroke(4.0f));
		renderer.setSeriesStroke(4, new BasicStroke(4.0f));
		renderer.setSeriesStroke(5, new BasicStroke(4.0f));
		renderer.setSeriesStroke(6, new BasicStroke(4.0f));
		renderer.setSeriesStroke(7, new BasicStroke(4.0f));
		renderer.setSeriesStroke(8, new BasicStroke(3.0f));

		final JPanel p = new JPanel();
		p.setLayout(new MigLayout());
		JLabel lblIoType = new JLabel("IO Type  ");
		p.add(lblIoType);
		ioType = new JComboBox<>();
		// Review is the only entry, and index 0 is selected before the listener is attached, so no
		// event fires here.
		ioType.setModel(new DefaultComboBoxModel<>(new String[] { "Review" }));
		ioType.setSelectedIndex(0);
		p.add(ioType);
		bandChoice = new JComboBox<>();
		// These names are also the file prefixes regraphIt reads, e.g. Band3_spectrum.txt.
		bandChoice.setModel(new DefaultComboBoxModel<>(
				new String[] { "Band1", "Band2", "Band3", "Band4", "Band5", "Band6", "Band7", "Band8" }));
		bandChoice.setSelectedIndex(0);
		p.add(bandChoice);
		final JLabel lblIpAddress = new JLabel("IP Address: ");
		txtIpAddress = new JTextField("None");
		txtIpAddress.setColumns(12);
		_lblStatus = new JLabel("Status: ");
		_txtStatus = new JTextField("");
		_txtStatus.setColumns(25);

		// Lets the user pick the directory that regraphIt prefixes to the band name.
		final JButton btnLoad = new JButton("Directory");
		btnLoad.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (ae.getSource() == btnLoad) {
					readBand();
				}
			}
		});
		final JButton bandProp = new JButton("Properties");
		bandProp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				BandPropPop.Show();
			}
		});
		p.add(bandProp);
		_txtDirectory = new JTextField("None");
		_txtDirectory.setColumns(20);

		SwingUtilities.updateComponentTreeUI(frame);

		// Each mode rebuilds panel p from scratch with its own controls, sets the btnStart label
		// that selects the button's action, and clears all nine series so no plot from the
		// previous mode stays shown.
		ioType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				selection = (String) ioType.getSelectedItem();
				if (selection.equals("Internal")) {
					p.removeAll();
					p.add(lblIoType);
					p.add(ioType);
					p.add(bandChoice);
					p.add(bandProp);
					btnStart.setText("Start");
					_series.clear();
					_seriesThreshold.clear();
					_seriesPoints.clear();
					_seriesUmts.clear();
					_seriesCDMA.clear();
					_seriesEVDO.clear();
					_seriesLTE.clear();
					_seriesLTETDD.clear();
					_seriesGsm.clear();
					SwingUtilities.updateComponentTreeUI(frame);
				}
				if (selection.equals("External")) {
					p.removeAll();
					p.add(lblIoType);
					p.add(ioType);
					p.add(bandChoice);
					p.add(lblIpAddress);
					p.add(txtIpAddress);
					p.add(bandProp);
					btnStart.setText("Start");
					_series.clear();
					_seriesThreshold.clear();
					_seriesPoints.clear();
					_seriesUmts.clear();
					_seriesCDMA.clear();
					_seriesEVDO.clear();
					_seriesLTE.clear();
					_seriesLTETDD.clear();
					_seriesGsm.clear();
					SwingUtilities.updateComponentTreeUI(frame);
				}
				if (selection.equals("Review")) {
					p.removeAll();
					p.add(lblIoType);
					p.add(ioType);
					p.add(bandChoice);
					p.add(btnLoad);
					p.add(_txtDirectory);
					p.add(bandProp);
					btnStart.setText("Review");
					_series.clear();
					_seriesThreshold.clear();
					_seriesPoints.clear();
					_seriesUmts.clear();
					_seriesCDMA.clear();
					_seriesEVDO.clear();
					_seriesLTE.clear();
					_seriesLTETDD.clear();
					_seriesGsm.clear();
					SwingUtilities.updateComponentTreeUI(frame);
				}
			}
		});
		frame.getContentPane().add(p);

		// The label acts as a three-state mode: Start begins a measurement and becomes Stop, Stop
		// ends it and becomes Start, and Review replots saved files.
		btnStart = new JButton("Review");
		btnStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (btnStart.getText().equals("Start")) {
					btnStart.setText("Stop");
					// IO type and IP address are stored in RunParameters before the new controller
					// is created.
					RunParameters.setIoType((String) ioType.getSelectedItem());
					RunParameters.setipAddress(txtIpAddress.getText());
					_MC = new MeasurementController();
					_band = (String) bandChoice.getSelectedItem();
					_MC.BandChoice = _band;
					// The measurement runs on its own thread so the event thread stays free to
					// process graphIt updates and a later Stop click.
					Thread measThread = new Thread(new measurementThread());
					measThread.start();
					_series.clear();
					_seriesThreshold.clear();
					_seriesPoints.clear();
					_seriesUmts.clear();
					_seriesCDMA.clear();
					_seriesEVDO.clear();
					_seriesLTE.clear();
					_seriesLTETDD.clear();
					_seriesGsm.clear();

				} else if (btnStart.getText().equals("Stop")) {
					// Clearing AppRunning before StopMeasurement also applies to the headless band
					// loop and shutdown hooks that read the same flag.
					btnStart.setText("Start");
					AppRunning = false;
					_MC.StopMeasurement();
				} else if (btnStart.getText().equals("Review")) {
					// The technology series are cleared here because regraphIt's updateCurves
					// calls only append to them.
					_series.clear();
					_seriesThreshold.clear();
					_seriesPoints.clear();
					_seriesUmts.clear();
					_seriesCDMA.clear();
					_seriesEVDO.clear();
					_seriesLTE.clear();
					_seriesLTETDD.clear();
					_seriesGsm.clear();
					regraphIt();
				}
			}
		});

		// The control panel and button share the first row, the status panel takes the second, and
		// the chart spans both columns and grows with the window.
		frame.getContentPane().add(btnStart, "align right, wrap");
		JPanel p2 = new JPanel();
		p2.add(_lblStatus);
		p2.add(_txtStatus);
		frame.getContentPane().add(p2, "align left, wrap");
		_chartPanel = new ChartPanel(_chart);
		frame.getContentPane().add(_chartPanel, "span 2, push, grow");

		frame.setTitle("Spectrum Display");
		// Runs last so that, if the combo fires its listener, btnStart already exists and the
		// panel is built for Review mode.
		ioType.setSelectedItem("Review");
	}

	private void readBand() {
		// Directory-only chooser starting in the working directory; cancelling leaves the previous
		// directory text in place.
		JFileChooser c = new JFileChooser();
		c.setCurrentDirectory(new File("."));
		c.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int rVal = c.showOpenDialog(c);
		if (rVal == JFileChooser.APPROVE_OPTION) {
			String dir = c.getSelectedFile().toString();
			_txtDirectory.setText(dir);
		}
	}

	/**
	 * The runnable reads _MC's fields when it runs on the event thread, not when graphIt is
	 * called. Existing points are updated by index and new ones appended, so with a fixed bin
	 * count N the x values set by the first frame are kept: N=4, Freq 100, Inc 5 gives x 100, 105,
	 * 110, 115, and later frames change only y.
	 */
	protected static void graphIt() {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// Only _series is muted, so its per-point changes do not each trigger a chart
				// redraw; turning notify back on at the end fires one update.
				_series.setNotify(false);
				double f = _MC._collectSpectrum.Freq;
				for (int j = 0; j < _MC._collectSpectrum.SpectrumFrame.N; j++) {
					if (j < _series.getItemCount()) {
						_series.updateByIndex(j, _MC._collectSpectrum.SpectrumFrame.SpectrumArray[j]);
						// The threshold is a flat line at Noisefloor + MinSpectrum across every
						// bin.
						_seriesThreshold.updateByIndex(j, _MC.Noisefloor + _MC.MinSpectrum);
						_seriesPoints.updateByIndex(j, _MC.Edges.get(j));
					} else {
						_series.add(f, _MC._collectSpectrum.SpectrumFrame.SpectrumArray[j]);
						_seriesThreshold.add(f, _MC.Noisefloor + _MC.MinSpectrum);
						_seriesPoints.add(f, _MC.Edges.get(j));
					}
					f += _MC._collectSpectrum.Inc;
				}

				// The technology curves are drawn anew from TechList for each frame.
				_seriesUmts.clear();
				_seriesCDMA.clear();
				_seriesEVDO.clear();
				_seriesLTE.clear();
				_seriesLTETDD.clear();
				_seriesGsm.clear();
				// All six LTE FDD widths append to the one LTE series, and the six TDD widths
				// below to the LTETDD series.
				updateCurves(ScanForTechnologies.TechList, _seriesUmts, TechDef.TechTypes.UMTS,
						_MC._collectSpectrum.Inc, _MC.Noisefloor + _MC.MinSpectrum);
				updateCurves(ScanForTechnologies.TechList, _seriesCDMA, TechDef.TechTypes.CDMA,
						_MC._collectSpectrum.Inc, _MC.Noisefloor + _MC.MinSpectrum);
				updateCurves(ScanForTechnologies.TechList, _seriesEVDO, TechDef.TechTypes.EVDO,
						_MC._collectSpectrum.Inc, _MC.Noisefloor + _MC.MinSpectrum);
				updateCurves(ScanForTechnologies.TechList, _seriesLTE, TechDef.TechTypes.LTE1_4,
						_MC._collectSpectrum.Inc, _MC.Noisefloor + _MC.MinSpectrum);
				updateCurves(ScanForTechnologies.TechList, _seriesLTE, TechDef.TechTypes.LTE3,
						_MC._collectSpectrum.Inc, _MC.Noisefloor + _MC.MinSpectrum);
				updateCurves(ScanForTechnologies.TechList, _seriesLTE, TechDef.TechTypes.LTE5,
						_MC._collectSpectrum.Inc, _MC.Noisefloor + _MC.MinSpectrum);
				updateCurves(ScanForTechnologies.TechList, _seriesLTE, TechDef.TechTypes.LTE10,
						_MC._collectSpectrum.Inc, _MC.Noisefloor + _MC.MinSpectrum);
				updateCurves(ScanForTechnologies.TechList, _seriesLTE, TechDef.TechTypes.LTE15,
						_MC._collectSpectrum.Inc, _MC.Noisefloor + _MC.MinSpectrum);
				updateCurves(ScanForTechnologies.TechList, _seriesLTE, TechDef.TechTypes.LTE20,
						_MC._collectSpectrum.Inc, _MC.Noisefloor + _MC.MinSpectrum);

				updateCurves(ScanForTechnologies.TechList, _seriesLTETDD, TechDef.TechTypes.LTE1_4TDD,
						_MC._collectSpectrum.Inc, _MC.Noisefloor + _MC.MinSpectrum);
				updateCurves(ScanForTechnologies.TechList, _seriesLTETDD, TechDef.TechTypes.LTE3TDD,
						_MC._collectSpectrum.Inc, _MC.Noisefloor + _MC.MinSpectrum);
				updateCurves(ScanForTechnologies.TechList, _seriesLTETDD, TechDef.TechTypes.LTE5TDD,
						_MC._collectSpectrum.Inc, _MC.Noisefloor + _MC.MinSpectrum);
				updateCurves(ScanForTechnologies.TechList, _seriesLTETDD, TechDef.TechTypes.LTE10TDD,
						_MC._collectSpectrum.Inc, _MC.Noisefloor + _MC.MinSpectrum);
				updateCurves(ScanForTechnologies.TechList, _seriesLTETDD, TechDef.TechTypes.LTE15TDD,
						_MC._collectSpectrum.Inc, _MC.Noisefloor + _MC.MinSpectrum);
				updateCurves(ScanForTechnologies.TechList, _seriesLTETDD, TechDef.TechTypes.LTE20TDD,
						_MC._collectSpectrum.Inc, _MC.Noisefloor + _MC.MinSpectrum);

				updateCurves(ScanForTechnologies.TechList, _seriesGsm, TechDef.TechTypes.GSM, _MC._collectSpectrum.Inc,
						_MC.Noisefloor + _MC.MinSpectrum);

				// The power axis is padded 5 dB beyond the frame's range, e.g. MinSpectrum -110
				// and MaxSpectrum -40 give -115 to -35.
				_chart.getXYPlot().getRangeAxis().setUpperBound(_MC.MaxSpectrum + 5.0f);
				_chart.getXYPlot().getRangeAxis().setLowerBound(_MC.MinSpectrum - 5.0f);
				_series.setNotify(true);
			}
		});
		// Called on the caller's thread right after posting the redraw, without waiting for it, so
		// the band files are rewritten for every frame graphed.
		outputData();
	}

	/**
	 * Review-mode state, filled by regraphIt from the saved files and read by its event-thread
	 * runnable.
	 */
	double _start = 0, _n = 0, _span = 0;
	float[] _spectrumArray = new float[0];
	float[] _points = new float[0];
	double _threshold;
	double _minSpectrum = 0, _maxSpectrum = 0;
	List<TechDef> _techs = new ArrayList<>();

	/**
	 * Reads up to four files for the selected band; a missing file is only logged, and apart from
	 * _techs, which starts empty, its fields keep values from the previous review. With directory
	 * /data and Band3 the first file is /data/Band3_spectrum.txt; with directory None it is
	 * Band3_spectrum.txt in the working directory.
	 */
	private void regraphIt() {
		_techs = new ArrayList<>();
		List<Double> valuesList = new ArrayList<>();
		List<String> stringsList;
		String bandName = (String) bandChoice.getSelectedItem();
		String dir = _txtDirectory.getText();

		// None is the field's initial text, and a bare separator is treated as no directory.
		if (dir != null && !dir.equals("None") && !dir.equals(File.separator))
			bandName = dir + File.separator + bandName;

		ReadInCSV bandCSV = new ReadInCSV();
		// These are the files outputData writes. <band>_spectrum.txt holds start, bin count, span,
		// then the bins; the buffers take the bin count the file gives.
		File band = new File(bandName + "_spectrum.txt");
		if (band.exists()) {
			// The status field shows the spectrum file's last-modified time under the label
			// Created.
			String dt = fileDate(band).toString();
			_txtStatus.setText(dt);
			_lblStatus.setText("Created");
			valuesList = bandCSV.ReadValues(bandName + "_spectrum.txt");
			_start = valuesList.get(0);
			_n = valuesList.get(1);
			// Both buffers are sized from the file's bin count; _points is sized only here, so
			// without a spectrum file the band points keep the previous length.
			_spectrumArray = new float[(int) _n];
			_points = new float[(int) _n];
			_span = valuesList.get(2);
			int offset = 3;
			for (int i = 0; i < (int) _n; i++)
				_spectrumArray[i] = (float) valuesList.get(i + offset).doubleValue();
		} else {
			Ts.TechLog("Band file " + bandName + " does not exist");
		}
		band = new File(bandName + "_properties.txt");
		if (band.exists()) {
			valuesList = bandCSV.ReadValues(bandName + "_properties.txt");
			double cf = valuesList.get(0);
			double span = valuesList.get(1);
			double noiseFloor = valuesList.get(2);
			_minSpectrum = valuesList.get(3);
			_maxSpectrum = valuesList.get(4);
			// Same threshold formula graphIt uses with the controller's values.
			_threshold = noiseFloor + _minSpectrum;
			int numAverages = valuesList.get(5).intValue();

			// Loaded values are pushed into BandPropPop's static fields so the Properties dialog
			// shows them.
			BandPropPop.Changed = true;
			BandPropPop.CenterFreq = cf;
			BandPropPop.NumAvg = numAverages;
			BandPropPop.NoiseFloor = noiseFloor;
			BandPropPop.Span = span;
			_chart.getXYPlot().getRangeAxis().setUpperBound(_maxSpectrum + 5.0);
			_chart.getXYPlot().getRangeAxis().setLowerBound(_minSpectrum - 5.0);
			_chartPanel.setToolTipText("Center Frequency ");
		} else {
			Ts.TechLog("Band file " + bandName + " does not exist");
		}
		band = new File(bandName + "_bandpoints.txt");
		if (band.exists()) {
			valuesList = bandCSV.ReadValues(bandName + "_bandpoints.txt");
			// Copies only as many values as both the buffer and the file hold, so a longer or
			// shorter points file cannot overrun _points.
			for (int i = 0; i < Math.min(_points.length, valuesList.size()); i++)
				_points[i] = (float) valuesList.get(i).doubleValue();
		} else {
			Ts.TechLog("Band file " + bandName + " does not exist");
		}
		band = new File(bandName + "_techlist.txt");
		if (band.exists()) {
			double lastEnd = 0.0;
			stringsList = ReadInCSV.ReadStrings(bandName + "_techlist.txt");
			// Each record is five fields: start, end, technology name, center frequency and
			// bandwidth, e.g. 1850.0, 1855.0, LTE5, 1852.5, 5.0. The index advances inside the
			// body; valueOf throws IllegalArgumentException on a name that is not a TechTypes
			// constant.
			for (int i = 0; i < stringsList.size() - 1;) {
				TechDef tmp = new TechDef();
				tmp.Start = Double.parseDouble(stringsList.get(i++));
				tmp.End = Double.parseDouble(stringsList.get(i++));
				// shift the start so two adjacent techs do not share an edge
				if (tmp.Start == lastEnd) tmp.Start += 0.001;
				tmp.TechType = TechDef.TechTypes.valueOf(stringsList.get(i++));
				tmp.CenterFrequency = Double.parseDouble(stringsList.get(i++));
				tmp.BandWidth = Double.parseDouble(stringsList.get(i++));
				lastEnd = tmp.End;
				_techs.add(tmp);
			}
		} else {
			Ts.TechLog("Band file " + bandName + " does not exist");
		}
		SwingUtilities.invokeLater(new Runnable() {
			// Computed when the runnable is created, after the files are read; this is double
			// division, so an _n of zero raises no exception and the bin loop below runs no times.
			double inc = _span / _n;

			@Override
			public void run() {
				_series.setNotify(false);
				double f = _start;
				// Points are reused by index as in graphIt, so a review with the same bin count
				// keeps the x values of the first plot.
				for (int i = 0; i < _n; i++) {
					if (i < _series.getItemCount()) {
						_series.updateByIndex(i, _spectrumArray[i]);
						_seriesThreshold.updateByIndex(i, _threshold);
						_seriesPoints.updateByIndex(i, _points[i]);
					} else {
						_series.add(f, _spectrumArray[i]);
						_seriesThreshold.add(f, _threshold);
						_seriesPoints.add(f, _points[i]);
					}
					f += inc;
				}
				updateCurves(_techs, _seriesUmts, TechDef.TechTypes.UMTS, inc, _threshold);
				updateCurves(_techs, _seriesCDMA, TechDef.TechTypes.CDMA, inc, _threshold);
				updateCurves(_techs, _seriesEVDO, TechDef.TechTypes.EVDO, inc, _threshold);
				updateCurves(_techs, _seriesLTE, TechDef.TechTypes.LTE1_4, inc, _threshold);
				updateCurves(_techs, _seriesLTE, TechDef.TechTypes.LTE3, inc, _threshold);
				updateCurves(_techs, _seriesLTE, TechDef.TechTypes.LTE5, inc, _threshold);
				updateCurves(_techs, _seriesLTE, TechDef.TechTypes.LTE10, inc, _threshold);
				updateCurves(_techs, _seriesLTE, TechDef.TechTypes.LTE15, inc, _threshold);
				updateCurves(_techs, _seriesLTE, TechDef.TechTypes.LTE20, inc, _threshold);
				updateCurves(_techs, _seriesLTETDD, TechDef.TechTypes.LTE1_4TDD, inc, _threshold);
				updateCurves(_techs, _seriesLTETDD, TechDef.TechTypes.LTE3TDD, inc, _threshold);
				updateCurves(_techs, _seriesLTETDD, TechDef.TechTypes.LTE5TDD, inc, _threshold);
				updateCurves(_techs, _seriesLTETDD, TechDef.TechTypes.LTE10TDD, inc, _threshold);
				updateCurves(_techs, _seriesLTETDD, TechDef.TechTypes.LTE15TDD, inc, _threshold);
				updateCurves(_techs, _seriesLTETDD, TechDef.TechTypes.LTE20TDD, inc, _threshold);

				updateCurves(_techs, _seriesGsm, TechDef.TechTypes.GSM, inc, _threshold);
				_series.setNotify(true);
			}
		});
	}

	/**
	 * Writes one run's results: a carrier config named after the position, the known-carriers log,
	 * an optional copy of the known-carriers file, and four band files named after _band that
	 * regraphIt reads back.
	 */
	private static void outputData() {
		AllCarriers = _MC.AllCarriers;
		String bsOutPutDir = "";
		// An empty output directory means the working directory; a missing one is created with
		// mkdir, which makes one level only.
		if (!RunParameters.GetBSOutputDir().equals("")) {
			File f = new File(RunParameters.GetBSOutputDir());
			if (f.exists() && f.isDirectory())
				bsOutPutDir = RunParameters.GetBSOutputDir() + File.separator;
			else {
				Ts.TechLog("Directory " + RunParameters.GetBSOutputDir() + " does not exist will try to create it");
				try {
					System.out.println("Create directory " + f.toString());
					f.mkdir();
					bsOutPutDir = RunParameters.GetBSOutputDir() + File.separator;
				} catch (SecurityException se) {
					IOException e = new IOException();
					try {
						throw (e);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		}

		// Create config file
		String mrxfile = bsOutPutDir + "Mrx_" + CollectSpectrum.Lat + "_" + CollectSpectrum.Lon + ".config";
		try {
			// One line per carrier with its frequency scaled to Hz and no decimals, e.g. band umts
			// at 2112.4 gives umts-, 2112400000.
			PrintWriter writer = new PrintWriter(mrxfile, "UTF-8");
			for (MeasurementController.StructCarriers c : AllCarriers) {
				writer.format("%s-, %.0f", c.band, c.frequency * ConvertToHz);
				writer.println();
			}
			writer.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// update known_carriers
		for (MeasurementController.StructCarriers c : AllCarriers) {
			// Frequencies are scaled before the contains check, so the known list holds Hz values;
			// carriers whose band is exactly gsm are never added.
			MeasurementController.StructCarriers tmp = new MeasurementController.StructCarriers();
			tmp.band = c.band;
			tmp.frequency = c.frequency * ConvertToHz;
			if (!KnownCarriers.KnownCarriers.contains(tmp) && !tmp.band.equals("gsm")) {
				KnownCarriers.KnownCarriers.add(tmp);
				Ts.TechLog("Found new cf band " + tmp.band + " cf " + tmp.frequency);
			}
		}
		try {
			// The whole known list is rewritten to known_carriers.log in the working directory
			// each time; its values are already scaled, so no multiplier is applied here.
			PrintWriter writer = new PrintWriter("known_carriers.log", "UTF-8");
			for (MeasurementController.StructCarriers c : KnownCarriers.KnownCarriers) {
			 	writer.format("%s-, %.0f", c.band, c.frequency);
				writer.println();
			}
			writer.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Only when AltConfigDir is set and already holds a known-carriers file is that copy
		// overwritten with the working-directory file, keeping its attributes; a copy failure is
		// only logged.
		File theFile = new File(AltConfigDir + File.separator + KnownCarriers.KnownCarriersFile);
		if (!AltConfigDir.equals("") && theFile.exists()) {
			File original = new File(KnownCarriers.KnownCarriersFile);
			CopyOption[] options = new CopyOption[] { StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.COPY_ATTRIBUTES };
			Path theFilePath = Paths.get(theFile.getAbsolutePath());
			Path originalPath = Paths.get(original.getAbsolutePath());

			try {
				Files.copy(originalPath, theFilePath, options);
			} catch (IOException e) {
				Ts.TechLog("Exception copying file: " + e.getMessage());
			}
		}

		// Save to file
		try {
			PrintWriter writer = new PrintWriter(bsOutPutDir + _band + "_spectrum.txt", "UTF-8");
			// The frame's text form is what regraphIt reads as start, bin count, span and then the
			// bins.
			writer.println(_MC._collectSpectrum.SpectrumFrame.toString());
			writer.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			PrintWriter writer = new PrintWriter(bsOutPutDir + _band + "_properties.txt", "UTF-8");
			writer.println(MeasurementController.SelectedBand.toString() + "," + _MC.MinSpectrum + "," + _MC.MaxSpectrum
					+ "," + (RunParameters.getNumAverages()));
			writer.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			PrintWriter writer = new PrintWriter(bsOutPutDir + _band + "_bandpoints.txt", "UTF-8");
			// Expects Edges to hold at least one value, as get(0) on an empty list throws; the
			// rest follow comma-separated with no trailing newline.
			writer.print(_MC.Edges.get(0));
			for (int i = 1; i < _MC.Edges.size(); i++)
				writer.print("," + _MC.Edges.get(i));
			writer.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			PrintWriter writer = new PrintWriter(bsOutPutDir + _band + "_techlist.txt", "UTF-8");
			for (int i = 0; i < ScanForTechnologies.TechList.size(); i++)
				writer.println((i == 0 ? "" : ",") + ScanForTechnologies.TechList.get(i).toString());
			writer.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Draws each tech of the given type as a trapezoid appended to the series, so callers clear
	 * the series first. With threshold -100, inc 10000, Start 1850.0 and End 1855.0 the points are
	 * 1850000000 at -100, 1850010000 at -80, 1855000000 at -80 and 1855010000 at -100.
	 */
	private static void updateCurves(List<TechDef> techs, XYSeries series, TechDef.TechTypes type, double inc,
			double threshold) {
		double lastEnd = 0.0;
		int gsm = 0;
		for (TechDef t : techs) {
			if (t.TechType == type) {
				// GSM plateaus are drawn 10 dB above the others.
				if (type == TechDef.TechTypes.GSM) gsm = 10;
				// shift the start so two adjacent techs do not share an edge
				if (t.Start == lastEnd) t.Start += 0.001;
				series.add(t.Start * ConvertToHz, threshold);
				series.add(t.Start * ConvertToHz + inc, threshold + 20.0 + gsm);
				series.add(t.End * ConvertToHz, threshold + 20.0 + gsm);
				series.add(t.End * ConvertToHz + inc, threshold);
				lastEnd = t.End;
			}
		}
	}

	/**
	 * Returns the file's last-modified time, or null when the millisecond value equals either long
	 * limit, which FileTime.to returns when the value overflows.
	 */
	private static Date fileDate(File file) {
		Date creationDate = null;
		Path filePath = file.toPath();
		BasicFileAttributes attributes = null;
		try {
			attributes = Files.readAttributes(filePath, BasicFileAttributes.class);

		} catch (IOException exception) {
			Ts.TechLog("Exception handled when trying to get file " + "attributes: " + exception.getMessage());
		}

		long milliseconds = attributes.lastModifiedTime().to(TimeUnit.MILLISECONDS);
		if (milliseconds > Long.MIN_VALUE && milliseconds < Long.MAX_VALUE) {
			creationDate = new Date(attributes.lastModifiedTime().to(TimeUnit.MILLISECONDS));
			System.out.println(
					"File " + filePath.toString() + " created " + creationDate.toString());
		}
		return creationDate;
	}

	/**
	 * System.exit runs the shutdown hooks registered in main and initialize before the JVM ends.
	 */
	public static void Terminate() {
		System.exit(0);
	}

	/**
	 * Inner class whose run reads the static _MC when the thread starts, so it uses the controller
	 * assigned just before measThread.start.
	 */
	public class measurementThread implements Runnable {

		public void run() {
			_MC.StartMeasurement();
		}

	}

}
