/*
 * Runs one band scan against a receiver and gathers the carriers it finds. The constructor finds
 * the receivers and keeps the first one. StartMeasurement then loads the band settings, waits for
 * frequency lock, sweeps the spectrum, sets a detection threshold, finds edges, and runs
 * technology scans for UMTS, LTE FDD and TDD, CDMA, EVDO and GSM. Those scans run first from
 * known-carrier data and then as a main scan, and each one's results are read from static lists on
 * the scanner classes into AllCarriers. InitializeCarriers empties those shared lists and is meant
 * to run before StartMeasurement; StopMeasurement stops the receiver and releases it.
 */
package sg.com.pellevio.BandScan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import sg.com.pellevio.common.StatusEvents;
import sg.com.pellevio.mrxapi.AppVersion;
import sg.com.pellevio.mrxapi.MrxReceiver;

public class MeasurementController 
{
	/**
	 * Created anew by each StartMeasurement call. After its sweep, its MinSpectrum and MaxSpectrum
	 * set the threshold, and the same object is passed to the edge scan.
	 */
	protected CollectSpectrum _collectSpectrum;
	/**
	 * StartMeasurement loads the band from this name plus ".csv". Nothing in this class assigns
	 * it, so it has to be set before StartMeasurement runs.
	 */
	protected String BandChoice;
	/**
	 * Copied from the spectrum sweep. The gap between MaxSpectrum and this value picks the auto
	 * threshold, and this value is the base that the noise-floor offset is added to.
	 */
	protected float MinSpectrum;
	protected float MaxSpectrum;
	/**
	 * Offset added to MinSpectrum to give the edge threshold. It comes from the band file or band
	 * properties, or from the auto choice of 5, 10 or 15 when the band's NoiseFloor is -1.
	 */
	protected double Noisefloor;
	/**
	 * Static, so every instance shares one band, as does any class that reads it. Each
	 * StartMeasurement call replaces it, and the auto-threshold step writes its chosen noise floor
	 * back into it.
	 */
	protected static Band SelectedBand;
	/**
	 * Edge list returned by ScanForEdges.scan for the current sweep and threshold.
	 */
	protected List<Float> Edges;
	/**
	 * Carriers found in a run, in the order UMTS, LTE FDD, LTE TDD, CDMA, EVDO, LTE rescan, GSM.
	 * Nothing in this class clears it, so a second StartMeasurement on the same instance appends
	 * to the first run's entries.
	 */
	protected List<StructCarriers> AllCarriers = new ArrayList<StructCarriers>();
	/**
	 * Log shared by all instances. StartMeasurement sets it from MainForm.Ts, and
	 * StopMeasurement's error logging relies on that having happened first.
	 */
	private static Log _ts;
	/**
	 * Given the band's start and stop values by StartMeasurement before the known-carrier passes
	 * read the static KnownCarriers flags.
	 */
	private KnownCarriers _kc = new KnownCarriers();
 	/**
 	 * Static switches that choose which technology passes StartMeasurement runs. They all default
 	 * to false, so a pass runs only after something sets its flag.
 	 */
 	protected static boolean ScanUMTS = false;
 	protected static boolean ScanCDMA = false; 
 	protected static boolean ScanEVDO = false;
 	protected static boolean ScanFDDLTE = false;
 	protected static boolean ScanLTE14 = false;
 	protected static boolean ScanLTE3 = false;
 	protected static boolean ScanLTE5 = false;
 	protected static boolean ScanLTE10 = false;
 	protected static boolean ScanLTE15 = false;
 	protected static boolean ScanLTE20 = false;
 	protected static boolean ScanTDDLTE = false;
 	protected static boolean ScanGSM = false;
	protected static boolean UseThreshold = false;
	/**
	 * Receiver and application details copied from the first receiver entry at the start of each
	 * run; they are written to the status display and the tech log.
	 */
	protected static String RxVersion;
	protected static String BandScanVersion;
	protected static String FpgaVersion;
	protected static String Option;
	protected static String Model;
	protected static String SN;
	private ReceiverInfo _receiverInfo;
	/**
	 * Set to true when the adjacent-LTE check reports spectrum to rescan. Nothing here sets it
	 * back to false, so it stays true for later runs.
	 */
	protected static boolean RescanLTE = false;
	/**
	 * Copied from MainForm.AltConfigDir in the constructor, and only when that value differs from
	 * the empty string.
	 */
	protected static String AltDir;
	public static int FpgaCommand = 0;
   
    /**
     * The first receiver from the receiver map. All scans in a run use it, and StopMeasurement
     * stops and disposes it.
     */
    protected MrxReceiver _receiver;
    /**
     * Receiver lookup whose map is indexed from 0. Entry 0 is the receiver used; a second entry,
     * if present, has its firmware update aborted and is disposed.
     */
    private GetReceiver _gr = new GetReceiver();
    
    /**
     * Connects to the first receiver found. If that receiver is not open, it fires
     * NO_RECEIVER_FOUND and returns early, so _receiverInfo stays null and AltDir is not updated.
     */
    public MeasurementController( ) 
    {
       	_gr.FindReceiver();
        // Calls get(0) with no size check, so at least one receiver must be in the map once
        // FindReceiver returns.
        _receiver = _gr.MapRX.Rmap.get(0).Receiver;
        
        if ( !_receiver.opened)
        {
            StatusEvents.fireScanEvent(StatusEvents.NO_RECEIVER_FOUND, "Can not connect to receiver");
            return;
        }  
  
        // Sets the abort flag on the receiver's firmware updater before any measurement starts.
        _receiver._updateFirmware._abort = true;
        
        // A second receiver gets the same abort flag; StartMeasurement later disposes it, and only
        // entry 0 is used.
        if ( _gr.MapRX.Rmap.size() > 1 )
        	_gr.MapRX.Rmap.get(1).Receiver._updateFirmware._abort = true;
		_receiverInfo = new ReceiverInfo( _receiver);
		
		if ( !MainForm.AltConfigDir.equals(""))
		{
			AltDir = MainForm.AltConfigDir;		
		}
    }
    
