/*
 * Searches the current spectrum edges for GSM carriers with a receiver BCH/BSIC measurement and
 * records the carriers it confirms. StartMeasurement first calls GetFrequencies, which reads GSM
 * band pairs from GSMFreqs.csv. When one of them lies inside the selected band, GetFrequencies
 * passes ScanForEdges.CurrentEdges through the carriers other scanners found and keeps only edges
 * touching a GSM band. Each edge is then scanned through scanCf while setFrame, registered as
 * frame listener, counts tagged frames and collects BSIC channels in fields the waits poll.
 * Channels seen more than NumDetect times become FoundCfs and enter the technology list as
 * 0.25-wide GSM entries.
 */
package sg.com.pellevio.BandScan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import sg.com.pellevio.common.BoolSem;
import sg.com.pellevio.mrxapi.MrxReceiver.MeasurementTypes;
import sg.com.pellevio.mrxapi.MrxReceiver;
import sg.com.pellevio.mrxapi.SetFrameEvent;
import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.frames.GsmTopNListBsicFrame;
import sg.com.pellevio.mrxapi.frames.TagFrame;
import sg.com.pellevio.mrxapi.measurements.Gsm;
import sg.com.pellevio.mrxapi.measurements.Measurement;

public class ScanForGSM extends ScanUtilities implements CollectMeasurementData, SetFrameEvent {
  /**
   * Set by setFrame once more than 30 acknowledged frames have arrived; scanCf waits on it and
   * clears it before the next edge.
   */
  public BoolSem _WaitForMeas = new BoolSem();
  /**
   * Confirmed GSM carriers, each a channel divided by 1,000,000; static, so entries persist across
   * scanner instances, and duplicates are skipped on add.
   */
  public static List<Double> FoundCfs = new ArrayList<Double>();

  private List<Double> _gsmBands;
  private double _gsmStartFreq, _gsmStopFreq, _beginBand, _endBand;
  private boolean _runGSM;// checks if should run GSM
  private MrxReceiver _receiver;
  private Measurement _meas;
  private int _updateCount;
  private int _validBsics;
  /**
   * Every channel reported with a valid BSIC, repeats kept, since the repeat count decides which
   * become carriers.
   */
  private List<Double> _possibleCFs = new ArrayList<Double>();
  /**
   * A channel must appear more than this many times, so at least 5 with the default, to count as
   * found.
   */
  public int NumDetect = 4;
  /**
   * WaitForAck is set only by a GSM frame whose latest tag matches _currentCfKhz, while
   * WaitForStartMeas is set by any GSM frame.
   */
  public BoolSem WaitForAck = new BoolSem();
  public BoolSem WaitForStartMeas = new BoolSem();
  /**
   * Number of 500 ms waits after which a stalled measurement is restarted.
   */
  public int MaxWait = 30;
  private int _currentWait;
  private int _tag_value = 0;
  /**
   * Start frequency of the edge being scanned in kHz, written as the measurement tag so setFrame
   * can tell this edge's frames from earlier ones.
   */
  private int _currentCfKhz;

  public ScanForGSM() {
    super();
    // Band limits are center minus and plus half the span, e.g. center 940 with span 20 gives 930
    // to 950.
    _beginBand = MeasurementController.SelectedBand.Center - (MeasurementController.SelectedBand.Span / 2.0);
    _endBand = MeasurementController.SelectedBand.Center + (MeasurementController.SelectedBand.Span / 2.0);
    _WaitForMeas.clear();
    _runGSM = false;
  }

