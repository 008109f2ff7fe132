/*
 * Scans candidate center frequencies for CDMA or EVDO pilot carriers with an MrxReceiver
 * measurement. StartMeasurement first narrows the candidates: it loads frequencies from CSV files,
 * cuts spectrum already held by found UMTS, CDMA/EVDO and LTE carriers out of the shared
 * ScanForEdges edges, trims the edges, and keeps only frequencies inside the selected band. It
 * then starts the receiver, waits for the first pilot frame, and calls scanCf for each candidate
 * in the order reorderList gives. setFrame is registered as a frame listener; it updates the
 * counters and tag that scanCf reads, and it signals the BoolSems that scanCf blocks on. Found
 * carriers go into the static FoundCDMACfs/FoundEVDOCfs lists and ScanForTechnologies, and the
 * listener is removed before StartMeasurement returns.
 */
package sg.com.pellevio.BandScan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import sg.com.pellevio.common.BoolSem;
import sg.com.pellevio.mrxapi.MrxReceiver.MeasurementTypes;
import sg.com.pellevio.mrxapi.MrxReceiver;
import sg.com.pellevio.mrxapi.SetFrameEvent;
import sg.com.pellevio.mrxapi.frames.CdmaPilotTopNListMultipathFrame;
import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.frames.GpsFrame;
import sg.com.pellevio.mrxapi.frames.TagFrame;
import sg.com.pellevio.mrxapi.measurements.Cdma;
import sg.com.pellevio.mrxapi.measurements.Measurement;

