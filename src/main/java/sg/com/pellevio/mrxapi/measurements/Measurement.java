package sg.com.pellevio.mrxapi.measurements;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import sg.com.pellevio.common.BoolSem;
import sg.com.pellevio.mrxapi.Packet;
import sg.com.pellevio.mrxapi.ReceiverCom;
import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.frames.TagFrame;

/**
 * Class to represent a measurement on an MRX receiver.
 * 
 * <br>Each measurement must have a unique ID, but the user does not have to take the trouble
 * to assign an ID. If none is given, one is generated automatically.
 */
abstract public class Measurement  implements Runnable
{
    /**
     * The logger name is built from "sg.venture.com", which differs from this package name.
     */
    private static Logger logger = Logger.getLogger("sg.venture.com.mrxapi.measurements.Measurement");
    
    public static final int NUMBER_AVERAGES =   0x01f6;     	// Number of averages to make
    public static final int AVERAGING_TYPE =   0x01f4;      	// Averaging type
    public static final int GROUP_AVERAGING = 2;

    protected int ResultMask;
    /**
     * Shared by all measurements. Each generated ID takes the next value, so the first one handed
     * out is 1.
     */
    private static int _measIdGenerator = 1;
    public  Integer DeviceID;
 

    /**
     * Measurement ID.
     *  Each measurement in use must have a unique ID
     */
    public Integer measurementId;

    protected ReceiverCom _receiver;

    /**
     * Every setter stores its value here so that resetMeasurement can replay it. The key is the
     * parameter type. A Hashtable rejects null keys and values.
     */
    protected Map<Integer, Object> _measurementProperties = new Hashtable<Integer, Object> (30);
    private int _measurementType;
    private volatile boolean _started = false;

    public static final int PAUSE = 1, SINGLE_SWEEP = 2, START = 3, STOP = 4;

    protected static final int MEASUREMENT_DISTANCE_KEY = 803;
    private static final int PULSE_CAL_COUNT_KEY = 814;
    private static final int PULSE_CAL_DISTANCE_KEY = 815;
    private static final int MEASURE_DISTANCE_BY_PULSE_KEY = 812;
    private static final int PULSE_COUNT_KEY = 699;
    protected static final int TIME_PERIOD_KEY = 43;
    private static final int MEASURE_BY_TIME_KEY = 804;

    /**
     * Create a new Measurement
     * @param receiver the ReceiverCom to connect to the receiver
     * @param measNum the measurementId to use, if negative then an ID will be generated.
     */
    protected Measurement(ReceiverCom receiver, int measNum)
    {
        _receiver = receiver;
        // Zero counts as an explicit ID. Only negative values draw from the shared generator, and
        // explicit and generated IDs are not checked against each other.
        if (measNum >=0)
        {
            measurementId = measNum;
        }
        else
        {
            measurementId = _measIdGenerator++;
        }
        DeviceID = receiver._deviceId;
    }

    protected void createMeasurement(int type)
    {
        // The type is remembered so that resetMeasurement can recreate the measurement with the
        // same type.
        _measurementType = type;
        _receiver.createMeasurement(type, measurementId);
    }

    /**
     * Recreate the measurement on the receiver and resend all stored properties and the result mask.
     */
    public void resetMeasurement()
    {
        // The measurement is created first, so the parameters and mask sent afterwards apply to
        // the new measurement.
        _receiver.createMeasurement(_measurementType, measurementId);
        // Parameters are resent in the map's iteration order, not in the order they were set.
        // Schedule keys go out as stored here, without passing through
        // calculateScheduleParameters.
        Iterator <Integer> ki = _measurementProperties.keySet().iterator();
        while (ki.hasNext())
        {
            Integer key = ki.next();
            Object value  = _measurementProperties.get(key);
            if (value instanceof Double)
            {
                _receiver.sendParameter(measurementId, key, 0, ((Double)value));
            }
            else if (value instanceof Integer)
            {
                _receiver.sendParameter(measurementId, key, 0, ((Integer)value));
            }
            else if (value instanceof Boolean)
            {
                // Booleans go to the receiver as 1.0 or 0.0.
                _receiver.sendParameter(measurementId, key, 0, ((Boolean)value) ? 1.0 : 0.0);
            }
            else if (value instanceof String)
            {
                _receiver.sendParameter(measurementId, key, (String)value);
            }
            else
            {
                double[] values = (double[])value;
                // Arrays are sent one element per call, using the element position as the
                // parameter index.
                for (int index = 0; index < values.length; ++index)
                {
                    _receiver.sendParameter(measurementId, key, index, values[index]);
                }

            }
        }
        // The mask is sent last, after all properties.
        _receiver.setFrameMask(measurementId, ResultMask);
    }
    public int MeasurementId()
    {
    	return measurementId.intValue();
    }
    /**
     * Start the measurement using the parameters already set
     */
    public void startMeasurement()
    {
        if (! _started) 
        {
            _started = true;
            // IDs 3840 through 3846 are marked started, but no start command is sent for them.
            if (measurementId < Packet.MEASEND || measurementId > Packet.COMMAND) 
            {
                _receiver.startMeasurement(measurementId);
            }
            
        }
    }

