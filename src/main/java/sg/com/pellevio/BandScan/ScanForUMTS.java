/*
 * Finds UMTS carriers in the selected band by tuning one receiver measurement through candidate
 * centre frequencies read from UMTSFreqs.csv. StartMeasurement first narrows the shared edge list
 * by removing carriers already found by the UMTS, CDMA/EVDO and LTE scans and trims what is left.
 * It then limits the candidates to the band, orders the scan list so frequencies near the
 * remaining edges come first, and calls scanCf for each. scanCf and the frame callback setFrame
 * work through the three BoolSem flags and the update counters. Each confirmed carrier becomes a
 * TechDef, is added to the static FoundCfs, and removes nearby candidates from AvailableFreqs.
 */
package sg.com.pellevio.BandScan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import sg.com.pellevio.common.BoolSem;
import sg.com.pellevio.mrxapi.MrxReceiver.MeasurementTypes;
import sg.com.pellevio.mrxapi.MrxReceiver;
import sg.com.pellevio.mrxapi.SetFrameEvent;
import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.frames.TagFrame;
import sg.com.pellevio.mrxapi.frames.UmtsScramblingCodeTopNFrame;
import sg.com.pellevio.mrxapi.measurements.Umts;
import sg.com.pellevio.mrxapi.measurements.Measurement;

/**
 * Implements both the measurement and frame-listener interfaces, so the same object drives the
 * scan and receives the frames that end each wait.
 */
public class ScanForUMTS extends ScanUtilities implements CollectMeasurementData, SetFrameEvent {

    /**
     * Candidates still eligible: cut to the band and around each found carrier. A frequency from
     * the scan list is scanned only if it is still here.
     */
    public List<Double> AvailableFreqs = new ArrayList<Double>(); // Frequencies for this measurement
    private MrxReceiver _receiver;
    private Measurement _meas;
    /**
     * Carrier width. It sets the TechDef bandwidth and the removal window around found carriers,
     * and divided by 3 it gives the edge trim (4.2 / 3 = 1.4).
     */
    public static float UMTScfoffset = 4.2F;
    /**
     * Written by setFrame and read by scanCf, which resets this and _validScs after the
     * acknowledgement so only later frames decide the result.
     */
    private int _updateCount;
    private int _validScs;
    /**
     * Scan-order list, read separately from AvailableFreqs, so filtering and removals there do not
     * change which frequencies are visited or in what order.
     */
    private List<Double> _umtsFreqs;
    private double _beginBand;
    private double _endBand;
    /**
     * Static, so carriers found in earlier runs remain; StartMeasurement removes them from the
     * edges before scanning again.
     */
    public static List<Double> FoundCfs = new ArrayList<Double>();
    private List<Double> _cfsAttemped = new ArrayList<Double>();
    /**
     * Set by setFrame once more than 20 TopN frames have arrived since the last reset.
     */
    public BoolSem _WaitForMeas = new BoolSem();
    /**
     * Set when a TopN frame reports the carrier currently being scanned.
     */
    public BoolSem WaitForAck = new BoolSem();
    /**
     * Set by any TopN frame; tells StartMeasurement that the measurement is running.
     */
    public BoolSem WaitForStartMeas = new BoolSem();
    /**
     * Number of 500 ms polls, about 15 s, before a start or a tune is retried.
     */
    public int MaxWait = 30;
    private double _currentCF;
    private int _currentCfKhz;
    private int _currentWait;
    private int _tag_value;

    public ScanForUMTS()
    {
        GetFrequencies();
        _WaitForMeas.clear();
    }

    @Override
    public void GetFrequencies()
    {
        // UARFCN locked in frequencies for UMTS
        AvailableFreqs = ReadInValues("UMTSFreqs.csv");
        _ts.TechLog(" UMTS number of freqs starting at " + AvailableFreqs.size());
        // A second read of the same file gives the scan list its own copy.
        _umtsFreqs = ReadInValues("UMTSFreqs.csv");
    }