public class ScanForCDMA extends ScanUtilities implements CollectMeasurementData,
		SetFrameEvent {
	/**
	 * Candidate frequencies in MHz. An entry of _cdmaFreqs is scanned only if an exactly equal
	 * value is still here, and this list shrinks around each carrier found.
	 */
	public List<Double> AvailableFreqs = new ArrayList<Double>();
	private MrxReceiver _receiver;
	private Measurement _meas;
	/**
	 * Used as the bandwidth recorded for a found carrier, as the removal half-width above 894 MHz,
	 * and as the grid step above 900 in reorderList.
	 */
	protected static double CDMAPCScfoffset = 1.25;
	/**
	 * Removal half-width for found carriers at or below 894 MHz, and the grid step at or below 900
	 * in reorderList.
	 */
	protected static double CDMACLRcfoffset = 1.23;
	private int _updateCount;
	/**
	 * Scan order list; unlike AvailableFreqs it may also hold the JTACS file's values, and it is
	 * sorted, reordered and deduplicated before scanning.
	 */
	private List<Double> _cdmaFreqs;
	private double _beginBand;
	private double _endBand;
	/**
	 * Static, so carriers found by one run are excluded from the edges of the next run through
	 * redefineEdge.
	 */
	public static List<Double> FoundCDMACfs = new ArrayList<Double>();
	public static List<Double> FoundEVDOCfs = new ArrayList<Double>();
	private List<Double> _cfsAttemped = new ArrayList<Double>();
	/**
	 * Set by setFrame once more than _successCount frames have arrived for the current CF; scanCf
	 * blocks on it without a timeout.
	 */
	public BoolSem _WaitForMeas = new BoolSem();
	/**
	 * A frame counts as valid only if its first pilot SINR is above this value.
	 */
	protected float CDMASinrThreshold = -15f;
	private TechDef.TechTypes _type;
	/**
	 * Set by setFrame when the last tag equals _currentCfKhz.
	 */
	public BoolSem WaitForAck = new BoolSem();
	/**
	 * Set by any CDMA pilot frame, which is how StartMeasurement learns the measurement is
	 * running.
	 */
	public BoolSem WaitForStartMeas = new BoolSem();
	/**
	 * Counted in 500 ms waits; the test is _currentWait++ > MaxWait, so with 30 the retry happens
	 * on the 32nd timeout, about 16 s.
	 */
	public int MaxWait = 30;
	private double _currentCF;
	private int _currentCfKhz;
	private int _currentWait;
	/**
	 * Minimum fraction of valid frames for a CF to count as found; 0.6, or 0.5 when known carriers
	 * are used.
	 */
	private double _successThreshold;
	/**
	 * Number of frames to collect before scanCf decides; scanCf sets 10, and setFrame raises it to
	 * 30 on a valid frame.
	 */
	private int _successCount = 20;
	/**
	 * 0 scans for CDMA and 1 for EVDO; it picks the start tag and the type recorded for a found
	 * carrier.
	 */
	public int UseEVDO = 0;
	/**
	 * Last tag received in a TagFrame, compared against _currentCfKhz on the next pilot frame.
	 */
	private int _tag_value = 0;
	int _validUpdates;

	public ScanForCDMA() {
		GetFrequencies();
		this._WaitForMeas.clear();
	}

	public void GetFrequencies() {
		// Both lists are loaded from the same file, but the JTACS values are added only to
		// _cdmaFreqs, so they are scanned only when AvailableFreqs is replaced by known carriers
		// that contain them.
		this.AvailableFreqs = ReadInValues("CDMAFreqs.csv");
		this._ts.TechLog(" CDMA number of freqs starting at "+this.AvailableFreqs.size());
		this._cdmaFreqs = ReadInValues("CDMAFreqs.csv");

		if (RunParameters.UseJTACS()) {
			this._ts.TechLog("Adding CDMAFreqs-JTACS-Band3 ");
			List<Double> tmpFreqs = ReadInValues("CDMAFreqs-JTACS-Band3.csv");
			this._cdmaFreqs.addAll(tmpFreqs);
		}
	}

	public void StartMeasurement(MrxReceiver device) {
		List<TechDef> tmpList = new ArrayList<TechDef>();
		int PILOT_TOPN = 16;
		int TAG = 65536;
		MrxReceiver.addSetFrameListener(this);
		if (RunParameters.AssumeKnownCarriers())
			KnownCarriers.UpdateCarriers();

		this._ts.TechLog(" Current CDMA Edges");
		ScanForEdges.LogEdges("Current CDMA Edges", ScanForEdges.InitialEdges);
		// Each call takes the previous result, so the edges end up with the spectrum of every
		// listed found carrier removed, using the width given with each list.
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.InitialEdges,
				ScanForUMTS.FoundCfs, ScanForUMTS.UMTScfoffset);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges,
				FoundCDMACfs, CDMAPCScfoffset);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges,
				FoundEVDOCfs, CDMAPCScfoffset);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges,
				ScanForLTE.Found1MhzPCI, 1.4);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges,
				ScanForLTE.Found3MhzPCI, 3.0);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges,
				ScanForLTE.Found5MhzPCI, 5.0);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges,
				ScanForLTE.Found10MhzPCI, 10.0);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges,
				ScanForLTE.Found15MhzPCI, 15.0);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges,
				ScanForLTE.Found20MhzPCI, 20.0);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges,
				ScanForLTE.Found1MhzTDDPCI, 1.4);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges,
				ScanForLTE.Found3MhzTDDPCI, 3.0);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges,
				ScanForLTE.Found5MhzTDDPCI, 5.0);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges,
				ScanForLTE.Found10MhzTDDPCI, 10.0);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges,
				ScanForLTE.Found15MhzTDDPCI, 15.0);
		ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges,
				ScanForLTE.Found20MhzTDDPCI, 20.0);
		ScanForEdges.LogEdges(
				"CDMA Edges after found techs cfs Removed",
				ScanForEdges.CurrentEdges);

		if (RunParameters.RemoveSpikey()) {
			this._ts.TechLog("Using Peak Ratio value of "
					+ RunParameters.PeakRatio()
					+ " to eliminate possible GSM");
			ScanForEdges.CurrentEdges = RemoveSpikey(
					ScanForEdges.CurrentEdges);
			ScanForEdges.LogEdges("Edges after removing Spikey (GSM)",
					ScanForEdges.CurrentEdges);
		}

		// 1.25 / 3 * 100 = 41.67, rounded to 42, divided by 100 gives a trim of 0.42 MHz.
		double edgeAdjust = CDMAPCScfoffset / 3.0 * 100.0;
		edgeAdjust = Math.round(edgeAdjust);
		edgeAdjust /= 100.0;

		this._ts.TechLog("Remove frequencies near the CDMA edges");
		this._ts.TechLog(" Trim value is " + edgeAdjust);
		ScanForEdges.trimEdges(edgeAdjust);
		ScanForEdges.LogEdges("CDMA Edges after edge adjust",
				ScanForEdges.CurrentEdges);
		this._successThreshold = 0.6;
		if (KnownCarriers.KnownCDMAEVDO) {
			this._successThreshold = 0.5;
			this.AvailableFreqs = KnownCarriers.KnownCDMAEVDOFreqs;
			this._ts.TechLog("Overwrite Available freqs with known carriers CDMAEVDO freqs");
		}

		Collections.sort(this.AvailableFreqs);

		OutputFreqs("CDMAFreqs Initial CDMA Freqs", this.AvailableFreqs);

		// For example, a center of 880 and a span of 20 give a band from 870 to 890.
		this._beginBand = MeasurementController.SelectedBand.Center
				- (MeasurementController.SelectedBand.Span / 2.0);
		this._endBand = MeasurementController.SelectedBand.Center
				+ (MeasurementController.SelectedBand.Span / 2.0);

		// The in-band filter is skipped only for known carriers when thresholds are off.
		if ((KnownCarriers.KnownCDMAEVDO) && (!RunParameters.UseThreshold())) {
			this._ts.TechLog("Not using threshold for Known Carriers");
		} else {
			this.AvailableFreqs = removeFreqs(this._beginBand, this._endBand,
					this.AvailableFreqs);
		}

		Collections.sort(AvailableFreqs);

		OutputFreqs("CDMAFreqs CDMA Freqs in Band", this.AvailableFreqs);

		this._receiver = device;
		this._meas = this._receiver.addMeasurement(MeasurementTypes.CDMA);
		this._ts.TechLog("Creating CDMA/EVDO measurement");
		this._meas.setProperty(Cdma.NUM_OFFSETS, 1);
		this._meas.setProperty(Cdma.ONE_X_EVDO, this.UseEVDO);
		this._meas.setProperty(200, 111);
		this._ts.TechLog("Set tag 111");
		if (this.UseEVDO == 1) {
			this._meas.setProperty(200, 222);
			this._ts.TechLog("Set tag 222");
		}
		// The two result bits are combined: 16 | 65536 = 65552.
		this._meas.setResultMask(PILOT_TOPN | TAG);

		this._updateCount = 0;
		this._validUpdates = 0;

		int counter = 0;
		Collections.sort(this._cdmaFreqs);
		OutputFreqs("CDMAFreqsO sorted", this._cdmaFreqs);
		this._cdmaFreqs = reorderList(this._cdmaFreqs);
		OutputFreqs("CDMAFreqsO Reordered", this._cdmaFreqs);
		OutputFreqs("CDMA AvailableFreqs before scan ",this.AvailableFreqs);
		boolean cfInBand = false;
		// cfInBand becomes true if any candidate lies in the band, with both ends included.
		for (double tmpCF : this.AvailableFreqs){
			if ((tmpCF >= this._beginBand ) &&
					(tmpCF <= this._endBand))
				cfInBand = true;
		}
		
		if (!cfInBand) {
			this._ts.TechLog("No available CDMA CFs in band");
			MainForm.theStatus.StatusSetText("No available CDMA CFs in band");
		}

		if ((this.AvailableFreqs.size() > 0) && cfInBand) {
			// The LinkedHashSet drops duplicate values and keeps the sorted order.
			this.AvailableFreqs = new ArrayList<Double>(
					new LinkedHashSet<Double>(this.AvailableFreqs));
			this._ts.TechLog("Starting CDMA Measurement");
			MainForm.theStatus
					.StatusSetText("Starting CDMA with "
							+ this.AvailableFreqs.size()
							+ " available frequencies");
			this._receiver.startMeasurements();
			this.WaitForStartMeas.clear();
			this._currentWait=0;
			// Past MaxWait polls the measurement is re-added and restarted, with its tag result,
			// then this sleeps 5 s and the count starts again.
			while (!this.WaitForStartMeas.boolWait(500L)) {
				if (this._currentWait++ > this.MaxWait){
					this._receiver.deleteMeasurement(this._meas);		// the one that did not start
					this._meas = this._receiver.addMeasurement(MeasurementTypes.CDMA);
					this._receiver.startMeasurements();
			        this._meas.setProperty(Cdma.NUM_OFFSETS, 1);
			        this._meas.setProperty(Cdma.ONE_X_EVDO, this.UseEVDO);
			        this._meas.setResultMask(PILOT_TOPN | TAG);
			        this._currentWait = 0;
					this._ts.TechLog("Max wait for measurement to start. Trying again");
					try {
						Thread.sleep(5000L);
					} catch (InterruptedException e) {
						this._ts.TechLog("Exception trying to sleep");
					}
				}
				System.out.println("Waiting for CDMA to start");
			}
			// Drops duplicates while keeping the order from reorderList, so no CF is scanned
			// twice.
			this._cdmaFreqs = new ArrayList<Double>(new LinkedHashSet<Double>(this._cdmaFreqs));
			for (double cf : this._cdmaFreqs) {
				// Uses continue, so once the app stops, the remaining entries are passed over
				// without being scanned.
				if (!MainForm.AppRunning)
					continue;

				// indexOf matches only an exactly equal Double; CFs removed around a found carrier
				// give -1 and so tmpCf 0.0, which skips them.
				int idx = this.AvailableFreqs.indexOf(Double.valueOf(cf));
				double tmpCf;
				if (idx == -1)
					tmpCf = 0.0;
				else {
					tmpCf = (this.AvailableFreqs.get(idx)).doubleValue();
				}
				// Unlike the inclusive check above, this test excludes CFs lying exactly on a band
				// edge.
				if ((cf > this._beginBand) && (cf < this._endBand)
						&& (tmpCf > 0.0)) {
					this._ts.TechLog("Scanning " + cf + " - " + counter++);
					this._cfsAttemped.add(Double.valueOf(cf));
					if (scanCf(this._meas, ConvertToHz(cf))) {
						this._cfsAttemped.add(Double.valueOf(cf));
						this._ts.TechLog("Found " + this._type + " PN at "
								+ cf);

						TechDef newTech = new TechDef();
						newTech.TechType = this._type;
						newTech.CenterFrequency = cf;

						newTech.BandWidth = CDMAPCScfoffset;
						newTech.Start = (newTech.CenterFrequency - newTech.BandWidth / 2.0);
						newTech.End = (newTech.CenterFrequency + newTech.BandWidth / 2.0);
						tmpList.add(newTech);

						// For example, cf 881.52 is at or below 894, so the offset is 1.23, and
						// candidates from round(880.31) to round(882.73) are removed.
						double CDMAoffset = CDMAPCScfoffset;
						if (cf <= 894.0)
							CDMAoffset = CDMACLRcfoffset;

						Double _startEdge = Double.valueOf(Math
								.round((cf - (CDMAoffset - 0.02)) * 100.0)
								/ 100.0);
						Double _stopEdge = Double.valueOf(Math
								.round((cf + (CDMAoffset - 0.02)) * 100.0)
								/ 100.0);
						this._ts.TechLog("Found PN at " + cf
								+ " removing CFs " + _startEdge + "-"
								+ _stopEdge);
						this.AvailableFreqs = RemoveCfs(_startEdge.doubleValue(),
								_stopEdge.doubleValue(), "Found PNs",
								this.AvailableFreqs);

						Collections.sort(this.AvailableFreqs);
						OutputFreqs("CDMA AvailableFreqs  After removed around found CF "
								+ cf, this.AvailableFreqs);

						// Only one of these lists is added to per CF, because scanCf sets _type
						// from UseEVDO.
						if (this._type == TechDef.TechTypes.CDMA) {
							FoundCDMACfs.add(Double.valueOf(cf));
						}
						if (this._type == TechDef.TechTypes.EVDO)
							FoundEVDOCfs.add(Double.valueOf(cf));
					}
				}
			}
			this._ts.TechLog("Before removing known");

			for (TechDef td : ScanForTechnologies.TechList) {
				this._ts.TechLog(td.Start + " " + td.End + " " + td.BandWidth
						+ " " + td.TechType);
			}
			// Found carriers are handed to ScanForTechnologies only after the whole scan; the logs
			// before and after show the effect of adding them.
			ScanForTechnologies.AddNewTech(tmpList);
			this._ts.TechLog("After removing known");

			for (TechDef td : ScanForTechnologies.TechList) {
				this._ts.TechLog(td.Start + " " + td.End + " " + td.BandWidth
						+ " " + td.TechType);
			}

			OutputFreqs(" CDMA cfs ", FoundCDMACfs);
			OutputFreqs(" EVDO cfs ", FoundEVDOCfs);

			this._ts.TechLog(" Stopping CDMA Measurement ");
			MainForm.theStatus.StatusSetText(" Stopping CDMA Measurement ");

			this._receiver.stopMeasurements();
			this._receiver.deleteMeasurement(this._meas);
			MrxReceiver.deleteSetFrameListener(this);
			return;
		}
		// Reached when no candidate lies in the band; the measurement added above is deleted
		// without having been started.
		this._ts.TechLog(" No valid CDMA values in this band ");
		MainForm.theStatus			
				.StatusSetText("  No valid CDMA values in this band Stopping CDMA Measurement ");
		this._receiver.stopMeasurements();
		this._receiver.deleteMeasurement(this._meas);
		MrxReceiver.deleteSetFrameListener(this);
		return;
	}

	/**
	 * Receives every frame sent to listeners added with addSetFrameListener; it only logs GPS
	 * frames and records tags, and it does its counting on CDMA pilot frames.
	 */
	public void setFrame(FrameBase frame) {
		if (frame instanceof GpsFrame) {
			GpsFrame gpsFrame = (GpsFrame)frame;
			if (gpsFrame.SatellitesTracked < 3){
				this._ts.TechLog("Warning SatellitesTracked is < 3 on device "+frame._deviceId);
				this._ts.TechLog("Warning SatellitesTracked is < 3 " + gpsFrame.headers());
				this._ts.TechLog("Warning SatellitesTracked is < 3 " + gpsFrame.toString());
				System.out.println("Warning SatellitesTracked is < 3 "+gpsFrame.SatellitesTracked);
				MainForm.theStatus.StatusSetText("Warning SatellitesTracked is < 3 "+gpsFrame.SatellitesTracked);
			}
		}
		
		// The tag is stored and checked on the following pilot frame, so a TagFrame must arrive
		// before the pilot frame it confirms.
		if ((frame instanceof TagFrame)) {
			TagFrame tag = (TagFrame) frame;
			this._tag_value = tag.Tag;
		}
		if (!(frame instanceof CdmaPilotTopNListMultipathFrame))
			return;
		// Any pilot frame signals the start, including one that still belongs to an earlier CF.
		this.WaitForStartMeas.set();
		CdmaPilotTopNListMultipathFrame cdmaFrame = (CdmaPilotTopNListMultipathFrame) frame;
		// The tag echoes the requested CF in kHz, confirming the retune
		if (this._tag_value == this._currentCfKhz)
			this.WaitForAck.set();
		this._ts.TechLog("Tag "+this._tag_value);
		this._updateCount += 1;

		// A frame is valid when its first PN is positive, its first SINR is above the threshold,
		// and its carrier equals the current CF in Hz exactly.
		if ((cdmaFrame.Pn.length > 0) && (cdmaFrame.Pn[0] > 0)
				&& (cdmaFrame.SINR[0] > this.CDMASinrThreshold)
				&& (cdmaFrame.Carrier == this._currentCF)) {
			this._validUpdates += 1;
			this._successCount = 30;
			this._ts.TechLog("Success Carrier " + this._currentCF + " PN "
					+ cdmaFrame.Pn[0] + " Sinr " + cdmaFrame.SINR[0]);
		}

		// With no valid frames, the 11th frame ends the wait (11 > 10); once a valid frame raises
		// the count to 30, 31 frames are needed.
		if (this._updateCount > this._successCount)
			this._WaitForMeas.set();
	}

	/**
	 * Moves candidates near likely carrier centers to the front of the scan order. For a narrow
	 * edge (width below 2.05) it uses the edge's midpoint; for a wider one it walks a grid of
	 * centers across the edge. Candidates within 0.07 of a center are gathered and moved to the
	 * front last, so they come first.
	 */
	static List<Double> reorderList(List<Double> tmp) {
		double _nextStep = 0.0;
		List<Double> hotCenter = new ArrayList<Double>();
		
		for (Edge e : ScanForEdges.CurrentEdges) {
			if (e.Width < (CDMAPCScfoffset + .8)) {
				double center = ((e.StopEdge - e.StartEdge) / 2.0)
						+ e.StartEdge;

				for (double f : tmp) {
					// Candidates within 0.4 of a narrow edge's midpoint are moved forward.
					if (Math.abs(f - center) < .4) {
						tmp = ScanUtilities.moveFreqToBeginning(f, tmp);
					}
					if (Math.abs(f - center) < .07) {
						hotCenter.add(f);
					}
				}
			} else{
				_ts.TechLog("Found Band with width > 2.03  moving frequencies to beginning starting with  "+ e.StartEdge);
				// delta is 0.625 - 0.4167 = 0.2083, so the grid starts about 0.21 MHz inside the
				// start edge.
				double delta = (CDMAPCScfoffset / 2) - (CDMAPCScfoffset /3 );
				for (double startPoint = (e.StartEdge + delta);startPoint < e.StopEdge; startPoint += _nextStep )
				{
					double center = startPoint;
					for (double f : tmp) {
					if (Math.abs(f - center) < .2) {
							_ts.TechLog("Moving points <> .2 around  " + center);
							tmp = ScanUtilities.moveFreqToBeginning(f, tmp);
						}
						if (Math.abs(f - center) < .07) {
							hotCenter.add(f);
						}
					}
					// _nextStep starts at 0.0 but is set here before the loop's first increment,
					// so the grid advances by 1.23 or 1.25.
					if (startPoint > 900)
						_nextStep =CDMAPCScfoffset;
					else
						_nextStep = CDMACLRcfoffset;
					_ts.TechLog("Next step is set to "+ _nextStep);
				}
			}
		}
		// Reversing first means that, if each move puts a frequency at the front, the gathered
		// frequencies end up in the order they were found.
		Collections.reverse(hotCenter);
		_ts.TechLog("Moving points <> .07 around  each center to the beginning");
		for (double cf : hotCenter) {
			tmp = ScanUtilities.moveFreqToBeginning(cf, tmp);
		}

		return tmp;
	}

	/**
	 * cf is in Hz. The method retunes, waits for the tag echo, then counts frames until setFrame
	 * signals, and returns whether enough of them were valid. It sets _type for the caller.
	 */
	private boolean scanCf(Measurement cdma, double cf) {
		// For example, 881520000 Hz becomes tag 881520 kHz.
		this._currentCfKhz = ((int) (cf / 1000.0));
		long startTime = System.currentTimeMillis();
		cdma.setProperty(Cdma.CENTER_FREQUENCY, cf);
		this._ts.TechLog("Set CF to " + cf);
		this._meas.setProperty(200, this._currentCfKhz);
		this._ts.TechLog("Set tag " + this._currentCfKhz);
		this._WaitForMeas.clear();
		this._currentCF = cf;
		this.WaitForAck.clear();
		this._currentWait = 0;
		while (!this.WaitForAck.boolWait(500L)) {
			// _currentWait is not reset here, so after the first retry every further 500 ms
			// timeout sends the CF again.
			if (this._currentWait++ > this.MaxWait){
				cdma.setProperty(Cdma.CENTER_FREQUENCY, cf);
				this._ts.TechLog("Max wait for CF Ack. Trying again");
				System.out.println("Max wait for CF Ack. Trying again");
			}
			System.out.println("Waiting for CF "+cf);
		}
		this._ts.TechLog("CF "+cf+ " is confirmed");
		// Counters are reset only after the ack, so frames from the previous CF received before
		// the ack do not count.
		this._updateCount = 0;
		this._validUpdates = 0;
		this._successCount = 10;
		this._WaitForMeas.clear();
		System.out.println("Starting CDMA for " + cf + " valid updates "
				+ this._validUpdates + " update count " + this._updateCount);
		this._ts.TechLog("Starting CDMA for " + cf + " valid updates "
				+ this._validUpdates + " update count " + this._updateCount);
		long endTime = System.currentTimeMillis();
		this._timingLog.TechLog("CDMA Start "+startTime+" Stop "+endTime+" Diff > "+(endTime-startTime)+ " CF "+cf);
		// There is no timeout here; the scan waits until setFrame has counted enough frames.
		while (!this._WaitForMeas.boolWait(500L))
			;
		this._WaitForMeas.clear();
		this._ts.TechLog("CDMA Center: " + (cf / 1000000.0) + " Valid: "
				+ this._validUpdates + " Updates: " + this._updateCount);
		System.out.println("CDMA Center: " + (cf / 1000000.0) + " Valid: "
				+ this._validUpdates + " Updates: " + this._updateCount);
		// For example, 7 valid of 11 updates gives 0.636, which passes 0.6. _updateCount is at
		// least 11 at this point, so the division is never by zero.
		boolean foundChannel = ((double) this._validUpdates / this._updateCount >= this._successThreshold);
		if (foundChannel) {
			if (this.UseEVDO == 0) {
				System.out.println("Found CDMA Carrier at " + cf);
				this._type = TechDef.TechTypes.CDMA;
			}
			if (this.UseEVDO == 1) {
				System.out.println("Found EVDO Carrier at " + cf);
				this._type = TechDef.TechTypes.EVDO;
			}

			return true;
		}
		// On failure the counters are cleared and _type is set to NOTECH, so a stale type is not
		// left for the caller.
		this._updateCount = 0;
		this._validUpdates = 0;

		this._type = TechDef.TechTypes.NOTECH;

		return false;
	}
}