    /**
     * Stop the measurement in progress.
     */
    public void stopMeasurement()
    {
        if (_started)
        {
            // Cleared even for IDs 3840 to 3846, so a later start is accepted again, and first, so
            // the loop in run() does not start the measurement again as it ends.
            _started = false; 
            // Clearing this flag ends the loop in run() within one pass of about 200 ms.
            _continueMeasByDistance = false;
            if (measurementId < Packet.MEASEND || measurementId > Packet.COMMAND)
            {
                _receiver.stopMeasurement(measurementId);
                logger.info("stopMeasurement on: " + measurementId);
            }
        }
        
    }
    
    /**
     * General purpose command method
     * @param command one of PAUSE, SINGLE_SWEEP, START or STOP
     */
    public void sendCommand(int command)
    {
        // Unlike startMeasurement, START and STOP here send to every ID. PAUSE and SINGLE_SWEEP
        // leave _started unchanged, and unknown commands are ignored.
        switch (command) 
        {
            case PAUSE: 
                _receiver.pause(measurementId);
                break;
                
            case SINGLE_SWEEP: 
                _receiver.singleSweep(measurementId);
                break;
                
            case START: 
                if (! _started)
                {
                    _receiver.startMeasurement(measurementId);
                    _started = true;
                }
                break;
                
            case STOP: 
                if (_started)
                {
                    _started = false;
                    _continueMeasByDistance = false;
                    _receiver.stopMeasurement(measurementId);
                }
                break;
        }
    }
    
    /**
     * Sets the result mask.
     * Change the result frames which should be output every sweep.
     * 
     * @param resultMask the new result mask
     */
    public void setResultMask(int resultMask)
    {
        // Kept so that resetMeasurement can resend it.
        ResultMask = resultMask;
        _receiver.setFrameMask(measurementId, resultMask);
    }

    /**
     * Sets an integer property on the measurement.
     * 
     * @param type the type of parameter
     * @param value  the value for the parameter
     */
    public void setProperty(int type, int value)
    {
        _measurementProperties.put(type, value);
        _receiver.sendParameter(measurementId, type, 0, value);
  
    }

    /**
     * Sets a double property on the measurement.
     * 
     * @param type the type of parameter
     * @param value  the value for the parameter
     */
    public void setProperty(int type, double value)
    {
        _measurementProperties.put(type, value);
        // Schedule keys are not sent as given. calculateScheduleParameters reads every stored
        // schedule value and sends only the derived time period and pulse count.
        if (type == MEASUREMENT_DISTANCE_KEY || 
            type == PULSE_CAL_COUNT_KEY ||
            type == PULSE_CAL_DISTANCE_KEY ||
            type == TIME_PERIOD_KEY ||
            type == MEASURE_DISTANCE_BY_PULSE_KEY ||
            type == MEASURE_BY_TIME_KEY)
        {
            calculateScheduleParameters();
        }
        else
        {
            _receiver.sendParameter(measurementId, type, 0, value);
        }
    }
    
    /**
     * Sets a double array as a property on the measurement.
     * 
     * @param type the type of parameter
     * @param value  the value for the parameter
     */
    public void setProperty(int type, double[] value)
    {
        // The whole array goes out in one call, starting at index 0.
        _measurementProperties.put(type, value);
        _receiver.sendParameter(measurementId, type, 0, value);
    }
    
    /**
     * Sets an boolean property on the measurement.
     * 
     * @param type the type of parameter
     * @param value  the value for the parameter
     */
    public void setProperty(int type, boolean value)
    {
        _measurementProperties.put(type, value);
        // Only the two mode flags trigger a recalculation. Both flags may also arrive through the
        // double setter.
        if (type == MEASURE_DISTANCE_BY_PULSE_KEY || type == MEASURE_BY_TIME_KEY)
        {
            calculateScheduleParameters();
        }
        else
        {
            _receiver.sendParameter(measurementId, type, 0, value);
        }
    }
    