    /**
     * Performs a whole scan on the calling thread, so it blocks until every enabled pass ends.
     * Several steps sleep, and the known-carrier and main scans run one after another. Results
     * come back through the static result lists and AllCarriers, not through a return value.
     */
    protected void StartMeasurement()
	{
		// Has to come first: every later TechLog call, and StopMeasurement's error logging, go
		// through _ts.
		_ts = MainForm.Ts;
		
		try 
		{
			// An interrupt only prints a stack trace, and the run goes on without the rest of the
			// pause.
			Thread.sleep( 2000 );	// pause two seconds
		} 
		catch (InterruptedException e2) 
		{
			e2.printStackTrace();
		}
		  
        // Only entry 0 is measured. Any second receiver is announced for removal and disposed, but
        // its entry stays in the map.
        if ( _gr.MapRX.Rmap.size() > 1 )
       {
       	MainForm.theStatus.StatusSetText( "Remove Receiver " + _gr.MapRX.Rmap.get(1).SerialNumber );
       	_gr.MapRX.Rmap.get(1).Receiver.Dispose();
       	
       } 
       
        // These static fields are overwritten on every run from entry 0, so they always describe
        // the receiver in use.
        RxVersion = _gr.MapRX.Rmap.get(0).Version;
        BandScanVersion = AppVersion.longStringVersion();
        FpgaVersion = _gr.MapRX.Rmap.get(0).FpgaVersion;
        Option = _gr.MapRX.Rmap.get(0).Option;
        Model = _gr.MapRX.Rmap.get(0).Model;
        SN = _gr.MapRX.Rmap.get(0).SerialNumber;
        
        System.out.println( "Version " + RxVersion + " Model " + _gr.MapRX.Rmap.get(0).Model );
		
        // FrameMonitor runs on its own thread. The frequency-lock wait below polls its static
        // FrequencyLock field, so the thread must start before that loop.
        Thread watcherThread = new Thread( new FrameMonitor());
        watcherThread.start();
        watcherThread.setName( "WatcherThread" );
                
        StatusEvents.fireScanEvent(StatusEvents.RUNNING_BANDSCAN, "Running BandScan.");
        // The GUI text field is updated only when a GUI exists. The status channel and tech log
        // below get the same details either way.
        if ( !MainForm.NoGui )
        {
	        MainForm._txtStatus.setText( "RX Version " + RxVersion );
	        MainForm._txtStatus.setText( "BandScan Version " + BandScanVersion );
	        MainForm._txtStatus.setText( "Fpga Version " + FpgaVersion );
        }
        
        MainForm.theStatus.StatusSetText( "RX Version " + RxVersion );
        MainForm.theStatus.StatusSetText( "RX Model " + Model );
        MainForm.theStatus.StatusSetText( "RX Serial Number " + SN );
        MainForm.theStatus.StatusSetText( "BandScan Version " + BandScanVersion );
        MainForm.theStatus.StatusSetText( "Fpga Version " + FpgaVersion );
        _ts.TechLog( "RX Version " + RxVersion );
        _ts.TechLog( "BandScan Version " + BandScanVersion );
        _ts.TechLog( "Fpga Version " + FpgaVersion );
        
        try 
		{
			Thread.sleep( 2000 );	// pause two seconds
		} 
		catch (InterruptedException e1) 
		{
			_ts.TechLog( e1.toString());
		}
        
        SelectedBand = new Band();
        // Loads the band from BandChoice plus ".csv"; for example, a BandChoice of "B2" reads
        // "B2.csv".
        SelectedBand.readInValues( BandChoice + ".csv" );
        // Values entered in the band properties override the file's center, span and noise floor,
        // including a noise floor of -1, which turns on the auto threshold further down.
        if ( BandPropPop.Changed )
        {
            SelectedBand.Center = BandPropPop.CenterFreq;
            SelectedBand.Span = BandPropPop.Span;
            SelectedBand.NoiseFloor = BandPropPop.NoiseFloor;
        }
        
        // The band runs from center minus half the span to center plus half; for example, center
        // 1960 and span 60 give 1930 to 1990.
        double startBand = SelectedBand.Center - ( SelectedBand.Span / 2.0 );
        double stopBand = SelectedBand.Center + ( SelectedBand.Span / 2.0 );
        _kc.CheckForTech( startBand, stopBand );  
        // The check uses post-increment, so with a timeout of 5 the body runs at most five times
        // (counter 0 to 4), each time sleeping one second, for about five seconds in all. The loop
        // also ends as soon as FrequencyLock reads 0 or the application stops.
        int counter = 0;
        
        while ( counter++ < RunParameters.getfreqLockTimeout() && FrameMonitor.FrequencyLock != 0 && MainForm.AppRunning )
        {	// wait for the frequency lock
           MainForm.theStatus.StatusSetText( "Waiting for Frequency Lock " );
           try 
           {
               Thread.sleep( 1000 );	// Wait 1 second before continuing
           } 
           catch (InterruptedException e1) 
           {
               e1.printStackTrace();
           }
        }
      
        // A nonzero FrequencyLock after the wait counts as a failure. Clearing AppRunning skips
        // every later technology pass gated on it, but the spectrum sweep and edge scan below
        // still run.
        if ( FrameMonitor.FrequencyLock != 0 )    
        {    
            StatusEvents.fireScanEvent(StatusEvents.ERROR, "Could not achieve Frequency Lock");
            MainForm.AppRunning = false;    // abort the test
        }
        
        Noisefloor = SelectedBand.NoiseFloor;
                
        _collectSpectrum = new CollectSpectrum();
        // Center and span are multiplied by 1,000,000 before they reach CollectSpectrum; for
        // example, a center of 1960 becomes 1.96e9.
        _collectSpectrum.Cf = SelectedBand.Center * 1000000;
        _collectSpectrum.Span = SelectedBand.Span * 1000000;
        System.out.println( "Band " + SelectedBand.Center + " Span " + SelectedBand.Span + " noise " + Noisefloor );
 
        if ( !MainForm.NoGui )
        	MainForm._txtStatus.setText( "Run Spectrum" );
        
        MainForm.theStatus.StatusSetText( "Run Spectrum" );
        // Blocks until the sweep finishes, then MinSpectrum and MaxSpectrum hold its lowest and
        // highest levels.
        _collectSpectrum.StartMeasurement( _receiver);
        
        MinSpectrum = _collectSpectrum.MinSpectrum;
        MaxSpectrum = _collectSpectrum.MaxSpectrum;
        
        // A band noise floor of -1 asks for an automatic value based on the spread between the
        // highest and lowest levels of the sweep.
        if ( SelectedBand.NoiseFloor == -1 )
        { // use the Auto-Threshold
        	double theDelta = MaxSpectrum - MinSpectrum;
        	_ts.TechLog( "Using Auto Threshold Delta is " + theDelta );
        	// The three ranges below do not overlap, so exactly one applies. For example, max -40
        	// and min -100 give a spread of 60, which falls in 50 to 70 and sets 10; a spread of
        	// exactly 70 sets 15.
        	if ( theDelta < 50 )
        		Noisefloor = 5;
        	
        	if ( theDelta >= 50 && theDelta < 70 )
        		Noisefloor = 10;
        	
        	if ( theDelta >= 70 )
        		Noisefloor = 15;
        	
            MainForm.theStatus.StatusSetText( "Auto Threshold is set to " + Noisefloor );
            // The chosen value is written back into the shared band, so the band no longer reads
            // -1 after this point.
            SelectedBand.NoiseFloor = Noisefloor;
        }
        
        ScanForEdges e = new ScanForEdges();
        // The threshold is measured up from the lowest level of the sweep; for example, a minimum
        // of -100 and a noise floor of 10 give -90.
        double threshold = Noisefloor + MinSpectrum;
 
        
        System.out.println( "LAT " + CollectSpectrum.Lat );
        System.out.println( "LON " + CollectSpectrum.Lon );
        long endTime = System.currentTimeMillis();
        long millis = endTime - MainForm.StartTime;
        
        // Formats elapsed time since MainForm.StartTime. Minutes and seconds wrap at 60, but hours
        // do not, so 3,725,000 ms shows as 01:02:05 and 26 hours shows as 26.
        String hms = String.format("%02d:%02d:%02d", 
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
        
        _ts.TechLog("Elapsed time " + hms );
        // Finds edges in this sweep at the computed threshold; the same ScanForEdges object is
        // then handed to UpdateTechList.
        Edges = e.scan( _collectSpectrum, threshold );
                
        
       ScanForTechnologies t = new ScanForTechnologies();
       ScanForEdges.LogEdges( "Starting Edges",ScanForEdges.InitialEdges );
       // Builds ScanForTechnologies.TechList from the edge scanner's results. The TechList dumps
       // after the UMTS, CDMA and EVDO passes print that list.
       t.UpdateTechList( e );
         
       _ts.TechLog( "Using previous values from known carriers file" );

        
        System.out.println( "AppRunning "+ MainForm.AppRunning );
        // Known-carrier pass. A technology is scanned here only when its KnownCarriers flag, its
        // Scan flag and AppRunning are all true; otherwise the log just records that no known
        // values exist.
        if ( KnownCarriers.KnownUMTS && ScanUMTS && MainForm.AppRunning )
       {
           _ts.TechLog( "Using known UMTS freqs" );
           MainForm.theStatus.StatusSetText( "Using known UMTS freqs" );
           if ( !MainForm.NoGui )
        	   MainForm._txtStatus.setText( "Scan for UMTS*");
           
           ScanForUMTS scanUMTS = new ScanForUMTS();
           scanUMTS.StartMeasurement( _receiver );
       } 
       else
       {
           _ts.TechLog( "No UMTS values in known freqs for this band" );
       }

        System.out.println( "AppRunning "+ MainForm.AppRunning );
        if ( KnownCarriers.KnownLTE && ScanFDDLTE && MainForm.AppRunning )
       {
           _ts.TechLog( "Using known LTE freqs" );
           MainForm.theStatus.StatusSetText( "Using known LTE freqs" );
           if ( !MainForm.NoGui )
        	   MainForm._txtStatus.setText( "Scan for LTE*");
           
           ScanForLTE scanLTE = new ScanForLTE();
           scanLTE.StartMeasurement(_receiver);
       } 
       else
       {
           _ts.TechLog( "No LTE values in known freqs for this band" );
       } 
        System.out.println( "AppRunning "+ MainForm.AppRunning );
        // The TDD known pass checks the same KnownLTE flag as the FDD pass; the only difference is
        // UseTDD set to true on the scanner.
        if ( KnownCarriers.KnownLTE && ScanTDDLTE && MainForm.AppRunning )
       {
           _ts.TechLog( "Using known LTE freqs" );
           MainForm.theStatus.StatusSetText( "Using known LTE freqs" );
           if ( !MainForm.NoGui )
        	   MainForm._txtStatus.setText( "Scan for LTETDD*");
           
           ScanForLTE scanLTE = new ScanForLTE();
           scanLTE.UseTDD = true;
           scanLTE.StartMeasurement(_receiver);
       } 
       else
       {
           _ts.TechLog( "No LTE values in known freqs for this band" );
       }
        
        System.out.println( "AppRunning "+ MainForm.AppRunning );
        // CDMA and EVDO both depend on KnownCDMAEVDO. One ScanForCDMA class serves both, with
        // UseEVDO set to 0 for CDMA and 1 for EVDO.
        if ( KnownCarriers.KnownCDMAEVDO && ScanCDMA && MainForm.AppRunning )
       {
           _ts.TechLog( "Using known CDMAEVDO freqs" );
           MainForm.theStatus.StatusSetText( "Using known CDMAEVDO freqs" );
           if ( !MainForm.NoGui )
        	   MainForm._txtStatus.setText( "Scan for CDMAEVDO*" );
           ScanForCDMA scanCDMA = new ScanForCDMA();
           scanCDMA.UseEVDO = 0;
           scanCDMA.StartMeasurement( _receiver );
       } 
       else
       {
           _ts.TechLog( "No CDMA values in known freqs for this band" );
       }
        
        System.out.println( "AppRunning "+ MainForm.AppRunning );
        if ( KnownCarriers.KnownCDMAEVDO && ScanEVDO && MainForm.AppRunning )
       {
           _ts.TechLog( "Using known CDMAEVDO freqs" );
           MainForm.theStatus.StatusSetText( "Using known CDMAEVDO freqs" );
           if ( !MainForm.NoGui )
        	   MainForm._txtStatus.setText( "Scan for CDMAEVDO*" );
      	
           ScanForCDMA scanCDMA = new ScanForCDMA();
           scanCDMA.UseEVDO = 1;
           scanCDMA.StartMeasurement( _receiver );
       } 
       else
       {
           _ts.TechLog( "No CDMA values in known freqs for this band" );
       }
        
        // Logs what the known passes put into the static result lists. These lists are not cleared
        // before the main passes, which read from the same lists.
        _ts.TechLog( " The following carriers were found during the known carriers scan" );
        for ( double cf : ScanForUMTS.FoundCfs )
        {
            _ts.TechLog( " UMTS - " + cf );
        }
        
        for ( double cf : ScanForLTE.Found1MhzPCI )
        {
            _ts.TechLog( " LTE 1.4 - " + cf );
        }
        
        for ( double cf : ScanForLTE.Found3MhzPCI )
        {
            _ts.TechLog( " LTE 3 - " + cf );
        }
        
        for ( double cf : ScanForLTE.Found5MhzPCI )
        {
            _ts.TechLog( " LTE 5 - " + cf );
        }
        
        for ( double cf : ScanForLTE.Found10MhzPCI )
        {
            _ts.TechLog( " LTE 10 - " + cf );
        }
        
        for ( double cf : ScanForLTE.Found15MhzPCI )
        {
            _ts.TechLog( " LTE 15 - " + cf );
        }
        
        for ( double cf : ScanForLTE.Found20MhzPCI )
        {
            _ts.TechLog( " LTE 20 - " + cf );
        }
        
        // TDD entries use the same " LTE n - " labels as the FDD entries above, so FDD and TDD
        // lines in this dump look the same.
        for ( double cf : ScanForLTE.Found1MhzTDDPCI )
        {
            _ts.TechLog( " LTE 1.4 - " + cf );
        }
        
        for ( double cf : ScanForLTE.Found3MhzTDDPCI )
        {
            _ts.TechLog( " LTE 3 - " + cf );
        }
        
        for ( double cf : ScanForLTE.Found5MhzTDDPCI )
        {
            _ts.TechLog( " LTE 5 - " + cf );
        }
        
        for ( double cf : ScanForLTE.Found10MhzTDDPCI )
        {
            _ts.TechLog( " LTE 10 - " + cf );
        }
        
        for ( double cf : ScanForLTE.Found15MhzTDDPCI )
        {
            _ts.TechLog( " LTE 15 - " + cf );
        }
        
        for ( double cf : ScanForLTE.Found20MhzTDDPCI )
        {
            _ts.TechLog( " LTE 20 - " + cf );
        }

        
        for ( double cf : ScanForCDMA.FoundCDMACfs )
        {
            _ts.TechLog( " CDMA - " + cf );
        }

        for ( double cf : ScanForCDMA.FoundEVDOCfs )
        {
            _ts.TechLog( " EVDO - " + cf );
        }
        
        // Main scan. Each technology's KnownCarriers flag is set to false before its pass, so code
        // that reads these flags during the main scan sees no known values.
        _ts.TechLog( " Starting Main-Scan" );
        MainForm.theStatus.StatusSetText( "Starting Main-Scan" );
        
        endTime = System.currentTimeMillis();
        millis = endTime - MainForm.StartTime;
        
        hms = String.format("%02d:%02d:%02d", 
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
        
        _ts.TechLog("Elapsed time " + hms );
        
        KnownCarriers.KnownUMTS = false;
        System.out.println( "AppRunning "+ MainForm.AppRunning );
         // Runs only when UMTS is enabled and the application is still running. The UMTS result
         // list is still read below even when this pass is skipped.
         if ( ScanUMTS && MainForm.AppRunning )
        {
            if ( !MainForm.NoGui )
            	MainForm._txtStatus.setText( "Scan for UMTS" );
            MainForm.theStatus.StatusSetText( "Scan for UMTS" );
            ScanForUMTS scanUMTS = new ScanForUMTS();
            scanUMTS.StartMeasurement( _receiver );
        } 
 
         _ts.TechLog( " After UMTS Tech" );
         for ( TechDef td : ScanForTechnologies.TechList )
        {
            _ts.TechLog( td.Start + " " + td.End + " " + td.BandWidth + " " + td.TechType );
        }

        StructCarriers tmpCarrier;
        List<Double> foundSCs;
        
        foundSCs = new ArrayList<Double>();
        // foundSCs refers to ScanForUMTS.FoundCfs itself, so the sort reorders that shared list in
        // place and UMTS carriers enter AllCarriers in ascending frequency.
        foundSCs = ScanForUMTS.FoundCfs;
        Collections.sort( foundSCs );
        for ( double cf : foundSCs )
        {
            tmpCarrier = new StructCarriers();
            tmpCarrier.band = "umts";
            tmpCarrier.frequency = cf;
            AllCarriers.add( tmpCarrier);
            
            _ts.TechLog( "Found UMTS Carrier " + cf );
        }
        
        List<Double> foundPCI;
        KnownCarriers.KnownLTE = false;
        System.out.println( "AppRunning "+ MainForm.AppRunning );
        // The main FDD pass sets UseTDD to false explicitly before it starts.
        if ( ScanFDDLTE && MainForm.AppRunning )
       {
           if ( !MainForm.NoGui )
        	   MainForm._txtStatus.setText( "Scan for LTE" );
           MainForm.theStatus.StatusSetText( "Scan for LTE" );
           
           endTime = System.currentTimeMillis();
           millis = endTime - MainForm.StartTime;
           
           hms = String.format("%02d:%02d:%02d", 
                   TimeUnit.MILLISECONDS.toHours(millis),
                   TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                   TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
                   
           _ts.TechLog("Elapsed time " + hms );
           ScanForLTE scanLTE = new ScanForLTE();
           scanLTE.UseTDD = false;
           scanLTE.StartMeasurement(_receiver);
       } 
        // Merges the known-carrier LTE records into the scanner's list, skipping any record for
        // which contains() (which uses StructLTE's equals) already finds a match, so the antenna
        // lookups below can also match known carriers.
        for ( ScanForLTE.StructLTE lte : KnownCarriers.LteInfoList )
       {
           if ( !ScanForLTE.LteInfoList.contains(lte))
           {
        	   ScanForLTE.LteInfoList.add(lte );
           }
       }
       
        for ( ScanForLTE.StructLTE tmpLte : ScanForLTE.LteInfoList )
       {
           _ts.TechLog( tmpLte.Header() );
           _ts.TechLog( tmpLte.toString() );
       } 
        // For each FDD 1.4 carrier frequency, the antenna count is looked up in LteInfoList by
        // exact double equality. If several records match, the last one wins; if none match, the
        // band name ends in a bare "-".
        foundPCI = new ArrayList<Double>();
        foundPCI = ScanForLTE.Found1MhzPCI;
        for ( double cf : foundPCI )
       {
           String numAntenna = "";
           for ( ScanForLTE.StructLTE tmpLte : ScanForLTE.LteInfoList )
          {
              
              if ( tmpLte.Frequency == cf )
             {
                  numAntenna = tmpLte.AntennaNum;
             }
          }
           
           tmpCarrier = new StructCarriers();
           // The band name holds the bandwidth, duplex mode and antenna count; for example, a 1.4
           // carrier whose LteInfoList record has AntennaNum "2" becomes "Lte-1.4-FDD-NORMAL-2".
           tmpCarrier.band = "Lte-1.4-FDD-NORMAL-" + numAntenna;
           tmpCarrier.frequency = cf;
           AllCarriers.add( tmpCarrier);
           
           _ts.TechLog( "Found Lte-1.4-FDD-NORMAL Carrier " + cf );
       } 
        
        foundPCI = ScanForLTE.Found3MhzPCI;
        for ( double cf : foundPCI )
       {
           
           String numAntenna = "";
           for ( ScanForLTE.StructLTE tmpLte : ScanForLTE.LteInfoList )
          {
              
              if ( tmpLte.Frequency == cf )
             {
                  numAntenna = tmpLte.AntennaNum;
             }
          }
           
           tmpCarrier = new StructCarriers();
           tmpCarrier.band = "Lte-3.0-FDD-NORMAL-" + numAntenna;
           tmpCarrier.frequency = cf;
           AllCarriers.add( tmpCarrier);
           
           _ts.TechLog( "Found Lte-3.0-FDD-NORMAL Carrier " + cf );
       }
        foundPCI = ScanForLTE.Found5MhzPCI;
        for ( double cf : foundPCI )
       {
           String numAntenna = "";
           for ( ScanForLTE.StructLTE tmpLte : ScanForLTE.LteInfoList )
          {
              
              if ( tmpLte.Frequency == cf )
             {
                  numAntenna = tmpLte.AntennaNum;
             }
          }
           
           tmpCarrier = new StructCarriers();
           tmpCarrier.band = "Lte-5.0-FDD-NORMAL-" + numAntenna;
           tmpCarrier.frequency = cf;
           AllCarriers.add( tmpCarrier);
           
           _ts.TechLog( "Found Lte-5.0-FDD-NORMAL Carrier " + cf );
       }
        
        foundPCI = ScanForLTE.Found10MhzPCI;
        for ( double cf : foundPCI )
       {
           String numAntenna = "";
           for ( ScanForLTE.StructLTE tmpLte : ScanForLTE.LteInfoList )
          {
              
              // Prints every comparison during the 10 MHz lookup, so console output grows with
              // carriers times LteInfoList records.
              System.out.println( "cf " + cf + "-" + tmpLte.Frequency + " Antenna " + tmpLte.AntennaNum );
              if ( tmpLte.Frequency == cf )
             {
                  numAntenna = tmpLte.AntennaNum;
             }
          }
           
           tmpCarrier = new StructCarriers();
           tmpCarrier.band = "Lte-10.0-FDD-NORMAL-" + numAntenna;
           tmpCarrier.frequency = cf;
           AllCarriers.add( tmpCarrier);
           
           _ts.TechLog( "Found Lte-10.0-FDD-NORMAL Carrier " + cf );
       }
        foundPCI = ScanForLTE.Found15MhzPCI;
        for ( double cf : foundPCI )
       {
           String numAntenna = "";
           for ( ScanForLTE.StructLTE tmpLte : ScanForLTE.LteInfoList )
          {
              
              if ( tmpLte.Frequency == cf )
             {
                  numAntenna = tmpLte.AntennaNum;
             }
          }
           
           tmpCarrier = new StructCarriers();
           tmpCarrier.band = "Lte-15.0-FDD-NORMAL-" + numAntenna;
           tmpCarrier.frequency = cf;
           AllCarriers.add( tmpCarrier);
           
           _ts.TechLog( "Found Lte-15.0-FDD-NORMAL Carrier " + cf );
       }
        foundPCI = ScanForLTE.Found20MhzPCI;
        for ( double cf : foundPCI )
       {
           String numAntenna = "";
           for ( ScanForLTE.StructLTE tmpLte : ScanForLTE.LteInfoList )
          {
              if ( tmpLte.Frequency == cf )
             {
                  numAntenna = tmpLte.AntennaNum;
             }
          }
           
           tmpCarrier = new StructCarriers();
           tmpCarrier.band = "Lte-20.0-FDD-NORMAL-" + numAntenna;
           tmpCarrier.frequency = cf;
           AllCarriers.add( tmpCarrier);
           
           _ts.TechLog( "Found Lte-20.0-FDD-NORMAL Carrier " + cf );
       }
        // Cleared again before the TDD pass, so that pass also runs with no known-LTE flag.
        KnownCarriers.KnownLTE = false;
        
        System.out.println( "AppRunning "+ MainForm.AppRunning );
        if ( ScanTDDLTE && MainForm.AppRunning )
        {
           if ( !MainForm.NoGui )
        	   MainForm._txtStatus.setText( "Scan for LTE-TDD" );
           MainForm.theStatus.StatusSetText( "Scan for LTE-TDD" );
           
           endTime = System.currentTimeMillis();
           millis = endTime - MainForm.StartTime;
           
           hms = String.format("%02d:%02d:%02d", 
                   TimeUnit.MILLISECONDS.toHours(millis),
                   TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                   TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
                   
           _ts.TechLog("Elapsed time " + hms );
          _ts.TechLog( "Scan for LTE-TDD" );
           ScanForLTE scanLTE = new ScanForLTE();
           scanLTE.UseTDD = true;
           scanLTE.StartMeasurement(_receiver);
        } 
        
        // LteInfoList now may also hold records from the TDD pass. The lookups below use it the
        // same way, with "TDD" in the band names.
        for ( ScanForLTE.StructLTE tmpLte : ScanForLTE.LteInfoList )
        {
            _ts.TechLog( tmpLte.Header() );
            _ts.TechLog( tmpLte.toString() );
        } 
        foundPCI = new ArrayList<Double>();
        foundPCI = ScanForLTE.Found1MhzTDDPCI;
        for ( double cf : foundPCI )
        {
           String numAntenna = "";
           
           for ( ScanForLTE.StructLTE tmpLte : ScanForLTE.LteInfoList )
           {
               if ( tmpLte.Frequency == cf )
               {
                   numAntenna = tmpLte.AntennaNum;
               }
           }
           
           tmpCarrier = new StructCarriers();
           tmpCarrier.band = "Lte-1.4-TDD-NORMAL-" + numAntenna;
          tmpCarrier.frequency = cf;
           AllCarriers.add( tmpCarrier);
           
           _ts.TechLog( "Found Lte-1.4-TDD-NORMAL Carrier " + cf );
        } 
        
        foundPCI = ScanForLTE.Found3MhzTDDPCI;
        for ( double cf : foundPCI )
        {
           String numAntenna = "";
           
           for ( ScanForLTE.StructLTE tmpLte : ScanForLTE.LteInfoList )
           {
               if ( tmpLte.Frequency == cf )
               {
                   numAntenna = tmpLte.AntennaNum;
               }
           }
           
           tmpCarrier = new StructCarriers();
           tmpCarrier.band = "Lte-3.0-TDD-NORMAL-" + numAntenna;
           tmpCarrier.frequency = cf;
           AllCarriers.add( tmpCarrier);
           
           _ts.TechLog( "Found Lte-3.0-TDD-NORMAL Carrier " + cf );
        }
        foundPCI = ScanForLTE.Found5MhzTDDPCI;
        for ( double cf : foundPCI )
        {
           String numAntenna = "";
           
           for ( ScanForLTE.StructLTE tmpLte : ScanForLTE.LteInfoList )
           {
               if ( tmpLte.Frequency == cf )
               {
                   numAntenna = tmpLte.AntennaNum;
               }
           }
           
           tmpCarrier = new StructCarriers();
           tmpCarrier.band = "Lte-5.0-TDD-NORMAL-" + numAntenna;
           tmpCarrier.frequency = cf;
           AllCarriers.add( tmpCarrier);
           
           _ts.TechLog( "Found Lte-5.0-TDD-NORMAL Carrier " + cf );
        }
        
        foundPCI = ScanForLTE.Found10MhzTDDPCI;
        for ( double cf : foundPCI )
        {
           String numAntenna = "";
           
           for ( ScanForLTE.StructLTE tmpLte : ScanForLTE.LteInfoList )
           {
               if ( tmpLte.Frequency == cf )
               {
                   numAntenna = tmpLte.AntennaNum;
               }
           }
           
           tmpCarrier = new StructCarriers();
           tmpCarrier.band = "Lte-10.0-TDD-NORMAL-" + numAntenna;
           tmpCarrier.frequency = cf;
           AllCarriers.add( tmpCarrier);
           
           _ts.TechLog( "Found Lte-10.0-TDD-NORMAL Carrier " + cf );
        }
        foundPCI = ScanForLTE.Found15MhzTDDPCI;
       for ( double cf : foundPCI )
        {
           String numAntenna = "";
           
           for ( ScanForLTE.StructLTE tmpLte : ScanForLTE.LteInfoList )
           {
               if ( tmpLte.Frequency == cf )
               {
                   numAntenna = tmpLte.AntennaNum;
               }
           }
           
           tmpCarrier = new StructCarriers();
           tmpCarrier.band = "Lte-15.0-TDD-NORMAL-" + numAntenna;
           tmpCarrier.frequency = cf;
           AllCarriers.add( tmpCarrier);
           
           _ts.TechLog( "Found Lte-15.0-TDD-NORMAL Carrier " + cf );
        }
        foundPCI = ScanForLTE.Found20MhzTDDPCI;
        for ( double cf : foundPCI )
        {
           String numAntenna = "";
           
           for ( ScanForLTE.StructLTE tmpLte : ScanForLTE.LteInfoList )
           {
               if ( tmpLte.Frequency == cf )
               {
                   numAntenna = tmpLte.AntennaNum;
               }
           }
           
           tmpCarrier = new StructCarriers();
           tmpCarrier.band = "Lte-20.0-TDD-NORMAL-" + numAntenna;
           tmpCarrier.frequency = cf;
              AllCarriers.add( tmpCarrier);
           
           _ts.TechLog( "Found Lte-20.0-TDD-NORMAL Carrier " + cf );
        }
        
        // Main CDMA pass, same gating as the others. Its results are sorted in place below, like
        // the UMTS results.
        KnownCarriers.KnownCDMAEVDO = false;
        System.out.println( "AppRunning "+ MainForm.AppRunning );
         if ( ScanCDMA && MainForm.AppRunning )
        {
             if ( !MainForm.NoGui )
            	 MainForm._txtStatus.setText( "Scan for CDMA" );
             MainForm.theStatus.StatusSetText( "Scan for CDMA" );
           
             endTime = System.currentTimeMillis();
             millis = endTime - MainForm.StartTime;
            
            hms = String.format("%02d:%02d:%02d", 
                   TimeUnit.MILLISECONDS.toHours(millis),
                   TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                   TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
                   
            _ts.TechLog("Elapsed time " + hms );

            ScanForCDMA scanCDMA = new ScanForCDMA();
            scanCDMA.UseEVDO = 0;
            scanCDMA.StartMeasurement(_receiver);
        } 
        _ts.TechLog( " After CDMA Tech" );
        
        for ( TechDef td : ScanForTechnologies.TechList )
        {
           _ts.TechLog( td.Start + " " + td.End + " " + td.BandWidth + " " + td.TechType );
        }
        
        List<Double> foundPNs;
        
        foundPNs = new ArrayList<Double>();
        // Sorts ScanForCDMA.FoundCDMACfs itself, since foundPNs refers to that list, so CDMA
        // carriers are added in ascending frequency.
        foundPNs = ScanForCDMA.FoundCDMACfs;
        Collections.sort( foundPNs );
        for ( double cf : foundPNs )
       {
       	tmpCarrier = new StructCarriers();
       	tmpCarrier.band = "Cdma";
       	tmpCarrier.frequency = cf;
       		AllCarriers.add( tmpCarrier);
           
       	_ts.TechLog( "Found CDMA Carrier " + cf );
       }
        
        // EVDO runs through the same CDMA scanner with UseEVDO set to 1. Its found list is also
        // sorted in place before it is added to AllCarriers.
        KnownCarriers.KnownCDMAEVDO = false;
        System.out.println( "AppRunning "+ MainForm.AppRunning );
         if ( ScanEVDO && MainForm.AppRunning )
        {
             if ( !MainForm.NoGui )
            	 MainForm._txtStatus.setText( "Scan for EVDO" );
           
             MainForm.theStatus.StatusSetText( "Scan for EVDO" );
           
             endTime = System.currentTimeMillis();
             millis = endTime - MainForm.StartTime;
            
             hms = String.format("%02d:%02d:%02d", 
                   TimeUnit.MILLISECONDS.toHours(millis),
                   TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                   TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
                   
            _ts.TechLog("Elapsed time " + hms );

            ScanForCDMA scanCDMA = new ScanForCDMA();
            scanCDMA.UseEVDO = 1;
            scanCDMA.StartMeasurement(_receiver);
        } 
        _ts.TechLog( " After EVDO Tech" );
        for ( TechDef td : ScanForTechnologies.TechList )
        {
           _ts.TechLog( td.Start + " " + td.End + " " + td.BandWidth + " " + td.TechType );
        }
        
        foundPNs = new ArrayList<Double>();
        foundPNs = ScanForCDMA.FoundEVDOCfs;
        Collections.sort( foundPNs );
        for ( double cf : foundPNs )
       {
       	tmpCarrier = new StructCarriers();
       	tmpCarrier.band = "Evdo";
       	tmpCarrier.frequency = cf;
       		AllCarriers.add( tmpCarrier);
           
       	_ts.TechLog( "Found EVDO Carrier " + cf );
       }
        
        // MoreSpectrum returns how many possible adjacent LTE carriers are left to rescan. Any
        // count above zero starts a second FDD LTE pass.
        AdjacentLTE aLTE = new AdjacentLTE();
        int numALTE = aLTE.MoreSpectrum();
        _ts.TechLog( "There are " + numALTE + " possible adjacent LTE carriers to rescan" );
        
 		// The rescan reads the same FDD result lists as the first pass. Unlike the first pass, it
 		// adds a carrier only when AllCarriers has no equal entry.
 		if ( numALTE > 0 )
       {
 			RescanLTE = true;
      		_ts.TechLog( "Rescanning left over spectrum for LTE" );
            KnownCarriers.KnownLTE = false;
            if ( ScanFDDLTE && MainForm.AppRunning )
           {
	           if ( !MainForm.NoGui )
	        	   MainForm._txtStatus.setText( "Scan for LTE" );
	           MainForm.theStatus.StatusSetText( "Scan for LTE" );
	           
	           endTime = System.currentTimeMillis();
	           millis = endTime - MainForm.StartTime;
	           
	           hms = String.format("%02d:%02d:%02d", 
	                   TimeUnit.MILLISECONDS.toHours(millis),
	                   TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
	                   TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
	                   
	           _ts.TechLog("Elapsed time " + hms );

	           ScanForLTE scanLTE = new ScanForLTE();
	           scanLTE.StartMeasurement(_receiver);
           } 

           foundPCI = ScanForLTE.Found1MhzPCI;
           for ( double cf : foundPCI )
          {
              String numAntenna = "";
              for ( ScanForLTE.StructLTE tmpLte : ScanForLTE.LteInfoList )
             {
                 
                 if ( tmpLte.Frequency == cf )
                {
                     numAntenna = tmpLte.AntennaNum;
                }
             }
              
              tmpCarrier = new StructCarriers();
              tmpCarrier.band = "Lte-1.4-FDD-NORMAL-" + numAntenna;
              tmpCarrier.frequency = cf;
              // contains() uses StructCarriers.equals, which compares only the first 18 characters
              // of the band and the exact frequency. A carrier already recorded at the same
              // frequency and bandwidth is skipped even when its antenna count differs.
              if ( !AllCarriers.contains(tmpCarrier) )
             {
                  AllCarriers.add( tmpCarrier);
             }
              
              _ts.TechLog( "Found Lte-1.4-FDD-NORMAL Carrier " + cf );
          } 
           
           foundPCI = ScanForLTE.Found3MhzPCI;
           for ( double cf : foundPCI )
          {
              
              String numAntenna = "";
              for ( ScanForLTE.StructLTE tmpLte : ScanForLTE.LteInfoList )
             {
                 
                 if ( tmpLte.Frequency == cf )
                {
                     numAntenna = tmpLte.AntennaNum;
                }
             }
              
              tmpCarrier = new StructCarriers();
              tmpCarrier.band = "Lte-3.0-FDD-NORMAL-" + numAntenna;
              tmpCarrier.frequency = cf;
              if ( !AllCarriers.contains(tmpCarrier) )
             {
                  AllCarriers.add( tmpCarrier);
             }
              
              _ts.TechLog( "Found Lte-3.0-FDD-NORMAL Carrier " + cf );
          }
           foundPCI = ScanForLTE.Found5MhzPCI;
           for ( double cf : foundPCI )
          {
              String numAntenna = "";
              for ( ScanForLTE.StructLTE tmpLte : ScanForLTE.LteInfoList )
             {
                 
                 if ( tmpLte.Frequency == cf )
                {
                     numAntenna = tmpLte.AntennaNum;
                }
             }
              
              tmpCarrier = new StructCarriers();
              tmpCarrier.band = "Lte-5.0-FDD-NORMAL-" + numAntenna;
              tmpCarrier.frequency = cf;
              if ( !AllCarriers.contains(tmpCarrier) )
             {
                  AllCarriers.add( tmpCarrier);
             }
              
              _ts.TechLog( "Found Lte-5.0-FDD-NORMAL Carrier " + cf );
          }
           
           foundPCI = ScanForLTE.Found10MhzPCI;
           for ( double cf : foundPCI )
          {
              String numAntenna = "";
              for ( ScanForLTE.StructLTE tmpLte : ScanForLTE.LteInfoList )
             {
                 
                 System.out.println( "cf " + cf + "-" + tmpLte.Frequency + " Antenna " + tmpLte.AntennaNum );
                 if ( tmpLte.Frequency == cf )
                {
                     numAntenna = tmpLte.AntennaNum;
                }
             }
              
              tmpCarrier = new StructCarriers();
              tmpCarrier.band = "Lte-10.0-FDD-NORMAL-" + numAntenna;
              tmpCarrier.frequency = cf;
              if ( !AllCarriers.contains(tmpCarrier) )
             {
                  AllCarriers.add( tmpCarrier);
             }
              
              _ts.TechLog( "Found Lte-10.0-FDD-NORMAL Carrier " + cf );
          } 
           foundPCI = ScanForLTE.Found15MhzPCI;
           for ( double cf : foundPCI )
          {
              String numAntenna = "";
              for ( ScanForLTE.StructLTE tmpLte : ScanForLTE.LteInfoList )
             {
                 
                 if ( tmpLte.Frequency == cf )
                {
                     numAntenna = tmpLte.AntennaNum;
                }
             }
              
              tmpCarrier = new StructCarriers();
              tmpCarrier.band = "Lte-15.0-FDD-NORMAL-" + numAntenna;
              tmpCarrier.frequency = cf;
              if ( !AllCarriers.contains(tmpCarrier) )
             {
                  AllCarriers.add( tmpCarrier);
             }
              
              _ts.TechLog( "Found Lte-15.0-FDD-NORMAL Carrier " + cf );
          }
           foundPCI = ScanForLTE.Found20MhzPCI;
           for ( double cf : foundPCI )
          {
              String numAntenna = "";
              for ( ScanForLTE.StructLTE tmpLte : ScanForLTE.LteInfoList )
             {
                 
                 if ( tmpLte.Frequency == cf )
                {
                     numAntenna = tmpLte.AntennaNum;
                }
             }
              
              tmpCarrier = new StructCarriers();
              tmpCarrier.band = "Lte-20.0-FDD-NORMAL-" + numAntenna;
              tmpCarrier.frequency = cf;
              if ( !AllCarriers.contains(tmpCarrier) )
             {
                  AllCarriers.add( tmpCarrier);
             }
              
              _ts.TechLog( "Found Lte-20.0-FDD-NORMAL Carrier " + cf );
          }
       }
        
        System.out.println( "AppRunning "+ MainForm.AppRunning );
        // GSM is the last pass. Its results are added in the order the scanner stored them; unlike
        // UMTS, CDMA and EVDO, they are not sorted.
        if ( ScanGSM && MainForm.AppRunning )
       {
           if ( !MainForm.NoGui )
        	   MainForm._txtStatus.setText( "Scan for GSM" );
           MainForm.theStatus.StatusSetText( "Scan for GSM" );
        
           endTime = System.currentTimeMillis();
           millis = endTime - MainForm.StartTime;
           
           hms = String.format("%02d:%02d:%02d", 
                   TimeUnit.MILLISECONDS.toHours(millis),
                   TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                   TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
                   
           _ts.TechLog("Elapsed time " + hms );

           ScanForGSM scanGsm = new ScanForGSM();
           scanGsm.StartMeasurement(_receiver );
       } 
        
        List<Double> foundCFs = new ArrayList<Double>();
        // Reads the shared GSM list directly, so it holds whatever the GSM scanner or
        // InitializeCarriers last left in it, even when the GSM pass was skipped.
        foundCFs = ScanForGSM.FoundCfs;
        for ( double cf : foundCFs )
       {
       	tmpCarrier = new StructCarriers();
       	tmpCarrier.band = "gsm";
       	tmpCarrier.frequency = cf;
       		AllCarriers.add( tmpCarrier);
           
       	_ts.TechLog( "Found gsm Carrier " + cf );
       }
        
        // The graph is drawn only with a GUI. The completion status, the BANDSCAN_STOP event and
        // the final elapsed time come after it either way.
        if ( !MainForm.NoGui )
        	MainForm.graphIt();
        
        if ( !MainForm.NoGui )
        	MainForm._txtStatus.setText( "Scan Complete" );
        MainForm.theStatus.StatusSetText( "Scan Complete" );
        StatusEvents.fireScanEvent(StatusEvents.BANDSCAN_STOP, "BandScan Stop" );
        endTime = System.currentTimeMillis();
        millis = endTime - MainForm.StartTime;
        
        hms = String.format("%02d:%02d:%02d", 
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
                
        _ts.TechLog("Elapsed time " + hms );   
	}
	
    /**
     * Stops measurements, then releases the receiver. An exception from Dispose is only logged to
     * the tech log, which needs _ts from an earlier StartMeasurement; stopMeasurements is called
     * outside the try.
     */
    protected void StopMeasurement()
    {
       	_receiver.stopMeasurements();
       	try
       	{
       		_receiver.Dispose();
       	}
       	catch (Exception e)
       	{
       		_ts.TechLog( e.toString() );
       	}

    }

    /**
     * Puts a new empty list in each static result list that StartMeasurement reads. Calling it
     * before a run keeps earlier results out of the report. It does not touch AllCarriers,
     * LteInfoList or the KnownCarriers data.
     */
    protected void InitializeCarriers()
    {
        ScanForUMTS.FoundCfs = new ArrayList<Double>();		
        ScanForLTE.Found1MhzPCI = new ArrayList<Double>();
        ScanForLTE.Found3MhzPCI = new ArrayList<Double>();
        ScanForLTE.Found5MhzPCI = new ArrayList<Double>();
        ScanForLTE.Found10MhzPCI = new ArrayList<Double>();
        ScanForLTE.Found15MhzPCI = new ArrayList<Double>();
        ScanForLTE.Found20MhzPCI = new ArrayList<Double>();
        ScanForLTE.Found1MhzTDDPCI = new ArrayList<Double>();
        ScanForLTE.Found3MhzTDDPCI = new ArrayList<Double>();
        ScanForLTE.Found5MhzTDDPCI = new ArrayList<Double>();
        ScanForLTE.Found10MhzTDDPCI = new ArrayList<Double>();
        ScanForLTE.Found15MhzTDDPCI = new ArrayList<Double>();
        ScanForLTE.Found20MhzTDDPCI = new ArrayList<Double>();
        ScanForCDMA.FoundCDMACfs = new ArrayList<Double>();
        ScanForCDMA.FoundEVDOCfs = new ArrayList<Double>();
        ScanForGSM.FoundCfs = new ArrayList<Double>();
    }
    
	/**
	 * One found carrier: a band label such as "umts", "Cdma" or an LTE name with bandwidth, duplex
	 * and antenna count, plus its frequency as the scanner reported it.
	 */
	public static class StructCarriers implements Cloneable
	{
	    /**
	     * Besides the technology, LTE labels hold the antenna count as a suffix; equals ignores
	     * that suffix by truncating labels to 18 characters.
	     */
	    protected String band;
	    protected double frequency;
	    /**
	     * The LTE antenna count is carried in the band label; StartMeasurement does not set this
	     * field.
	     */
	    protected String NumAntenna;
	    
	    /**
	     * Object.clone gives a shallow copy. Because the class implements Cloneable, super.clone
	     * does not throw.
	     */
	    @Override
        protected Object clone() throws CloneNotSupportedException 
	    {
            return super.clone();
        }
	    
	    /**
	     * Two carriers are equal when their band labels match up to 18 characters and their
	     * frequencies are exactly equal. obj must be a non-null StructCarriers with a non-null
	     * band, since it is cast and read without checks.
	     */
	    @Override
	    public boolean equals( Object obj)
	    {
	        String band1 = band;
	        String band2 = ((StructCarriers)obj).band;
	        
	        // Eighteen characters keep "Lte-1.4-FDD-NORMAL" but drop the "-2" antenna suffix, so
	        // "Lte-1.4-FDD-NORMAL-2" and "Lte-1.4-FDD-NORMAL-4" at one frequency are equal. Labels
	        // such as "gsm" are compared in full.
	        int endingIndex = 18;
	        if ( band.length() > endingIndex )
	        {
	            band1 = band.substring(0, endingIndex);
	       	}
	        
	        if ( ((StructCarriers)obj).band.length() > endingIndex )
	        {
	            band2 = ((StructCarriers)obj).band.substring(0, endingIndex);
	       	}
	        
	        if ( band1.equals(band2) )
	        {
	            // Frequencies are compared with ==, so values that differ by any rounding error
	            // count as different carriers.
	            if ( this.frequency == ((StructCarriers)obj).frequency )
	            {
	                return true;
	            }
	       	}
	        return false;
	    }
	}
}