    @Override
    public void StartMeasurement(MrxReceiver device)
    {
        double edgeAdjust;
        int TOPN_SCRAMBLING_CODES = 16;
        int TAG = 65536;
        List<TechDef> tmpList = new ArrayList<TechDef>();
        // Rounds offset/3 to two decimals: 4.2 / 3 * 100 = 140, so edgeAdjust is 1.4.
        double tmp = Math
                .round(UMTScfoffset / 3 * 100);                   // if we have something in the edge trim 1/3
        edgeAdjust = tmp / 100;
    	// Registered before the measurement starts so no TopN frame is missed; removed at the end
    	// of the method.
    	MrxReceiver.addSetFrameListener(this);

        if (RunParameters.AssumeKnownCarriers())
        {
            KnownCarriers.UpdateCarriers();
        }
        _ts.TechLog(" Current UMTS Edges");
        ScanForEdges.LogEdges("Current UMTS Edges", ScanForEdges.CurrentEdges);
        // Starts from InitialEdges rather than the current list, so each run begins afresh and
        // then subtracts each technology's found carriers using that technology's width; each LTE
        // list is paired with its channel width.
        ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.InitialEdges, FoundCfs, UMTScfoffset);    // remove
        // found UMTS
        // carriers
        ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, ScanForCDMA.FoundCDMACfs,
                ScanForCDMA.CDMAPCScfoffset); // remove CDMA
        ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, ScanForCDMA.FoundEVDOCfs,
                ScanForCDMA.CDMAPCScfoffset); // remove EVDO carriers
        ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found1MhzPCI,
                1.4);                    // remove LTE carriers
        ScanForEdges.CurrentEdges =
                redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found3MhzPCI, 3.0);
        ScanForEdges.CurrentEdges =
                redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found5MhzPCI, 5.0);
        ScanForEdges.CurrentEdges =
                redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found10MhzPCI, 10.0);
        ScanForEdges.CurrentEdges =
                redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found15MhzPCI, 15.0);
        ScanForEdges.CurrentEdges =
                redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found20MhzPCI, 20.0);
        ScanForEdges.CurrentEdges =
                redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found1MhzTDDPCI, 1.4);
        ScanForEdges.CurrentEdges =
                redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found3MhzTDDPCI, 3.0);
        ScanForEdges.CurrentEdges =
                redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found5MhzTDDPCI, 5.0);
        ScanForEdges.CurrentEdges =
                redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found10MhzTDDPCI, 10.0);
        ScanForEdges.CurrentEdges =
                redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found15MhzTDDPCI, 15.0);
        ScanForEdges.CurrentEdges =
                redefineEdge(ScanForEdges.CurrentEdges, ScanForLTE.Found20MhzTDDPCI, 20.0);

        ScanForEdges.LogEdges("UMTS Edges after removing found carriers", ScanForEdges.CurrentEdges);
        if (RunParameters.RemoveSpikey())
        {      // Remove potential GSM carriers from spikey threshold
            // Not really spikey but this is GSM
            _ts.TechLog("Using Peak Ratio value of " + RunParameters.PeakRatio()
                    + " to eliminate possible GSM");
            ScanForEdges.CurrentEdges =
                    RemoveSpikey(
                            ScanForEdges.CurrentEdges);     // remove any spikey elements from CurrentEdges list
            ScanForEdges.LogEdges("Edges after removing Spikey (GSM)", ScanForEdges.CurrentEdges);
        }

        _ts.TechLog(" Trim value is " + edgeAdjust);
        // reorderList later reads these trimmed edges.
        ScanForEdges.trimEdges(edgeAdjust);
        ScanForEdges.LogEdges("UMTS Edges after Trim 1/3 ", ScanForEdges.CurrentEdges);

        if (KnownCarriers.KnownUMTS)
        {
            // Known carriers replace the CSV list entirely.
            AvailableFreqs = KnownCarriers.KnownUMTSFreqs;
            _ts.TechLog("Overwrite Available freqs with known carriers Umts freqs");
        }
        Collections.sort(AvailableFreqs);
        OutputFreqs("UMTS Available Initial UMTS Freqs ", AvailableFreqs);
        // Band limits are centre ± span/2, e.g. centre 2140 and span 60 give 2110 to 2170.
        _beginBand = MeasurementController.SelectedBand.Center
                - MeasurementController.SelectedBand.Span / 2;        // Calculate the edges
        _endBand = MeasurementController.SelectedBand.Center
                + MeasurementController.SelectedBand.Span / 2;
        // Out-of-band known frequencies are kept here, but the in-band check in the scan loop
        // still skips them.
        if (KnownCarriers.KnownUMTS && !RunParameters.UseThreshold())
        {
            _ts.TechLog("Not using threshold for Known Carriers");
        }
        else
        {
            AvailableFreqs = removeFreqs(_beginBand, _endBand, AvailableFreqs);    // Delete
            // freqs
            // outside
            // band
            // of
            // interest
        }
        Collections.sort(AvailableFreqs);
        OutputFreqs("UMTS Available Freqs in the band ", AvailableFreqs);
        _receiver = device;

        _ts.TechLog("Create UMTS Measurement");
        // setFrame reads only the first scrambling code of each frame; the mask combines the two
        // flags for the frame types setFrame handles.
        _meas = _receiver.addMeasurement(MeasurementTypes.UMTS); // Create new measurement of UMTS type
        _meas.setProperty(Umts.TOP_N, 1);
        _meas.setResultMask(TOPN_SCRAMBLING_CODES | TAG);
        _updateCount = 0;
        _validScs = 0;
        int counter = 0;
        Collections.sort(_umtsFreqs);
        OutputFreqs("UMTSFreqs sorted ", _umtsFreqs);
        // Frequencies near likely carriers are scanned first. Since each hit removes its
        // neighbours from AvailableFreqs, this order decides which of two close candidates gets
        // reported.
        _umtsFreqs = reorderList(_umtsFreqs);
        boolean cfInBand = false;
        // Only decides whether to scan: a list with frequencies but none inside the band limits
        // skips the scan.
        for (double tmpCF : AvailableFreqs)
        {
            if (tmpCF >= _beginBand && tmpCF <= _endBand)
            {
                cfInBand = true;
            }
        }
        if (!cfInBand)
        {
            _ts.TechLog("No available UMTS CFs in band");
            MainForm.theStatus.StatusSetText("No available UMTS CFs in band");
        }
        if (AvailableFreqs.size() > 0 && cfInBand)
        {
            _ts.TechLog("Starting UMTS Measurement");
            MainForm.theStatus.StatusSetText("Starting UMTS Measurement with " + AvailableFreqs.size()
                    + " available frequencies");
            _receiver.startMeasurements();
            WaitForStartMeas.clear();
            _currentWait = 0;
            // The first TopN frame of any carrier marks the measurement as running. After MaxWait
            // polls of 500 ms (about 15 s), the measurement is recreated and restarted, then
            // pauses 5 s, and the count starts again.
            while (!WaitForStartMeas.boolWait(500))
            {
                // Post-increment: the retry happens when the count reaches 31. The measurement
                // that did not start is replaced by one with the same settings, followed by a 5 s
                // pause.
                if (_currentWait++ > MaxWait)
                {
                    _receiver.deleteMeasurement(_meas);		// the one that did not start
                    _meas = _receiver.addMeasurement(MeasurementTypes.UMTS); // Create new measurement
                    // of UMTS type
                    _meas.setProperty(Umts.TOP_N, 1);
                    _meas.setResultMask(TOPN_SCRAMBLING_CODES | TAG);
                    _receiver.startMeasurements();
                    _currentWait = 0;
                    _ts.TechLog("Max wait for measurement to start. Trying again");
                    try
                    {
                        Thread.sleep(5000);
                    }
                    catch (InterruptedException e1)
                    {
                        _ts.TechLog("Exception trying to sleep");
                    }
                }
                System.out.println("Waiting for UMTS to start");
            }
            // LinkedHashSet drops duplicates but keeps the reordered sequence, so each frequency
            // is scanned at most once.
            _umtsFreqs = new ArrayList<Double>(new LinkedHashSet<Double>(_umtsFreqs));
            for (double cf : _umtsFreqs)
            {
                // Checked per frequency, so closing the application skips the rest while the
                // receiver is still stopped below.
                if (MainForm.AppRunning)
                {
                    _currentCF = cf;
                    _currentCfKhz = (int) (cf / 1000.0);
                    // indexOf uses Double equality, so only a value still in AvailableFreqs
                    // passes; one removed around an earlier hit gives -1, then tmpCf 0, and is
                    // skipped.
                    int idx = AvailableFreqs.indexOf(cf);
                    double tmpCf;
                    if (idx == -1)
                    {
                        tmpCf = 0;
                    }
                    else
                    {
                        tmpCf = AvailableFreqs.get(idx);
                    }
                    // Strict comparisons also exclude frequencies exactly on the band limits.
                    if (cf > _beginBand && cf < _endBand && tmpCf > 0)
                    {
                        _ts.TechLog("Scanning " + cf + " - " + counter++);
                        System.out.println("Scanning " + cf + " - " + counter++);
                        _cfsAttemped.add(cf);
                        if (scanCf(_meas, ConvertToHz(cf)))
                        {
                            _ts.TechLog("Found SC at " + cf);
                            TechDef newTech = new TechDef();
                            newTech.TechType = TechDef.TechTypes.UMTS;
                            newTech.CenterFrequency = cf;
                            newTech.BandWidth = UMTScfoffset;
                            // Half the width each side, e.g. cf 2112.4 gives 2110.3 to 2114.5.
                            newTech.Start = newTech.CenterFrequency - (newTech.BandWidth / 2);
                            newTech.End = newTech.CenterFrequency + (newTech.BandWidth / 2);
                            tmpList.add(newTech);
                            Double _stopEdge, _startEdge;
                            // The window is the carrier width minus 0.005 on each side, rounded to
                            // two decimals, so candidates overlapping this carrier are dropped.
                            _startEdge = Math.round((cf - (UMTScfoffset - .005)) * 100.0) / 100.0;
                            _stopEdge = Math.round((cf + (UMTScfoffset - .005)) * 100.0) / 100.0;
                            _ts.TechLog("Found SC at " + cf + " removing CFs " + _startEdge + "-" + _stopEdge);
                            OutputFreqs("AvailableFreqs Before removed around found CF " + cf, AvailableFreqs);
                            AvailableFreqs = RemoveCfs(_startEdge, _stopEdge, "Found SCs", AvailableFreqs);
                            Collections.sort(AvailableFreqs);
                            OutputFreqs("AvailableFreqs After removed around found CF ln 164 ", AvailableFreqs);
                            FoundCfs.add(cf);
                        }
                    }
                }
            }
            ScanForTechnologies.AddNewTech(tmpList);
            OutputFreqs(" UMTS cfs ", FoundCfs);
            _ts.TechLog("Stopping UMTS Measurement");
            MainForm.theStatus.StatusSetText("Stopping UMTS Measurement");
        }
        else
        {
            _ts.TechLog(" No valid UMTS values in this band ");
        }
        // Runs on both branches, so the measurement and listener set up above are released.
        _receiver.stopMeasurements();
        _receiver.deleteMeasurement(_meas);
    	MrxReceiver.deleteSetFrameListener(this);

    }

    // This method sets the center frequency, waits for enough updates and returns true
    // if at least half of them carried a valid scrambling code
    private boolean scanCf(Measurement umts, double cf)
    {
        _updateCount = 0;
        _validScs = 0;

        _meas.setProperty(Umts.TOP_N, 1);
        // cf is in Hz here, so e.g. 2112400000.0 gives 2112400 kHz.
        _currentCfKhz = (int) (cf / 1000.0);
        long startTime = System.currentTimeMillis();
        umts.setProperty(Umts.CENTER_FREQUENCY, cf);
        _ts.TechLog("Set CF to " + cf);
        _meas.setProperty(200, _currentCfKhz);
        _ts.TechLog("Set tag " + _currentCfKhz);
        // Cleared before waiting so a flag left from the previous frequency cannot end these waits
        // early.
        _WaitForMeas.clear();
        WaitForAck.clear();
        _currentWait = 0;
        while (!WaitForAck.boolWait(500))
        {
            // _currentWait is not reset here, so past the limit both properties are re-sent on
            // every further 500 ms poll until the acknowledgement comes.
            if (_currentWait++ > MaxWait)
            {
                _meas.setProperty(Umts.TOP_N, 1);
                umts.setProperty(Umts.CENTER_FREQUENCY, cf);
                _ts.TechLog("Max wait for CF Ack. Trying again");
            }
            System.out.println("Waiting for CF " + cf);
        }
        _WaitForMeas.clear();
        // Frames counted while waiting for the acknowledgement may belong to the previous
        // frequency, so counting restarts.
        _updateCount = 0;
        _validScs = 0;
        long endTime = System.currentTimeMillis();
        _timingLog.TechLog(
                "UMTS Start " + startTime + " Stop " + endTime + " Diff > " + (endTime - startTime) + " CF " + cf);
        // Ends when setFrame sees the 21st TopN frame after the reset.
        while (!_WaitForMeas.boolWait(500))
        {
            // wait until enough updates have arrived
        }
        _WaitForMeas.clear();
        _ts.TechLog("UMTS Center: " + cf / 1e6 + " Valid: " + _validScs + " Updates: " + _updateCount);
        // _updateCount is at least 21 here. E.g. 11 valid of 21 gives 0.52 and reports a carrier;
        // 10 of 21 gives 0.48 and does not.
        if ((double) _validScs / (double) _updateCount >= .5)
        {
            return true;
        }
        return false;
    }

    @Override
    public void setFrame(FrameBase frame)
    {
        if (frame instanceof TagFrame)
        {
            TagFrame tag = (TagFrame) frame;
            // Logs the previously stored tag, then stores the new one.
            _ts.TechLog("umtsTag " + _tag_value + " CF in Khz " + _currentCfKhz);
            _tag_value = tag.Tag;
        }

        // Every TopN frame adds to the counters whatever carrier it reports; only the
        // acknowledgement needs a match.
        if (frame instanceof UmtsScramblingCodeTopNFrame)
        {
            WaitForStartMeas.set();
            UmtsScramblingCodeTopNFrame umtsFrame = (UmtsScramblingCodeTopNFrame) frame;
            System.out.println("UMTS carrier " + umtsFrame.Carrier + " current CF  " + ConvertToHz(_currentCF));
            // Exact match against the Hz value of _currentCF, which StartMeasurement sets before
            // calling scanCf.
            if (umtsFrame.Carrier == ConvertToHz(_currentCF))
            {
                WaitForAck.set();
            }
            _updateCount++;
            // Valid means at least one scrambling code, the first above zero.
            if (umtsFrame.ScramblingCode.length > 0 && umtsFrame.ScramblingCode[0] > 0)
            {
                _validScs += 1;
            }
            // Set on the 21st frame and again on each later one.
            if (_updateCount > 20)
            {
                _WaitForMeas.set();
            }
        }
    }

    /**
     * Builds the scan order from the trimmed CurrentEdges. Each edge narrower than 5 gives its
     * midpoint as a hot centre, each wider edge gives points 5 apart starting 0.7 in from
     * StartEdge, and each frequency within 0.7 of a centre goes to moveFreqToBeginning. The result
     * replaces the scan list in StartMeasurement.
     */
    static List<Double> reorderList(List<Double> tmp)
    {
        List<Double> hotCenter = new ArrayList<Double>();
        for (Edge e : ScanForEdges.CurrentEdges)
        {
            if (e.Width < 5)
            {
                // Midpoint, e.g. an edge from 2110 to 2114 gives 2112; frequencies strictly
                // between 2111.3 and 2112.7 qualify.
                double center = (e.StopEdge - e.StartEdge) / 2 + e.StartEdge;
                hotCenter.add(center);
                for (double f : tmp)
                {
                    if (Math.abs(f - center) < .7)
                    {
                        tmp = moveFreqToBeginning(f, tmp);
                    }
                    ;
                }
            }
            else
            {
                _ts.TechLog("Found Band with width > 5 moving frequencies to beginning starting with  " + e.StartEdge);
                double center;
                // 4.2/2 − 4.2/3 = 2.1 − 1.4 = 0.7; an edge from 2110 to 2125 gives centres near
                // 2110.7, 2115.7 and 2120.7.
                double delta = UMTScfoffset / 2 - (UMTScfoffset / 3);
                for (double startPoint = e.StartEdge + delta; startPoint < e.StopEdge; startPoint += 5)
                {
                    center = startPoint;
                    hotCenter.add(center);
                    for (double f : tmp)
                    {
                        if (Math.abs(f - center) < .7)
                        {
                            _ts.TechLog("Moving points <> .7 around  " + center);
                            tmp = moveFreqToBeginning(f, tmp);
                        }
                        ;
                    }

                }
            }
        }
        return tmp;
    }

}
