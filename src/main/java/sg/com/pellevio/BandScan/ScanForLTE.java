/*
 * Runs the LTE part of a band scan. It builds candidate centre frequencies in MHz from a CSV list
 * or from known carriers, trimmed to the selected band and to measured edges. It tunes one
 * receiver measurement to each candidate and counts the frames the receiver hands to setFrame. It
 * then decides from the share of frames carrying a cell id whether a carrier exists. The
 * constructor picks the bandwidths, and StartMeasurement registers the listener and loops those
 * bandwidths through LTECFBuilder, bandFilter and runit. scanCf blocks on BoolSem flags that only
 * setFrame sets, so frames must keep arriving while it waits. Found carriers go into static lists
 * and TechDefs.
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
import sg.com.pellevio.mrxapi.frames.GpsFrame;
import sg.com.pellevio.mrxapi.frames.LteChannelFrame;
import sg.com.pellevio.mrxapi.frames.LteMibSibFrame;
import sg.com.pellevio.mrxapi.frames.LteTopNListFrame;
import sg.com.pellevio.mrxapi.frames.TagFrame;
import sg.com.pellevio.mrxapi.measurements.Lte;
import sg.com.pellevio.mrxapi.measurements.Measurement;

public class ScanForLTE extends ScanUtilities implements CollectMeasurementData,SetFrameEvent  {
		
		/**
		 * Working candidate list in MHz. It is reassigned many times: from the CSV, known
		 * carriers, LTECFBuilder, RemoveCfs and bandFilter.
		 */
		public List<Double> AvailableFreqs = new ArrayList<Double>();
		
		/**
		 * Set by setFrame once enough frames have been counted for the current CF, and awaited
		 * with no timeout in scanCf.
		 */
		public BoolSem _WaitForMeas = new BoolSem();
		/**
		 * A second, separate read of the CSV. LTECFBuilder can restart from the full list for each
		 * bandwidth even after AvailableFreqs has been narrowed.
		 */
		private List<Double> _lTEInitAvailableFreqs;
		
		/**
		 * Centre frequencies in MHz where a carrier was confirmed, one list per bandwidth. Being
		 * static, they outlive this instance and feed redefineEdge and bandFilter. The "1Mhz"
		 * lists hold 1.4 MHz carriers, because runit picks the list with (int) 1.4, which is 1.
		 */
		public static List<Double> Found1MhzPCI = new ArrayList<Double>();
		public static List<Double> Found3MhzPCI = new ArrayList<Double>();
		public static List<Double> Found5MhzPCI = new ArrayList<Double>();
		public static List<Double> Found10MhzPCI = new ArrayList<Double>();
		public static List<Double> Found15MhzPCI = new ArrayList<Double>();
		public static List<Double> Found20MhzPCI = new ArrayList<Double>();
		
		/**
		 * TDD counterparts of the lists above, filled instead of them when UseTDD is true.
		 */
		public static List<Double> Found1MhzTDDPCI = new ArrayList<Double>();
		public static List<Double> Found3MhzTDDPCI = new ArrayList<Double>();
		public static List<Double> Found5MhzTDDPCI = new ArrayList<Double>();
		public static List<Double> Found10MhzTDDPCI = new ArrayList<Double>();
		public static List<Double> Found15MhzTDDPCI = new ArrayList<Double>();
		public static List<Double> Found20MhzTDDPCI = new ArrayList<Double>();

		/**
		 * Bandwidths in MHz to try, widest first unless reversed for a rescan.
		 */
		private List<Double> _lteBands;
	    /**
	     * Selected band limits in MHz, taken as Center minus or plus Span/2.
	     */
	    private double _beginBand;
	    private double _endBand;
	    private MrxReceiver _receiver;
	    private Measurement _meas;

	    /**
	     * Counts TopN frames whose channel equals _currentCf. It is the denominator of the success
	     * ratio in scanCf.
	     */
	    private int _updateCount;
	    /**
	     * Counts channel frames whose tag matches _currentCfKhz. Exceeding LTENumFrames ends the
	     * wait for a CF.
	     */
	    private int _updateCount2;
	    /**
	     * Counts GPS frames. Exceeding LTENumFrames also ends the wait, so a CF with no TopN
	     * traffic still finishes.
	     */
	    private int _gpsUpdateCount2;
	    /**
	     * Counts TopN frames whose first entry has a cell id of 0 or more. It is the numerator of
	     * the success ratio.
	     */
	    private int _validPci;
	    /**
	     * Fractional tolerance around the usable bandwidth when LTECFBuilder matches edge widths.
	     */
	    public double LTEBandOffset = .1;
	    /**
	     * With 30, the wait ends on the 31st counted channel or GPS frame, because the checks use
	     * strictly greater than.
	     */
	    public int LTENumFrames = 30;
	    
	    public boolean UseTDD = false;

	    /**
	     * The measurement is started only in the first runit call that has candidates. That call
	     * also prepends _startFreq.
	     */
	    private boolean _firstTime = true;

	    /**
	     * Current CF in Hz. TopN frames are accepted only when their Channel equals it.
	     */
	    private double  _currentCf;
	    /**
	     * Current CF in kHz, also written as the measurement's tag. Channel frames whose TagFrame
	     * value differs are rejected, e.g. 1842.5 MHz gives 1842500.
	     */
	    private int _currentCfKhz;
	    /**
	     * Copy of the known-carrier frequencies, used by LTECFBuilder as its base list when known
	     * carriers are in use.
	     */
	    List<Double> _knownFreqs;

	    /**
	     * First CF and tag set on the measurement. It is prepended to the scan list on the first
	     * run and is scanned even when it lies outside the band.
	     */
	    private double _startFreq;
	    
	    /**
	     * Set by setFrame for a channel frame tagged with the current CF. scanCf waits on it to
	     * know the retune took effect.
	     */
	    public BoolSem WaitForAck = new BoolSem();
	    /**
	     * Set by any channel or TopN frame. runit waits on it to know the measurement started.
	     */
	    public BoolSem WaitForStartMeas = new BoolSem();
	    /**
	     * Set by scanCf only after the counters are reset, so setFrame cannot end the wait on
	     * counts left from the previous CF.
	     */
	    public BoolSem WaitForResetCounter = new BoolSem();
	    /**
	     * The loops test _currentWait++ > MaxWait, so with 30 a retry happens after 32 missed 500
	     * ms waits, about 16 seconds.
	     */
	    public int MaxWait = 30;
		private int _currentWait;
	    /**
	     * Result-mask bits ORed together in StartMeasurement: 4 | 32768 | 65536 = 98308.
	     */
	    int LTE_TOPN_CHANNELS = 4;
	    int LTE_CHANNELS = 32 * 1024;
	    int TAG = 64 * 1024;

	    /**
	     * LTE entries from the known carriers, with the band text cut to the part after "-".
	     */
	    private static List<MeasurementController.StructCarriers> _lTECarriers = new ArrayList<MeasurementController.StructCarriers>();
	    /**
	     * Latest MIB decode, filled by setFrame and replaced with a fresh object by scanCf for
	     * each CF. runit stores a clone of it in LteInfoList when a carrier is confirmed.
	     */
	    private StructLTE _tmpLte = new StructLTE();
	    protected static List<StructLTE> LteInfoList = new ArrayList<StructLTE>();

	    /**
	     * Tag from the most recent TagFrame. setFrame compares it with _currentCfKhz when a
	     * channel frame arrives.
	     */
	    private int _tag_value = 0;

	    /**
	     * Adds bandwidths in the order 20, 15, 10, 5, 3, 1.4 for each tech enabled in ScanTechs,
	     * and raises the matching MeasurementController flags. A rescan reverses the order so the
	     * narrowest go first.
	     */
	    public ScanForLTE() {
	        _firstTime = true;
	        _lteBands = new ArrayList<Double>();

	        if (ReadInCSV.ScanTechs.contains("LTE20")) {
	            _lteBands.add(20.0);
	            MeasurementController.ScanLTE20 = true;
	        }
	        if (ReadInCSV.ScanTechs.contains("LTE15")) {
	            _lteBands.add(15.0);
	            MeasurementController.ScanLTE15 = true;
	        }
	        if (ReadInCSV.ScanTechs.contains("LTE10")) {
	            _lteBands.add(10.0);
	            MeasurementController.ScanLTE10 = true;
	        }
	        if (ReadInCSV.ScanTechs.contains("LTE5")) {
	            _lteBands.add(5.0);
	            MeasurementController.ScanLTE5 = true;
	        }
	        if (ReadInCSV.ScanTechs.contains("LTE3")) {
	            _lteBands.add(3.0);
	            MeasurementController.ScanLTE3 = true;
	        }
	        if (ReadInCSV.ScanTechs.contains("LTE14")) {
	            _lteBands.add(1.4);
	            MeasurementController.ScanLTE14 = true;
	        }
	        
	        if (MeasurementController.RescanLTE){
	            Collections.reverse(_lteBands);
	        }

	        GetFrequencies();
	        _WaitForMeas.clear();

	    }

	    /**
	     * Reads the CSV twice, giving AvailableFreqs and the pristine copy as two separate lists.
	     */
	    @Override
	    public void GetFrequencies() {
	        AvailableFreqs = ReadInValues("LTEFreqs.csv");
	        _ts.TechLog(" LTE number of freqs starting at " + AvailableFreqs.size() );

	        _lTEInitAvailableFreqs = ReadInValues("LTEFreqs.csv");
	    }

	    /**
	     * Registers the listener before any measurement exists, so no frame is missed. It then
	     * removes spectrum held by earlier finds from the edges and builds the candidate list. It
	     * creates and configures one LTE measurement and runs every bandwidth. Last it stops and
	     * deletes the measurement and unregisters the listener.
	     */
	    @Override
		public void StartMeasurement(MrxReceiver receiver) {
	    	
	    	MrxReceiver.addSetFrameListener(this);
	    	
	        LTE_TOPN_CHANNELS = 4;
	        
	        if (RunParameters.AssumeKnownCarriers()) 
	        	KnownCarriers.UpdateCarriers();

	        _ts.TechLog(" Current LTE Edges");
		
	        ScanForEdges.LogEdges("Current LTE Edges",ScanForEdges.InitialEdges);
	        
	        // Each call takes the previous result. The chain starts from InitialEdges, so edges
	        // removed on an earlier call are rebuilt from scratch.
	        ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.InitialEdges, ScanForUMTS.FoundCfs, ScanForUMTS.UMTScfoffset);
	        ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, ScanForCDMA.FoundCDMACfs, ScanForCDMA.CDMAPCScfoffset);
	        ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, ScanForCDMA.FoundEVDOCfs, ScanForCDMA.CDMAPCScfoffset);
	        ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, Found1MhzPCI, 1.4);
	        ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, Found3MhzPCI, 3.0);
	        ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, Found5MhzPCI, 5.0);
	        ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, Found10MhzPCI, 10.0);
	        ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, Found15MhzPCI, 15.0);
	        ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, Found20MhzPCI, 20.0);
	        
	        ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, Found1MhzTDDPCI, 1.4);
	        ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, Found3MhzTDDPCI, 3.0);
	        ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, Found5MhzTDDPCI, 5.0);
	        ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, Found10MhzTDDPCI, 10.0);
	        ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, Found15MhzTDDPCI, 15.0);
	        ScanForEdges.CurrentEdges = redefineEdge(ScanForEdges.CurrentEdges, Found20MhzTDDPCI, 20.0);

	        
	        ScanForEdges.LogEdges("LTE Edges after found techs cfs Removed",ScanForEdges.CurrentEdges);

	        // Optionally drops edges that RemoveSpikey, using the peak ratio, treats as possible
	        // GSM.
	        if (RunParameters.RemoveSpikey())
	        {
	        	_ts.TechLog("Using Peak Ratio value of " + RunParameters.PeakRatio() + " to eliminate possible GSM");
	        	ScanForEdges.CurrentEdges = RemoveSpikey(ScanForEdges.CurrentEdges);
	        	 ScanForEdges.LogEdges("Edges after removing Spikey (GSM)",ScanForEdges.CurrentEdges);
	        }
	        
			// Known carriers replace the CSV list. AvailableFreqs then refers to the same list as
			// KnownLTEFreqs, so the sort below reorders that list too.
			if (KnownCarriers.KnownLTE)
			{
				AvailableFreqs = KnownCarriers.KnownLTEFreqs;
				_knownFreqs = new ArrayList<Double>(AvailableFreqs);

				// Keeps only carriers whose band text starts with "Lte" before "-", storing the
				// part after it, e.g. "Lte-10" becomes "10". If cloning fails, subName1 stays
				// empty and the carrier is skipped.
				for (MeasurementController.StructCarriers tmp : KnownCarriers.KnownCarriers) {	
		    		String splitBy = "-";
		    		String subName1 = "";
		    		MeasurementController.StructCarriers tmp2 = null;
		    		try {
		    			tmp2 = (MeasurementController.StructCarriers)tmp.clone();
			    		subName1 = tmp2.band.split(splitBy)[0];						
					} catch (CloneNotSupportedException e) {
						_ts.TechLog(e.toString());
					}

					if (subName1.equals("Lte")){
						tmp2.band = tmp.band.split(splitBy)[1];
						_lTECarriers.add(tmp2);
					}
											
				}
					
	        	_ts.TechLog("Overwrite Available freqs with known carriers LTE freqs total is " + AvailableFreqs.size());
	        } 
			
	        Collections.sort(AvailableFreqs);
	        OutputFreqs("Initial LTE Freqs", AvailableFreqs);

	        // E.g. Center 1850 and Span 100 give a band of 1800 to 1900 MHz.
	        _beginBand = MeasurementController.SelectedBand.Center - MeasurementController.SelectedBand.Span / 2.0;
	        _endBand = MeasurementController.SelectedBand.Center + MeasurementController.SelectedBand.Span / 2.0;
	        
	        _startFreq = 599.0;

	        // Known carriers without a threshold keep every frequency; otherwise removeFreqs is
	        // given the band limits.
	        if (KnownCarriers.KnownLTE && !RunParameters.UseThreshold())
	        {
	        	_ts.TechLog("Not using threshold for Known Carriers");
	        	
	        }else
		        AvailableFreqs = removeFreqs(_beginBand, _endBand, AvailableFreqs);

	        Collections.sort(AvailableFreqs);

	        OutputFreqs("LTEFreqs in the band",AvailableFreqs);

	        _receiver = receiver;

	        _ts.TechLog("Creating LTE Measurement");

	        // TOPN is set to 1, so each TopN frame's first entry is the cell that setFrame tests.
	        _meas = _receiver.addMeasurement(MeasurementTypes.LTE);
	        
	        _meas.setProperty(Lte.TOPN, 1);
	        _meas.setResultMask(LTE_TOPN_CHANNELS | LTE_CHANNELS | TAG);

	        _ts.TechLog("Set initial LTE CF to first freq in band" + ConvertToHz(_beginBand));
	        _meas.setProperty(Lte.CARRIER_FREQ, _startFreq);
	        _ts.TechLog("Set CF to " + _startFreq);

	        // Property 200 carries the tag. It is set here to _startFreq and later, in scanCf, to
	        // the CF in kHz.
	        _meas.setProperty(200, _startFreq);
	        _ts.TechLog("Set tag " + _startFreq);
			
			_WaitForMeas.clear();
			
			// TDD mode is set before the measurement starts. runit also uses UseTDD to file found
			// carriers in the TDD lists.
			if(UseTDD)
				_meas.setProperty(Lte.TYPE, Lte.LTE_TYPE_TDD);
			
	        if (RunParameters.UseMib()) {
		        _meas.setProperty(Lte.MIB_SIB_ENABLE, 1);
		        _ts.TechLog("Set tag MIB_SIB_ENABLE ");
		    }

	        _updateCount = 0;
	        _validPci = 0;


	            // The loop checks AppRunning per bandwidth, so a stop request skips the remaining
	            // bandwidths but still reaches the cleanup below.
	            for (Double bandWidth : _lteBands) {
	                if (MainForm.AppRunning) {

	                    _ts.TechLog("Scanning LTE Band " + bandWidth);

	                    // Each tech has a guard band which is a percent of the tech size
	                    double lteChannelBand = bandWidth;
	                    // Usable width is 90% of the nominal bandwidth, e.g. 10 becomes 9. 1.4 MHz
	                    // uses 1.08 instead.
	                    double guardBand = lteChannelBand * .1;
	                    double lteActualBand = lteChannelBand - guardBand;

	                    if (lteChannelBand == 1.4)
	                        lteActualBand = 1.08;

	                    // Known carriers without a threshold: candidates are the carriers whose
	                    // band parses equal to this bandwidth, converted from Hz to MHz. A band
	                    // text that is not a number makes parseDouble throw.
	                    if (KnownCarriers.KnownLTE && !RunParameters.UseThreshold())
	                    {
	                    	AvailableFreqs = new ArrayList<Double>();
	                    	for (MeasurementController.StructCarriers tmp : _lTECarriers) {
	                    		if (Double.parseDouble(tmp.band) == bandWidth){
	                    			AvailableFreqs.add(tmp.frequency/1000000.0);
	                    		}
							}
		                	_ts.TechLog("Not using threshold for Known Carriers");

	                    }else
	                    	LTECFBuilder(lteChannelBand, lteActualBand, ScanForEdges.CurrentEdges);
	                    
	                    // Removes candidates lying within any carrier already found, including
	                    // those found on earlier bandwidths in this run.
	                    bandFilter();
	                    
	                    OutputFreqs("LTE Freqs for " +  bandWidth.toString(),AvailableFreqs);

	                    runit(bandWidth);
	                }
	            }

	        _ts.TechLog("Stopping LTE");
	        MainForm.theStatus.StatusSetText("Stopping LTE");
	        _receiver.stopMeasurements();
	        _receiver.deleteMeasurement(_meas);
	        MrxReceiver.deleteSetFrameListener(this);
	    }

	    
	    /**
	     * Runs for every frame the receiver delivers. Tag and MIB frames only update state.
	     * Channel and GPS frames drive the acknowledgement and the end of a CF's wait. TopN frames
	     * for the current CF are counted toward the success ratio.
	     */
	    @Override
	    public void setFrame(FrameBase frame){

	        if (frame instanceof TagFrame) {
	            TagFrame tag = (TagFrame) frame;
	            _tag_value = tag.Tag;
	        }

	        if (frame instanceof LteMibSibFrame) {          
	            // Keeps the upper 16 bits unsigned. runit divides this by 4096 to get the
	            // bandwidth code, e.g. 16384 / 4096 = 4, which maps to 5 MHz.
	            _tmpLte.Mib = ((LteMibSibFrame) frame).Mib >>> 16;
	            _tmpLte.Pci = ((LteMibSibFrame) frame).CellId;
	            _tmpLte.AntennaNum = Integer.toString(((LteMibSibFrame) frame).AntennaeNum);
	        }
	        
	        if (!(frame instanceof LteTopNListFrame)) {
	            if (frame instanceof LteChannelFrame) {
	            	// Set before the tag check, so any channel frame proves the measurement is
	            	// running, even one for the old CF.
	            	WaitForStartMeas.set();
	            	_ts.TechLog("Tag " + _tag_value + " CF in Khz " + _currentCfKhz + " _updateCount2 " + _updateCount2);
	                // A frame still tagged with the previous CF gives no acknowledgement and is
	                // not counted.
	                if (_currentCfKhz != _tag_value){
	                	_ts.TechLog("WRONG CHANNEL FRAME");
	                    return;
	                }
	                	
	                
	                WaitForAck.set();
	                _updateCount2++;

	            }

	            if (frame instanceof GpsFrame) {
	                _gpsUpdateCount2++;
	            }

	            // Ends the wait when GPS frames alone pass LTENumFrames. scanCf resets this count
	            // after each acknowledgement.
	            if (_gpsUpdateCount2 > LTENumFrames) {
	                System.out.println("gpsUpdateCount2 > LTENumFrames gpsUpdateCount2 " + _gpsUpdateCount2);
	                
	            	_ts.TechLog("gpsUpdateCount2 > LTENumFrames gpsUpdateCount2 " + _gpsUpdateCount2);
	                _WaitForMeas.set();
	                _ts.TechLog(" gps _WaitForMeas.set() ");
	            }
	            
	            _ts.TechLog(_updateCount2 + " > " + LTENumFrames);

	            
	            // The one-millisecond wait succeeds only after scanCf has reset the counters for
	            // this CF. Clearing it afterwards lets this branch fire once per CF; the && means
	            // it is tested only once the count passes the limit.
	            if (_updateCount2 > LTENumFrames && WaitForResetCounter.boolWait(1))
	            {
	            	_ts.TechLog("_updateCount2 > LTENumFrames Update count2 " + _updateCount2 + " > " + LTENumFrames );
	            	_WaitForMeas.set();
	            	_ts.TechLog("_WaitForMeas.set() ");
	            	WaitForResetCounter.clear(); 
	            	_ts.TechLog("WaitForResetCounter.clear() ");
	            	
	            }
	            
	            return;
	        }
			// We only count valid frames for the current CF
		    WaitForStartMeas.set();
	        LteTopNListFrame lteFrame = (LteTopNListFrame) frame;
	        // TopN frames for any other channel are ignored and are neither counted nor used for
	        // MIB matching.
	        if (_currentCf != lteFrame.Channel) {
	            _ts.TechLog("WRONG TOPN FRAME");
	            return;
	        }

	        _updateCount++;

	        _ts.TechLog("LTE Frame " + _updateCount + " for CF " + _currentCf);

	        // The first entry is the only one that decides validity. A negative cell id means no
	        // cell on that frame.
	        if (lteFrame.DataList.get(0).CellId >= 0) {
	            _validPci++;
	            
	            _ts.TechLog("Valid PCIs > " + _validPci);
	            _ts.TechLog("Valid MibPCI > " + _tmpLte.Pci);
	            _ts.TechLog("Valid CellId[0] > " + lteFrame.DataList.get(0).CellId);
	            
		        for (int j = 0; j < lteFrame.N; j++){
		            _ts.TechLog("Channel - PCI - AntPorts " + lteFrame.Channel + " - " +
		            		lteFrame.DataList.get(j).CellId + " - " + lteFrame.NumAnt);
		            
		        }
	            
	            // The MIB cell id matching the TopN cell id confirms the carrier at once. The
	            // counts are forced to 20 valid of 21, a ratio of 0.95, and the count above 20
	            // ends the wait below. The frequency is stored in MHz so runit can compare it with
	            // its cf.
	            if ((_tmpLte.Pci == lteFrame.DataList.get(0).CellId) & _tmpLte.Mib > 0){
	            	_tmpLte.Frequency = _currentCf/1000000;	
	            	_ts.TechLog("Setting Mib Frequency to " + _tmpLte.Frequency);	            	
	            	
	            	_ts.TechLog("LTE PCI = Mib PCI so count it as a valid carrier");
	            	_validPci = 20;
	            	_updateCount = 21;
	            
	            }else{
	            	_ts.TechLog("Can't set Mib Frequency " + 
	            			"CellId - MibPCI - Mib "+
	            			lteFrame.DataList.get(0).CellId + "-" +
		            		_tmpLte.Pci + "-" +
		            		_tmpLte.Mib 
	            			);
	            	if (_tmpLte.Mib <= 0)
	            		_ts.TechLog("Mib not valid");
		            
	            }

			}

	        System.out.println("Update count2 " + _updateCount2 + "Update count " + _updateCount);

	        // The wait also ends after 21 TopN frames for the current CF.
	        if (_updateCount > 20) {
	                    _WaitForMeas.set();
	    	            _ts.TechLog("_updateCount > 20 _WaitForMeas.set() ");
	        }
	    
	    }
	    
	    /**
	     * Turns measured edges into candidate CFs for one bandwidth. It keeps edges whose width
	     * fits, takes the base frequency list, and collects the frequencies inside a window around
	     * each edge's centre. Frequencies within 0.2 MHz of a centre are put first, so they are
	     * scanned first.
	     */
	    private void LTECFBuilder(double channelBandWidth, double actualBandWidth, List<Edge> currentEdges){
	        // For 10 MHz (usable 9) with offset 0.1, widths strictly between 8.1 and 9.9 * 1.5 =
	        // 14.85 are accepted.
	        double _lteOffsetLow = actualBandWidth - actualBandWidth * LTEBandOffset;
	        double _lteOffsetHigh = actualBandWidth + actualBandWidth * LTEBandOffset;

	        // Keep only edges whose width fits this LTE bandwidth
	        List<Edge> tmpEdge = new ArrayList<Edge>();
	        for (Edge e : currentEdges) {
	            if (e.Width > _lteOffsetLow && e.Width < _lteOffsetHigh * 1.5) {
	                tmpEdge.add(e);
	            }
	        }
	        // Only the local reference is replaced; the caller's edge list is unchanged.
	        currentEdges = tmpEdge;

	        _ts.TechLog("There are " + currentEdges.size() + " Possible bands for " + channelBandWidth + "Mhz LTE");
	        if (currentEdges.size() == 0) {
	            _ts.TechLog("No edges found for " + channelBandWidth + "Mhz LTE");
	            // With no fitting edges the candidate list is empty, so runit scans nothing unless
	            // it is the first run.
	            AvailableFreqs = new ArrayList<Double>();
	            return;
	        }

	        

	        // Restarts from the full known or CSV list, so narrowing done for a previous bandwidth
	        // does not carry over.
	        if (KnownCarriers.KnownLTE)
	        {
	        	AvailableFreqs = _knownFreqs;
	        } else
	        	AvailableFreqs = _lTEInitAvailableFreqs;
	        
	        OutputFreqs("Initial LTE " + channelBandWidth + "Mhz List",AvailableFreqs);

	        List<Double> tmpCFs = new ArrayList<Double>();
	        for (Edge e : currentEdges) {
	            // E.g. StartEdge 1805 with usable width 9 gives centre 1809.5. A 10 MHz scan width
	            // of 2.2 then gives the window 1808.4 to 1810.6.
	            double center = e.StartEdge + actualBandWidth/ 2;
	            double scanWidth = 1;
	            double rescanFactor = 1;
	            
	            if (MeasurementController.RescanLTE) rescanFactor = 2;
	            
	            if (channelBandWidth >= 10)
	            {
	            	switch((int)channelBandWidth)
	            	{         		
	            		case 10:
	            			scanWidth = 2.2 * rescanFactor;
	            			break;
	            		case 15:
	            			scanWidth = 3.4 * rescanFactor;
	            			break;
	            		case 20:
	            			scanWidth = 4.4 * rescanFactor;
	            			break;
	            	}
	            	_ts.TechLog("Setting scan width around center to " + scanWidth);
	            }
	            double lowCF = center - scanWidth/2;
	            double highCF = center + scanWidth/2;

	            _ts.TechLog("Center " + center + " LowCF " + lowCF + " highCF " + highCF + " actualBandWidth " + actualBandWidth + " startEdge " + e.StartEdge);

	            // A frequency can be added once per edge whose window holds it; runit later
	            // removes such repeats. Since the half-width is at least 0.5, any frequency within
	            // 0.2 of the centre is already in tmpCFs when it is moved.
	            for (double _cf : AvailableFreqs) {
	                if (_cf > lowCF && _cf < highCF) {
	                    tmpCFs.add(_cf);
	                }
					if (Math.abs(_cf - center) < .2){
		                tmpCFs = moveFreqToBeginning(_cf, tmpCFs);
					}
	            }
	        }
	        AvailableFreqs = tmpCFs;
	        OutputFreqs("Final LTE " + channelBandWidth + "Mhz List",AvailableFreqs);
	    }

	    /**
	     * Scans each candidate for one bandwidth. It starts the measurement on first use, then
	     * calls scanCf per CF. For each carrier found it builds a TechDef and removes the covered
	     * CFs from AvailableFreqs, so later CFs in the loop are skipped.
	     */
	    private void runit(double bandWidth) {
	    	// Frequencies off the half-MHz grid are scanned last
	    	List<TechDef> tmpList = new ArrayList<TechDef>();
	        double f;
	        _beginBand = MeasurementController.SelectedBand.Center - MeasurementController.SelectedBand.Span / 2.0;
	        _endBand = MeasurementController.SelectedBand.Center + MeasurementController.SelectedBand.Span / 2.0;

	        int counter = 0;
	        
	        List<Double> LTECFs = new ArrayList<Double>(AvailableFreqs);
	        OutputFreqs("LTE before mod .5", LTECFs);
	        for (double cf : LTECFs) {
	        	f = cf;
	        	// E.g. 1842.5 stays in place, while 1842.7 leaves a remainder and is moved to the
	        	// end.
	        	if (f % .5 != 0){
	        		LTECFs = moveFreqToEnd(f, LTECFs);
	        	}
	        }
	        OutputFreqs("LTE  after  mod .5", LTECFs);

	            // Waits in 500 ms steps for the first frame. After 32 misses the measurement is
	            // deleted, recreated with TOPN, mask and start CF, and the wait restarts after a 5
	            // second pause.
	            if (_firstTime && AvailableFreqs.size() > 0) {
	    	        _ts.TechLog("Starting LTE");
	    	        _mrxlog.MrxLog("Starting LTE");
	                MainForm.theStatus.StatusSetText("Starting LTE with " + AvailableFreqs.size() + " available frequencies");
	                _receiver.startMeasurements();
	                
	                WaitForStartMeas.clear();
	                _currentWait = 0;
	                while(!WaitForStartMeas.boolWait(500))
					{
	                	if (_currentWait++ > MaxWait)
	                	{
	    	        	    _receiver.deleteMeasurement(_meas);		// the one that did not start
	    	        	    _meas = _receiver.addMeasurement(MeasurementTypes.LTE);
	    	        	    _meas.setProperty(Lte.TOPN, 1);
	    	        	    _meas.setResultMask(LTE_TOPN_CHANNELS | LTE_CHANNELS | TAG);
	    	        	    _ts.TechLog("Set initial LTE CF to first freq in band" + ConvertToHz(_beginBand));
	    	    		    _meas.setProperty(Lte.CARRIER_FREQ, _startFreq);
	
	                	    
	        	            _ts.TechLog("Max wait for measurement to start. Trying again");
	        	    	    System.out.println("Max wait for measurement to start. Trying again");
	        	    	    _currentWait = 0;
		        	    	try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
	        	                _ts.TechLog("Exception trying to sleep");
							}
	                	}
	                	System.out.println("Waiting for LTE to start");
					}
	 	            
	                // The start frequency goes first in both lists, so it is the first CF scanned
	                // and passes the lookup below.
	                LTECFs.add(0, _startFreq);
	                AvailableFreqs.add(0, _startFreq);

            	    _firstTime = false;
	            }
	            // Removes repeated CFs, keeping the first occurrence and its order.
	            LTECFs = new ArrayList<Double>(new LinkedHashSet<Double>(LTECFs));
	            for (double cf : LTECFs) {
	                if (MainForm.AppRunning) {
	                	// A CF no longer in AvailableFreqs, because an earlier find removed it,
	                	// gets tmpCf 0 and is skipped.
	                	int idx = AvailableFreqs.indexOf(cf);
	                	double tmpCf;
	                	if (idx == -1){
	                		tmpCf = 0;
	                	}
	                	else
	                		tmpCf = AvailableFreqs.get(idx);
	                	
	                    // Reads as (inside band and still available) or the start frequency, so
	                    // _startFreq is scanned regardless of the band.
	                    if ((cf > _beginBand && cf < _endBand) && (tmpCf > 0) || cf == _startFreq) {
	           	            _ts.TechLog("Scanning " + cf + " - " + counter++);

	                    	if (scanCf(_meas, ConvertToHz(cf))){

	                		_ts.TechLog("Found PCI at " + cf);

	                		int mibBandWidth = 0;
	                		double originalBandWidth = bandWidth;
	                		
	                		_ts.TechLog("Mib freq-Mib " + 
		                			_tmpLte.Frequency + "-" +
		                			_tmpLte.Mib 
		                			);
	                		
	                		// Only a MIB confirmed for this same cf in setFrame may override the
	                		// bandwidth. Its data is stored in LteInfoList.
	                		if ((_tmpLte.Frequency == cf) & _tmpLte.Mib > 0){
	                			try {
	    							LteInfoList.add((StructLTE) _tmpLte.clone());
	    						} catch (CloneNotSupportedException e) {
	    							e.printStackTrace();
	    						}

		                		mibBandWidth = _tmpLte.Mib/4096;
		        	            _ts.TechLog("Mib Bandwidth is " + mibBandWidth);
		        	            _ts.TechLog("Mib  is " + _tmpLte.Mib);
		        	            _ts.TechLog("Mib freq is " + _tmpLte.Frequency);
		        	            _ts.TechLog("Mib NumAntenna is " + _tmpLte.AntennaNum);
		        	            double mibBWValue = 0;
		        	            
		        	            // Codes 0, 2, 4, 6, 8 and 10 map to 1.4, 3, 5, 10, 15 and 20 MHz.
		        	            // Any other code leaves mibBWValue at 0 and the bandwidth
		        	            // unchanged.
		        	            switch (mibBandWidth)
		        	            {
			        	            case 0:
			        	            	mibBWValue = 1.4;
			        	            	break;
			        	            case 2:
			        	            	mibBWValue = 3;
			        	            	break;
			        	            case 4:
			        	            	mibBWValue = 5;
			        	            	break;
			        	            case 6:
			        	            	mibBWValue = 10;
			        	            	break;
			        	            case 8:
			        	            	mibBWValue = 15;
			        	            	break;
			        	            case 10:
			        	            	mibBWValue = 20;
			        	            	break;	        	            	
			        	            	
		        	            }
		        	            
		        	            if (mibBWValue > 0){
		        		            bandWidth = mibBWValue;
		        	            }
	                		}
	                		
	                        TechDef newTech = new TechDef();
	               			newTech.TechType  = TechDef.LteEnum(bandWidth);
	               			if (UseTDD)
	               				newTech.TechType  = TechDef.LteEnum(bandWidth, UseTDD);
	               			newTech.CenterFrequency = cf;

	               	        // The TechDef width is 90% of the nominal bandwidth (1.08 for 1.4),
	               	        // centred on cf.
	               	        double lteActualBand = bandWidth - bandWidth * .1;
	               	     
	               	        if (bandWidth == 1.4)
	               	            lteActualBand = 1.08;

	               	        newTech.BandWidth = lteActualBand;

	                        newTech.Start = newTech.CenterFrequency - newTech.BandWidth / 2;
	                        newTech.End = newTech.CenterFrequency + newTech.BandWidth / 2;

	                        tmpList.add(newTech);

	                        // Eliminate frequencies that are in the found band
	                        Double _startEdge = Math.round((cf - bandWidth / 2) * 100D) / 100D;
	                        Double _stopEdge = Math.round((cf + bandWidth / 2) * 100D) / 100D;

	                        _ts.TechLog("Found PCI at " + cf + " removing CFs " + _startEdge + "-" + _stopEdge);

	                        AvailableFreqs = RemoveCfs(_startEdge, _stopEdge,"Found CFs", AvailableFreqs);
	                		Collections.sort(AvailableFreqs);
	                		
	                		OutputFreqs("LTE After removed around found CF ", AvailableFreqs);
	                		
	                		// The int cast sends 1.4 to case 1, so 1.4 MHz finds go to the "1Mhz"
	                		// lists.
	                		int intBandWidth = (int) bandWidth;
	                		switch(intBandWidth)
	                		{
	                			case 1:
	                				if (UseTDD)
	                					Found1MhzTDDPCI.add(cf);
	                				else
	                					Found1MhzPCI.add(cf);
	                				break;
	                			case 3:
	                				if (UseTDD)
	                					Found3MhzTDDPCI.add(cf);
	                				else
	                					Found3MhzPCI.add(cf);
	                				break;                				
	                			case 5:
	                				if (UseTDD)
	                					Found5MhzTDDPCI.add(cf);
	                				else
	                					Found5MhzPCI.add(cf);
	                				break;
	                			case 10:
	                				if (UseTDD)
	                					Found10MhzTDDPCI.add(cf);
	                				else
	                					Found10MhzPCI.add(cf);
	                				break;
	                			case 15:
	                				if (UseTDD)
	                					Found15MhzTDDPCI.add(cf);
	                				else
	                					Found15MhzPCI.add(cf);
	                				break;
	                			case 20:
	                				if (UseTDD)
	                					Found20MhzTDDPCI.add(cf);
	                				else
	                					Found20MhzPCI.add(cf);
	                				break;
	                		}
	                		// Restores the pass's bandwidth, because a MIB override applies only
	                		// to this one carrier.
	                		bandWidth = originalBandWidth;
	                		_ts.TechLog("Setting bw back to " + bandWidth);	                		
	
	                	}
	                    }
	                }
	            }
	            // Adds every TechDef found in this pass in one call, then logs the whole tech
	            // list.
	            ScanForTechnologies.AddNewTech(tmpList);
	            _ts.TechLog("After removing known");
	            for(TechDef td : ScanForTechnologies.TechList){
	            	_ts.TechLog(td.Start + " " + td.End + " " + td.BandWidth + " " + td.TechType);
	            }
	    }

	    /**
	     * Tunes to cf, given in Hz, and blocks until setFrame signals the end. It returns true
	     * when the share of TopN frames with a cell id reaches the threshold.
	     */
	    private boolean scanCf(Measurement lte, double cf) {
	        _currentCf = cf;
	        // The acknowledging frame is counted as the CF's first, so its count must not carry
	        // the previous CF's total into the check that ends the wait.
	        _updateCount2 = 0;

	        _currentCfKhz = (int) (cf / 1000);
	        long startTime = System.currentTimeMillis();
	        // Set frequency in Hz
	        lte.setProperty(Lte.CARRIER_FREQ, cf);
	        _ts.TechLog("Set CF to " + cf);
	        _meas.setProperty(200, _currentCfKhz);
	        _ts.TechLog("Set tag " + _currentCfKhz);
            _mrxlog.MrxLog("Set new CF to " + cf);

	        System.out.println("LTE CF " + cf);

	        // Cleared before the acknowledgement wait, so a signal from the previous CF cannot end
	        // this one early.
	        _WaitForMeas.clear();
	        
	        WaitForAck.clear();
            _currentWait = 0;
            // The CF is re-sent after every 32 missed 500 ms waits. There is no overall limit, so
            // the loop runs until a tag-matched channel frame arrives.
            while(!WaitForAck.boolWait(500))
			{
            		if (_currentWait++ > MaxWait)
            		{
            			lte.setProperty(Lte.CARRIER_FREQ, cf);
	        	    	_ts.TechLog("Max wait for CF Ack. Trying again");
	        	    	System.out.println("Max wait for measurement to start. Trying again");
	        	    	_currentWait = 0;
            		}
	            	System.out.println("Waiting for CF " + cf);
			}

	        // Reset only after the acknowledgement, so frames counted while the old CF was still
	        // active are discarded.
	        _updateCount = 0;
	        _updateCount2 = 0;
	        _gpsUpdateCount2 = 0;
	        _validPci = 0;
	        // MIB data decoded on an earlier CF must not confirm this one.
	        _tmpLte = new StructLTE();

	        _ts.TechLog("Reset counters " +
	                "_updateCount " + _updateCount +
	                " _updateCount2 " + _updateCount2 +
	                "_validPci " + _validPci +
	                " cf " + cf
	        );
	        
	        // From here setFrame may end the wait on channel-frame counts for this CF.
	        WaitForResetCounter.set();
	        _ts.TechLog("WaitForResetCounter.set");
	        
	        // Cleared again because a frame arriving before the reset may have set it from the old
	        // counts.
	        _WaitForMeas.clear();
            long endTime = System.currentTimeMillis();
            
           
            _timingLog.TechLog("LTE Start " + startTime + " Stop " + endTime + " Diff > " + (endTime - startTime) + " CF " + cf);

	        // No timeout: this returns only when setFrame sets _WaitForMeas.
	        while(!_WaitForMeas.boolWait(500))
	        			;
	        _WaitForMeas.clear();
	            System.out.println("LTE Center: " + cf / 1000000 + " Valid: " + _validPci + " Updates: "  + _updateCount);

	        // E.g. 17 valid of 21 gives 0.81, a success. If the wait ended with no TopN frames,
	        // 0/0 is NaN, the comparison is false, and the result is false.
	        double success = .80;

	        // Lower the threshold when only known carriers are used
        	if (KnownCarriers.KnownLTE)
        	{
        		success = .1;
        	}
	        // Found if the share of frames with a PCI reaches the threshold
	        if (((double)_validPci / (double)_updateCount) >= success) {
	            return true;
	        }
	        return false;
	    }

	    /**
	     * Removes from AvailableFreqs every candidate within half a bandwidth of any carrier in
	     * all twelve found lists, FDD and TDD alike. A new pass therefore does not rescan spectrum
	     * already claimed. E.g. a 20 MHz find at 1850 clears 1840.0 to 1860.0.
	     */
	    private void bandFilter() {
	        double bandWidth = 1.4;
	        for (double foundCF : Found1MhzPCI) {
	            double startEdge = Math.round((foundCF - bandWidth / 2) * 100D) / 100D;
	            double stopEdge = Math.round((foundCF + bandWidth / 2) * 100D) / 100D;
	            AvailableFreqs = RemoveCfs(startEdge, stopEdge,"Found 1.4 CFs",AvailableFreqs);
	        }

	        bandWidth = 3.0;
	        for (double foundCF : Found3MhzPCI) {
	            double startEdge = Math.round((foundCF - bandWidth / 2) * 100D) / 100D;
	            double stopEdge = Math.round((foundCF + bandWidth / 2) * 100D) / 100D;
	            AvailableFreqs = RemoveCfs(startEdge, stopEdge,"Found 3.0 CFs",AvailableFreqs);
	        }

	        bandWidth = 5.0;
	        for (double foundCF : Found5MhzPCI) {
	            double startEdge = Math.round((foundCF - bandWidth / 2) * 100D) / 100D;
	            double stopEdge = Math.round((foundCF + bandWidth / 2) * 100D) / 100D;
	            AvailableFreqs = RemoveCfs(startEdge, stopEdge,"Found 5.0 CFs",AvailableFreqs);
	        }

	        bandWidth = 10.0;
	        for (double foundCF : Found10MhzPCI) {
	            double startEdge = Math.round((foundCF - bandWidth / 2) * 100D) / 100D;
	            double stopEdge = Math.round((foundCF + bandWidth / 2) * 100D) / 100D;
	            AvailableFreqs = RemoveCfs(startEdge , stopEdge,"Found 10.0 CFs",AvailableFreqs);
	        }
	        
	        bandWidth = 15.0;
	        for (double foundCF : Found15MhzPCI) {
	            double startEdge = Math.round((foundCF - bandWidth / 2) * 100D) / 100D;
	            double stopEdge = Math.round((foundCF + bandWidth / 2) * 100D) / 100D;
	            AvailableFreqs = RemoveCfs(startEdge, stopEdge,"Found 15.0 CFs",AvailableFreqs);
	        }
	        
	        bandWidth = 20.0;
	        for (double foundCF : Found20MhzPCI) {
	            double startEdge = Math.round((foundCF - bandWidth / 2) * 100D) / 100D;
	            double stopEdge = Math.round((foundCF + bandWidth / 2) * 100D) / 100D;
	            AvailableFreqs = RemoveCfs(startEdge, stopEdge,"Found 20.0 CFs",AvailableFreqs);
	        }
	        
	        
	        bandWidth = 1.4;
	        for (double foundCF : Found1MhzTDDPCI) {
	            double startEdge = Math.round((foundCF - bandWidth / 2) * 100D) / 100D;
	            double stopEdge = Math.round((foundCF + bandWidth / 2) * 100D) / 100D;
	            AvailableFreqs = RemoveCfs(startEdge, stopEdge,"Found 1.4 CFs",AvailableFreqs);
	        }

	        bandWidth = 3.0;
	        for (double foundCF : Found3MhzTDDPCI) {
	            double startEdge = Math.round((foundCF - bandWidth / 2) * 100D) / 100D;
	            double stopEdge = Math.round((foundCF + bandWidth / 2) * 100D) / 100D;
	            AvailableFreqs = RemoveCfs(startEdge, stopEdge,"Found 3.0 CFs",AvailableFreqs);
	        }

	        bandWidth = 5.0;
	        for (double foundCF : Found5MhzTDDPCI) {
	            double startEdge = Math.round((foundCF - bandWidth / 2) * 100D) / 100D;
	            double stopEdge = Math.round((foundCF + bandWidth / 2) * 100D) / 100D;
	            AvailableFreqs = RemoveCfs(startEdge, stopEdge,"Found 5.0 CFs",AvailableFreqs);
	        }

	        bandWidth = 10.0;
	        for (double foundCF : Found10MhzTDDPCI) {
	            double startEdge = Math.round((foundCF - bandWidth / 2) * 100D) / 100D;
	            double stopEdge = Math.round((foundCF + bandWidth / 2) * 100D) / 100D;
	            AvailableFreqs = RemoveCfs(startEdge , stopEdge,"Found 10.0 CFs",AvailableFreqs);
	        }
	        
	        bandWidth = 15.0;
	        for (double foundCF : Found15MhzTDDPCI) {
	            double startEdge = Math.round((foundCF - bandWidth / 2) * 100D) / 100D;
	            double stopEdge = Math.round((foundCF + bandWidth / 2) * 100D) / 100D;
	            AvailableFreqs = RemoveCfs(startEdge, stopEdge,"Found 15.0 CFs",AvailableFreqs);
	        }
	        
	        bandWidth = 20.0;
	        for (double foundCF : Found20MhzTDDPCI) {
	            double startEdge = Math.round((foundCF - bandWidth / 2) * 100D) / 100D;
	            double stopEdge = Math.round((foundCF + bandWidth / 2) * 100D) / 100D;
	            AvailableFreqs = RemoveCfs(startEdge, stopEdge,"Found 20.0 CFs",AvailableFreqs);
	        }
	    }
	    
	    /**
	     * Holds the cell data decoded from MIB frames for one CF. Header and toString give
	     * matching CSV columns without Type.
	     */
	    public static class StructLTE implements Cloneable {
	        protected String  Type;
	        protected double  Frequency = 0;
	        protected int  Mib = 0;
	        /**
	         * Starting at -1 means it cannot match a TopN cell id before a MIB frame arrives,
	         * since only ids of 0 or more reach that comparison.
	         */
	        protected int  Pci = -1;
	        protected String AntennaNum = "";
	        protected double BandWidth = -1;

	        public String Header() {
	            StringBuilder sb = new StringBuilder(100);

	            sb.append("Frequency");
	            sb.append(",").append("Mib");
	            sb.append(",").append("Pci");
	            sb.append(",").append("AntennaNum");
	            sb.append(",").append("BandWidth");

	            return sb.toString();
	        }

	        @Override
	        public String toString() {
	            StringBuilder sb = new StringBuilder(100);

	            sb.append(Frequency);
	            sb.append(",").append(Mib);
	            sb.append(",").append(Pci);
	            sb.append(",").append(AntennaNum);
	            sb.append(",").append(BandWidth);

	            return sb.toString();
	        }
	        
	        /**
	         * Object.clone copies the fields, so the entry stored in LteInfoList is separate from
	         * the working instance.
	         */
	        @Override
			protected Object clone() throws CloneNotSupportedException {
				return super.clone();
			}
            /**
             * Equality uses only Type and Frequency; Mib, Pci, antenna count and bandwidth are
             * ignored.
             */
            @Override
            public boolean equals(Object obj) {
                   if (this.Type.equals(((StructLTE)obj).Type) &&
                		   this.Frequency == ((StructLTE)obj).Frequency)
                	   return true;
                   else
                	   return false;
            }

	    }
	}