  // *************************************************************************
  // GetFrequencies: Reads the GSM bands and narrows the current edges to them
  //
  // *************************************************************************
  @Override
  public void GetFrequencies() {
    _ts.TechLog("Using frequencies from GSMFreqs.csv");
    _gsmBands = ReadInValues("GSMFreqs.csv");
    GsmBand tmpGsmBand;
    List<GsmBand> gsmBandList = new ArrayList<GsmBand>();
    // Values are read in pairs, start then stop; the extra i++ steps by two, so 935, 960, 1805,
    // 1880 gives two bands and an odd last value is ignored.
    for (int i = 0; i < (_gsmBands.size() - 1); i++) {
      tmpGsmBand = new GsmBand();
      tmpGsmBand.Start = (double) _gsmBands.get(i);
      tmpGsmBand.Stop = (double) _gsmBands.get(i + 1);
      i++;
      gsmBandList.add(tmpGsmBand);
    }
    _ts.TechLog((_gsmBands.size() / 2) + " GSM Bands Defined");
    if (_gsmBands.size() == 0) {
      _ts.TechLog("No GSM Bands Defined");
    }

    // GSM is scanned only if at least one pair lies wholly inside the selected band; otherwise
    // _runGSM stays false and StartMeasurement does nothing.
    if (checkForGSMInBand(gsmBandList, _beginBand, _endBand)) {

      if (RunParameters.AssumeKnownCarriers()) {
        KnownCarriers.UpdateCarriers();
      }

      _runGSM = true;

      // The first pass reads InitialEdges rather than CurrentEdges, and each later pass takes the
      // previous result, so the edges go through the UMTS, CDMA, EVDO and every LTE list in turn;
      // each LTE pass gives the width that matches its list's name.
      List<Edge> temp;
      // UMTS
      temp = redefineEdge(ScanForEdges.InitialEdges, ScanForUMTS.FoundCfs, ScanForUMTS.UMTScfoffset);
      ScanForEdges.CurrentEdges = temp;

      // CDMA
      temp = redefineEdge(ScanForEdges.CurrentEdges, ScanForCDMA.FoundCDMACfs,
          ScanForCDMA.CDMAPCScfoffset);
      ScanForEdges.CurrentEdges = temp;

      // EVDO
      temp = redefineEdge(ScanForEdges.CurrentEdges, ScanForCDMA.FoundEVDOCfs,
          ScanForCDMA.CDMAPCScfoffset);
      ScanForEdges.CurrentEdges = temp;

      // FDD
      temp = redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found1MhzPCI, 1.4);
      ScanForEdges.CurrentEdges = temp;
      temp = redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found3MhzPCI, 3.0);
      ScanForEdges.CurrentEdges = temp;
      temp = redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found5MhzPCI, 5.0);
      ScanForEdges.CurrentEdges = temp;
      temp = redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found10MhzPCI, 10.0);
      ScanForEdges.CurrentEdges = temp;
      temp = redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found15MhzPCI, 15.0);
      ScanForEdges.CurrentEdges = temp;
      temp = redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found20MhzPCI, 20.0);
      ScanForEdges.CurrentEdges = temp;

      // TDD
      temp = redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found1MhzTDDPCI, 1.4);
      ScanForEdges.CurrentEdges = temp;
      temp = redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found3MhzTDDPCI, 3.0);
      ScanForEdges.CurrentEdges = temp;
      temp = redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found5MhzTDDPCI, 5.0);
      ScanForEdges.CurrentEdges = temp;
      temp = redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found10MhzTDDPCI, 10.0);
      ScanForEdges.CurrentEdges = temp;
      temp = redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found15MhzTDDPCI, 15.0);
      ScanForEdges.CurrentEdges = temp;
      temp = redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found20MhzTDDPCI, 20.0);
      ScanForEdges.CurrentEdges = temp;

      // Only edges touching a GSM band remain as the edges to scan.
      temp = GSMEdges(ScanForEdges.CurrentEdges, gsmBandList);
      ScanForEdges.CurrentEdges = temp;
      ScanForEdges.LogEdges("After removing GSM defined edges", ScanForEdges.CurrentEdges);
    }
  }

  int _bandref = 0;

  /**
   * Needs whole containment: a pair that only overlaps the band's limits does not count.
   */
  private boolean checkForGSMInBand(List<GsmBand> gsmBands, double bandStart, double bandStop) {
    for (GsmBand gb : gsmBands) {
      if ((gb.Start >= bandStart) && (gb.Stop <= bandStop)) {
        // This checks to see if the gsm bands are within CellularBand
        return true;
      }
    }
    return false;
  }

  /**
   * Keeps each edge whose start or stop lies within a GSM band widened by 0.1 on both sides, e.g.
   * band 935–960 accepts an edge starting at 959.95. Copies are added, and because one edge can
   * pass both tests and match several bands, the contains check through Edge.equals decides
   * repeats.
   */
  private List<Edge> GSMEdges(List<Edge> tmp, List<GsmBand> gsmBands) {
    double start1, stop1;
    Edge newEdge = new Edge();
    List<Edge> newList = new ArrayList<Edge>();

    for (GsmBand gb : gsmBands) {
      start1 = gb.Start - 0.1;
      stop1 = gb.Stop + 0.1;
      _ts.TechLog("Gsm will scan between " + start1 + " - " + stop1);

      for (Edge e : tmp) {
        try {
          newEdge = (Edge) e.clone();
        } catch (CloneNotSupportedException e1) {
          _ts.TechLog(e1.toString());
        }
        if (e.StartEdge >= start1 && e.StartEdge <= stop1 && !newList.contains(newEdge)) {
          newList.add(newEdge);
        } // if
        if (e.StopEdge >= start1 && e.StopEdge <= stop1 && !newList.contains(newEdge)) {
          newList.add(newEdge);
        } // if
      }
    }// for
    return newList;
  }// gsm edges

  // *************************************************************************
  // SetFrame: This is the Tag collection
  // Listen for tag frame to determine when to move onto the next channel
  // Make a list of all found bsic
  // Count number of frames with bsic information
  // *************************************************************************
  @Override
  public void setFrame(FrameBase frame) {
    // Remembers the latest tag, which each GSM frame is checked against.
    if (frame instanceof TagFrame) {
      TagFrame tag = (TagFrame) frame;
      _tag_value = tag.Tag;
    }

    if (frame instanceof GsmTopNListBsicFrame) {
      WaitForStartMeas.set();// Setting to true to stop waiting for measurement
      GsmTopNListBsicFrame gsmFrame;
      gsmFrame = (GsmTopNListBsicFrame) frame;

      // Only frames whose latest tag equals this edge's kHz tag acknowledge the retune and count
      // toward _updateCount.
      if (_currentCfKhz == _tag_value) {
        WaitForAck.set();
        _updateCount++;
      }
      _ts.TechLog("Tag " + _tag_value);

      // A first BSIC other than -1 or 99 counts as valid whether or not the tag matched, so
      // _validBsics can exceed _updateCount.
      if (gsmFrame.Bsic[0] != -1) {
        if (gsmFrame.Bsic[0] != 99) {
          _validBsics++;
          _ts.TechLog("Found Bsic at " + gsmFrame.Channel[0] + " Bsic " + gsmFrame.Bsic[0]);
          System.out.println("Found Bsic at " + gsmFrame.Channel[0] + " Bsic " + gsmFrame.Bsic[0]);
          _possibleCFs.add((double) gsmFrame.Channel[0]);
        }
      }

      // More than 30 counted frames ends scanCf's collection wait for this edge.
      if (_updateCount > 30) {
        _WaitForMeas.set();
      }

    }// if gsm frme
  }// setframe instance

  @Override
  public void StartMeasurement(MrxReceiver device) {
    // The masks are distinct bits, so adding them equals OR-ing them: 64 + 8 + 65536 = 65608.
    final int ENHANCED_MULTIPATH_TOP_N_MASK = 1 << 6;
    final int GSM_TOP_N_BCH_BSIC_MASK = 1 << 3; // GSM BCH & BSIC
    final int TAG = 1 << 16;
    int resultMask = GSM_TOP_N_BCH_BSIC_MASK + ENHANCED_MULTIPATH_TOP_N_MASK + TAG;

    // Must come first, as it sets _runGSM and leaves the edges to scan in CurrentEdges.
    GetFrequencies();// sets the variable _runGsm

    if (_runGSM) {
      // Registered before the measurement starts so setFrame receives frames from the start.
      MrxReceiver.addSetFrameListener(this);
      _receiver = device;

      _meas = _receiver.addMeasurement(MeasurementTypes.GSM_BCH);
      _ts.TechLog("Creating GSM Measurement");
      _meas.setProperty(Gsm.TOP_N, 1);
      _meas.setResultMask(resultMask);
    }

    if (_runGSM) {
      _updateCount = 0;
      _validBsics = 0;
      _ts.TechLog("Starting GSM Measurement");
      MainForm.theStatus.StatusSetText("Starting GSM ");
      _receiver.startMeasurements();
      WaitForStartMeas.clear();// boolean
      _currentWait = 0;

      // Each pass waits up to 500 ms and then sleeps 5 s. After 31 passes the measurement is
      // recreated and the count starts again. The loop ends only when a GSM frame arrives.
      while (!WaitForStartMeas.boolWait(500)) {
        if (_currentWait++ > MaxWait) {
          _receiver.deleteMeasurement(_meas);		// the one that did not start
          _currentWait = 0;
          _meas = _receiver.addMeasurement(MeasurementTypes.GSM_BCH);
          _meas.setProperty(Gsm.TOP_N, 1);
          _meas.setResultMask(resultMask);
          _receiver.startMeasurements();
          _ts.TechLog("Max wait for measurement to start. Trying again");
        }
        System.out.println("Waiting for GSM to start");
        try {
          Thread.sleep(5000);
        } catch (InterruptedException e) {
          _ts.TechLog("Exception trying to sleep");
        }
      } // boolwait

      double startFreq = 0, stopFreq = 0;

      for (Edge e : ScanForEdges.CurrentEdges) {
        // Once MainForm.AppRunning is false the remaining edges are skipped, but the steps after
        // the loop still run.
        if (MainForm.AppRunning) {
          // Each edge is widened to whole numbers before ConvertToHz, e.g. 935.7–940.2 becomes
          // 934.0–941.0.
          startFreq = (int) e.StartEdge - 1;
          stopFreq = (int) e.StopEdge + 1;
          _ts.TechLog("Scanning GSM from " + startFreq + " to " + stopFreq);
          _gsmStartFreq = ConvertToHz(startFreq);

          _gsmStopFreq = ConvertToHz(stopFreq);
          if (scanCf()) {
            _ts.TechLog("Found Bsics at " + e.ToString());
          }// scancf
        }
      }// for each edge

      // Remove Set Frame Listener
      MrxReceiver.deleteSetFrameListener(this);
      try {
        Thread.sleep(500);
      } catch (InterruptedException e1) {
        _ts.TechLog(e1.toString());
      }
      // Counts are taken per occurrence, so a channel seen 5 times passes the test on every visit
      // and the contains check keeps a single entry.
      for (Double f : _possibleCFs) {
        int num = Collections.frequency(_possibleCFs, f);
        if (num > NumDetect) {
          if (!FoundCfs.contains(f / 1000000)) {
            FoundCfs.add(f / 1000000);// convert to MHz
          }
        }
      }// For each possible cf
      OutputFreqs(" GSM cfs ", FoundCfs);

      // Create a GSM technology entry for each found cf
      TechDef newTech;
      List<TechDef> tmpList = new ArrayList<TechDef>();
      for (double cf : FoundCfs) {
        newTech = new TechDef();
        newTech.TechType = TechDef.TechTypes.GSM;
        newTech.CenterFrequency = cf;
        // Each carrier becomes a 0.25-wide entry, e.g. cf 937.4 spans 937.275 to 937.525.
        newTech.BandWidth = 0.25;
        newTech.Start = newTech.CenterFrequency - (newTech.BandWidth / 2);
        newTech.End = newTech.CenterFrequency + (newTech.BandWidth / 2);
        tmpList.add(newTech);
      } // foreach gsm cf
      // AddNewTech drops existing entries that contain these cfs and inserts the new entries in
      // start order.
      ScanForTechnologies.AddNewTech(tmpList);

      MainForm.theStatus.StatusSetText("Stopping GSM ");
      _receiver.stopMeasurements();
      _receiver.deleteMeasurement(_meas);

      MrxReceiver.deleteSetFrameListener(this);
    }// if run gsm

  }// startmeas

  // *******************************************************************************************************
  // ScanCF: This will scan everything between _gsmStartFreq and _gsmStopFreq
  //
  // *******************************************************************************************************

  private boolean scanCf() {

    // Counters are reset per edge so the 80% test reflects only this edge.
    _updateCount = 0;
    _validBsics = 0;
    _receiver.stopMeasurements();
    _ts.TechLog("Set GSM Start - Stop " + _gsmStartFreq + "-" + _gsmStopFreq);
    _receiver.stopMeasurements();
    long startTime = System.currentTimeMillis();
    _meas.setProperty(Gsm.STOP, _gsmStopFreq);
    _meas.setProperty(Gsm.START, _gsmStartFreq);
    _receiver.startMeasurements();

    // Truncates to kHz, e.g. 934,000,000 Hz gives tag 934000, which is written to property 200 and
    // compared in setFrame.
    _currentCfKhz = (int) (_gsmStartFreq / 1000); // (int) to truncate to KHz
    _ts.TechLog("Set StartFreq to " + _gsmStartFreq);
    _meas.setProperty(200, _currentCfKhz);
    _ts.TechLog("Set tag " + _currentCfKhz);
    _receiver.startMeasurements();
    System.out.println("Starting GSM");

    WaitForStartMeas.clear();// boolean
    _currentWait = 0;
    // _currentWait is not reset after a restart, so once past MaxWait every further 500 ms timeout
    // calls startMeasurements again.
    while (!WaitForStartMeas.boolWait(500)) {
      if (_currentWait++ > MaxWait) {
        _receiver.startMeasurements();
        _ts.TechLog("Max wait for measurement to start. Trying again");
      }
      System.out.println("Waiting for GSM to start");
    }

    System.out.println("Waiting for GSM frame between " + _gsmStartFreq + " and " + _gsmStopFreq);
    WaitForAck.clear();
    _currentWait = 0;
    // Waits for a frame carrying this edge's tag; after MaxWait timeouts the start and stop are
    // reapplied and the measurement restarted.
    while (!WaitForAck.boolWait(500)) {
      if (_currentWait++ > MaxWait) {
        _receiver.stopMeasurements();
        _ts.TechLog("Set GSM Start - Stop " + _gsmStartFreq + "-" + _gsmStopFreq);
        _meas.setProperty(Gsm.STOP, _gsmStopFreq);
        _meas.setProperty(Gsm.START, _gsmStartFreq);
        _receiver.startMeasurements();
        _ts.TechLog("Max wait for CF Ack. Trying again");
      }
      System.out.println("Waiting for CF between " + _gsmStartFreq + "-" + _gsmStopFreq);
    }
    long endTime = System.currentTimeMillis();
    _timingLog.TechLog("GSM Start " + startTime + " Stop " + endTime + " Diff > "
        + (endTime - startTime) + " Start " + _gsmStartFreq + " Stop " + _gsmStopFreq);
    // Waits until setFrame has counted more than 30 acknowledged frames, or gives up once none
    // has come for MaxWait + 1 waits of 500 ms.
    int counted = _updateCount;
    _currentWait = 0;
    while (!_WaitForMeas.boolWait(500) && _currentWait++ <= MaxWait) {
      if (_updateCount != counted) {
        counted = _updateCount;
        _currentWait = 0;
      }
    }
    _WaitForMeas.clear();
    // The ack wait ends only once setFrame sets WaitForAck, which it does while incrementing
    // _updateCount, so the divisor is at least 1 here. Example: 25 valid of 31 counted gives
    // 0.806, so the edge reports BSICs.
    if ((double) _validBsics / (double) _updateCount >= 0.80) {
      return true;
    }// if 80%
    return false;
  }

  /**
   * Start and stop of one GSM band as read from GSMFreqs.csv.
   */
  public static class GsmBand {
    protected double Start;
    protected double Stop;
  }
}