    /**
     * Sets a string property on the measurement.
     * 
     * @param type the type of parameter
     * @param value  the value for the parameter
     */
    public void setProperty(int type, String value)
    {
        _measurementProperties.put(type, value);
        _receiver.sendParameter(measurementId, type, value);
     }
    
    /**
     * return a property value as an integer
     * @param type the type of parameter
     * @return the parameter value
     */
    public int getPropertyInt(int type)
    {
     	// Unboxing throws NullPointerException for a key that was never set. The cast throws
     	// ClassCastException if the key was stored by another setter.
     	return ((Integer)_measurementProperties.get(type)); 
    }
    
    /**
     * return a property value as a double
     * @param type the type of parameter
     * @return the parameter value
     */
    public double getPropertyDouble(int type)
    {
        return ((Double)_measurementProperties.get(type)); 
    }
    
    /**
     * return a property value as a double array
     * @param type the type of parameter
     * @return the parameter value
     */
    protected double[] getPropertyDoubleArray(int type)
    {
        // Returns null for a missing key. Otherwise it returns the array reference that was
        // stored.
        return ((double[])_measurementProperties.get(type)); 
    }
    
    /**
     * return a property value as a boolean
     * @param type the type of parameter
     * @return the parameter value
     */
    public boolean getPropertyBoolean(int type)
    {
        return ((Boolean)_measurementProperties.get(type)); 
    }
    
    /**
     * Handle an incoming packet from the receiver, possibly returning a list of frames output.
     * @param packet the received packet
     * @return null if the packet does not represent a frame, or a list containing the new frames
     */
    public List<FrameBase> handlePacket(Packet packet)
    {
        // The low 4 bits give the result type and the remaining bits give the measurement ID. For
        // example, Arg 0xF0F gives type 15 and ID 240.
        int resultType = packet.Arg & 0xf;
        int measId = packet.Arg >> 4;
        if (resultType == 15)
        {
            // The common type is read before the tag, so these reads must stay in this order.
            int commonType = packet.Data.getInt();
            switch (commonType)
            {
            case 0x03: // tag frame
                TagFrame tagFrame = new TagFrame(_receiver._deviceId, measId);
                tagFrame.Tag = packet.Data.getInt();
                List<FrameBase> frames = new ArrayList <FrameBase> (1);
                frames.add(tagFrame);
                return frames;
            default:
            		return null;
            }
        }
        else
        {

        		return null;
        }
    }

