package sg.com.pellevio.MRXScan;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import sg.com.pellevio.common.BoolSem;
import sg.com.pellevio.common.StatusEvents;
import sg.com.pellevio.common.Utils;
import sg.com.pellevio.mrxapi.MrxReceiver;
import sg.com.pellevio.mrxapi.Packet;
import sg.com.pellevio.mrxapi.SetFrameEvent;
import sg.com.pellevio.mrxapi.frames.CommandFrame;
import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.frames.GpsFrame;
import sg.com.pellevio.mrxapi.frames.GpsSatelliteFrame;
import sg.com.pellevio.mrxapi.frames.ReceiverScheduleFrame;
import sg.com.pellevio.mrxapi.frames.ReceiverStatusFrame;
import sg.com.pellevio.mrxapi.frames.StringResponse;
import sg.com.pellevio.mrxapi.measurements.Measurement;

/**
 * Base for the file loggers. It tracks GPS position, receiver info and when each measurement last
 * answered. Subclasses decide how measurement frames are written.
 */
public abstract class DataLogger implements SetFrameEvent {
	private static Logger logger = Logger.getLogger(DataLogger.class.getName()); 

	protected Path fullFilePath;
	protected int DataLine = 0;
	public boolean FrequencyLock = false;
    public int SattelitesTracked = 0;
    public int SattelitesVisable = 0;
    public double Lat,Lon;
    public String ConfigFileName;
    private Map<Integer, Measurement> measurements = null;
    /**
     * Keys are measurement ids. A null value means that measurement has not produced a frame since
     * the last setMeasurements.
     */
    private final Map<Integer, Date> responseTimes = new HashMap<Integer, Date>(40); // 40 will be large enough for all measurements

    private final Thread checkResponsesThread;
    /**
     * Cleared by stop(). The checking thread exits after its current one-second pause.
     */
    private boolean continueChecking = true;
    private final int mrxScanTimeout;
    
    protected String model;
    protected String option;
    protected String serialNumber;
    protected String dateCode;
    protected String fpga;
    
	protected BoolSem waitForFrames = new BoolSem();
    protected BoolSem waitForInfo = new BoolSem();
	
	
	public DataLogger(MrxReceiver receiver, String dataDirectory, int scanTimeout) {
		logger.info ("Enter Contructor.");
		
		mrxScanTimeout = scanTimeout;
		
		// Start the thread to check the responses in a regular basis.
		checkResponsesThread = new CheckResponses();
		// The thread starts before any measurements are set. With an empty map it counts
		// everything as answered and on time, but the OK event also needs measurements to be
		// non-null.
		checkResponsesThread.start();

		// Add this as a listener to frames from the MRX.
		waitForFrames.clear();
		MrxReceiver.addSetFrameListener(this);
		
		// Create a log file name using the date and time for the start of the application.
	    Date startTime = new Date();
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss.SSS");		  
	    String dateTime = dateFormat.format(startTime);						
	    StringBuilder sb = new StringBuilder(100);
	    sb.append("DataLog");
	    sb.append("_").append(dateTime);

	    Path path = Paths.get(dataDirectory);
	    // The name has no extension, because subclasses append their own suffixes. Example:
	    // "<dataDirectory>/DataLog_<yyyy_MM_dd_HH_mm_ss.SSS>".
	    fullFilePath = path.resolve(sb.toString());
	    
	    logger.info("Exit Constuctor.");
	}
	