    // The distance parameters need some calculation before they can be sent to the receiver
    private volatile boolean _continueMeasByDistance = false;
    private Thread _measByDistThread = null;
    /**
     * Missing keys default to distance and calibration 0, by-pulse false, time period 0 and
     * by-time true, so with nothing set the measurement runs by time. The result is true only if
     * every send succeeded.
     */
    private boolean calculateScheduleParameters()
    {
        boolean ok = true;

        double measurementDistance = 0.0;
        if (_measurementProperties.containsKey(MEASUREMENT_DISTANCE_KEY))
        {
            measurementDistance = getPropertyDouble(MEASUREMENT_DISTANCE_KEY);
        }
        double pulseCalCount = 0.0;
        if (_measurementProperties.containsKey(PULSE_CAL_COUNT_KEY))
        {
            pulseCalCount = getPropertyDouble(PULSE_CAL_COUNT_KEY);
        }
        double pulseCalDistance = 0.0;
        if (_measurementProperties.containsKey(PULSE_CAL_DISTANCE_KEY))
        {
            pulseCalDistance = getPropertyDouble(PULSE_CAL_DISTANCE_KEY);
        }
        boolean measureDistanceByPulse = false;
        if (_measurementProperties.containsKey(MEASURE_DISTANCE_BY_PULSE_KEY))
        {
            // the flag may have been set either as a boolean or as a double
            Object byPulse = _measurementProperties.get(MEASURE_DISTANCE_BY_PULSE_KEY);
            measureDistanceByPulse = byPulse instanceof Boolean ? (Boolean) byPulse
                    : getPropertyDouble(MEASURE_DISTANCE_BY_PULSE_KEY) != 0.0;
        }
        double timePeriod = 0.0;
        if (_measurementProperties.containsKey(TIME_PERIOD_KEY))
        {
            timePeriod = getPropertyDouble(TIME_PERIOD_KEY);
        }
        boolean measureByTime = true;
        if (_measurementProperties.containsKey(MEASURE_BY_TIME_KEY))
        {
            Object byTime = _measurementProperties.get(MEASURE_BY_TIME_KEY);
            measureByTime = byTime instanceof Boolean ? (Boolean) byTime
                    : getPropertyDouble(MEASURE_BY_TIME_KEY) != 0.0;
        }
        if (measureByTime)
        {
            ok &= _receiver.sendParameter(measurementId, TIME_PERIOD_KEY, 0, timePeriod);
            ok &= _receiver.sendParameter(measurementId, PULSE_COUNT_KEY, 0, 0.0);
        }
        else if (measureDistanceByPulse)
        {
            ok &= _receiver.sendParameter(measurementId, TIME_PERIOD_KEY, 0, 0.0);
            int pulseCount = 0;
            if (pulseCalDistance > 0.0)
            {
                // The pulses per distance unit are rounded before multiplying. For example, 1000
                // pulses over 3 gives 333, and a distance of 2.5 then gives round(832.5) = 833. A
                // calibration distance of 0 gives 0 pulses.
                pulseCount = (int) Math.round(pulseCalCount / pulseCalDistance);
            }
            pulseCount =  (int)Math.round(measurementDistance * pulseCount);
            ok &= _receiver.sendParameter(measurementId, PULSE_COUNT_KEY, 0, pulseCount);
            _continueMeasByDistance = false;
        }
        else
        {
            ok &= _receiver.sendParameter(measurementId, PULSE_COUNT_KEY, 0, 0.0);
            // A distance with neither time nor pulses switches to GPS tracking in run().
            if (measurementDistance > 0.0)
            {
                logger.info("Measure by GPS distance.");
                ok &= _receiver.sendParameter(measurementId, TIME_PERIOD_KEY, 0, 0.0);
                // A thread that ended, as when pulses took over, cannot run again: a new one is made.
                if (_measByDistThread == null || _measByDistThread.getState() == Thread.State.TERMINATED)
                {
                    _measByDistThread = new Thread(this);
                }
                _continueMeasByDistance = true;
                // Only a thread that has never run is started. While the loop is running, a repeat
                // call only keeps it going.
                if (_measByDistThread.getState() == Thread.State.NEW)
                {
                    _measByDistThread.start();
                }
            }
            else
            {
                ok &= _receiver.sendParameter(measurementId, TIME_PERIOD_KEY, 0, 0.0);
                // The flag is cleared before join so that the loop exits. join blocks the caller
                // until run() returns.
                _continueMeasByDistance = false;
                if (_measByDistThread != null)
                {
                    try
                    {
                        _measByDistThread.join();
                    }
                    catch (InterruptedException e)
                    {
                        logger.severe("Thread interrupted: " + e.getMessage());
                    }
                    _measByDistThread = null;
                }
            }
        }
        return ok;
    }
    
    @Override
    public void run()
    {
        Thread.currentThread().setName("measByDistance:" + measurementId);
        BoolSem waitSem = new BoolSem();
        waitSem.clear();
        // The first pass counts the time elapsed since this point.
        Date lastLoopTime = new Date();
        if (_measurementProperties.containsKey(MEASUREMENT_DISTANCE_KEY))
        {
            double measurementDistance = getPropertyDouble(MEASUREMENT_DISTANCE_KEY);
            double distanceSoFar = 0.0;
            Date lastMeasTime = new Date();
            // One sweep is taken immediately, before any distance is accumulated.
            _receiver.singleSweep(measurementId);
            while (_continueMeasByDistance)
            {
                //Add the distance since the last time round the loop
                long timeSinceLastLoop = new Date().getTime() - lastLoopTime.getTime();
                lastLoopTime = new Date();
                // Velocity per second times elapsed seconds. For example, 10 over 200 ms adds 2.0.
                distanceSoFar += Gps._velocity * (timeSinceLastLoop / 1000.0); 
                if (distanceSoFar > measurementDistance || 
                    (new Date().getTime() - lastMeasTime.getTime()) > (2 * 60 * 1000)  )
                {
                    _receiver.singleSweep(measurementId);
                    distanceSoFar = 0.0;
                    lastMeasTime = new Date();
                }
                waitSem.clear();
                // The semaphore is local, so nothing else sets it. This only paces each pass at up
                // to 200 ms.
                waitSem.boolWait(200);
            }
            // Once the loop ends, a measurement that is still marked started returns to continuous
            // running.
            if (_started)
            {
                _receiver.startMeasurement(measurementId);
            }
        }
    }

}