	@Override
	public void setFrame(FrameBase frame) { 
		logger.info( "Got frame: " + frame.frameType() );

		// Every frame releases waiters on waitForFrames, including frames that are ignored below.
		waitForFrames.set();
		
		if (frame instanceof GpsFrame) {
			GpsFrame gpsFrame = (GpsFrame) frame;
			SattelitesTracked = gpsFrame.SatellitesTracked;
        	SattelitesVisable = gpsFrame.SatellitesVisible;
			
			// Only record location if the GPS is valid.
        	if (gpsFrame.Type == 3)
        	{
        		Lat = gpsFrame.Lat;
        		Lon = gpsFrame.Lon;
        	}
        	return;
		} else if (frame  instanceof GpsSatelliteFrame) {
			// Satellite frames are not logged.
			return;
		} else if (frame instanceof ReceiverScheduleFrame) {
			// Schedule frames are not logged.
			return;
		} else if (frame instanceof ReceiverStatusFrame) {
			ReceiverStatusFrame statusFrame = (ReceiverStatusFrame) frame;
			// The lock flag is true only when the status field is 0.
			FrequencyLock = statusFrame.FrequencyLock == 0;
			return;
		} else if (frame instanceof CommandFrame) {
			CommandFrame cf = (CommandFrame) frame;
			StringResponse sr;
			
			switch (cf.Command) {
            case Packet.GET_SERIAL_NUMBER:
            	logger.info ( "Get Serial Number." );
                sr = (StringResponse) cf.Response;
                serialNumber = sr.toString();
                     break;

            case Packet.GET_DATE_CODE:
            	logger.info ( "Get Date Code." );
            	sr = (StringResponse) cf.Response;
                dateCode = sr.toString();
                // Only this reply signals waitForInfo, so other info fields may still be unset
                // when a waiter wakes.
                waitForInfo.set();
                break;

            case Packet.GET_FPGA_REVISION:
            	logger.info ( "Get FPGA Number." );
            	// The response text is parsed as a decimal integer and stored as hex, e.g. "255"
            	// becomes "ff". Non-numeric text throws NumberFormatException.
            	fpga =  Integer.toHexString(Integer.parseInt(cf.Response.toString()));
                        break;

            case Packet.GET_MODEL:
            	logger.info ( "Get Model." );
                sr = (StringResponse) cf.Response;
                model =  sr.toString();
                        break;
                        
            case Packet.GET_OPTION:
            	logger.info ( "Get Option." );
            	sr = (StringResponse) cf.Response;
                option =  sr.toString();
                break;
            }

            return;
		}

		// Ignore any data until the scan has started correctly so that the location has been initialized to some non-zero.
		if (Lon == 0.0) return;
		
		// Don't write any data if no measurements since this has probably not been initialized yet.
		if (measurements == null) return;

		logData(frame);
		
		// Log the time the frame was received so we can check each measurement regularly.
		// The map is shared with the checking thread, so access is synchronized.
		synchronized (responseTimes) {
			// An id that was not passed to setMeasurements is added here and is checked from then
			// on.
			responseTimes.put(frame._measurementId, new Date());
		}
	}

	abstract protected void logData(FrameBase frame);

	/**
	 * The join waits for the checking thread to finish its current pause.
	 */
	public void stop() {
		continueChecking = false;
		try {
			checkResponsesThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Stop listening for frames to log to file.
		MrxReceiver.deleteSetFrameListener(this);
	}
	
	public void setMeasurements(Map<Integer, Measurement> ms) {
		// This replaces the whole set. All times are reset to null, so every measurement must
		// answer again before any status event fires.
		measurements = ms;
		
		synchronized (responseTimes) {
			responseTimes.clear();
			
			// Log each measurement in the list so that this program can
			// regular check them.
			Iterator<Integer> i = ms.keySet().iterator();
			while (i.hasNext())
				responseTimes.put(i.next(), null);
		}
	}

	
    private class CheckResponses extends Thread {
		@Override
		public void run() {
			Thread.currentThread().setName("CheckResponses");
			
			while (continueChecking) {
				boolean allMeasurementsResponded = true;
				boolean allMeasurementsOnTime = true;
				
				synchronized (responseTimes) {
					// Check each measurement responded.
					Date now = new Date();
					Iterator<Date> i = responseTimes.values().iterator();
					while (i.hasNext()) {
						Date time = i.next();
						// Integer division truncates. With a timeout of 5, a gap of 5999 ms gives
						// 5 and still counts as on time.
						if (time == null)
							allMeasurementsResponded = false;
						else if ((now.getTime()-time.getTime())/1000 > mrxScanTimeout) 
							allMeasurementsOnTime = false;
					}
				}

				// While any measurement has not answered yet, no event is fired at all.
				if (allMeasurementsResponded) {
					if (allMeasurementsOnTime) {
						if (measurements != null)
							StatusEvents.fireScanEvent(StatusEvents.RUNNING, "Check response Ok, running."+ DataLine);
					} else
						StatusEvents.fireScanEvent(StatusEvents.ERROR, "Measurement not on time.");
				}
				
				Utils.pause(1.0);
			}
		}
		
    }
}
