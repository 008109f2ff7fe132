/*
 * Turns log and status packets from the receiver into text, sorts them by the type the decoder
 * reports, and then logs them, updates one shared status frame, or returns frames to the caller.
 * The status frame is built once and reused. Schedule, lock, calibration, PPS and gain messages
 * update its fields in place, and only a temperature message returns it, filled with the latest
 * GPS figures. Data request messages go to listeners held in a static list that every instance
 * shares.
 */
package sg.com.pellevio.mrxapi.measurements;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import sg.com.pellevio.mrxapi.Packet;
import sg.com.pellevio.mrxapi.measurements.MessageDecoder.MessageTypes;
import sg.com.pellevio.mrxapi.ReceiverCom;
import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.frames.ReceiverScheduleFrame;
import sg.com.pellevio.mrxapi.frames.ReceiverStatusFrame;

/**
 * Message messages from the MRX receiver, decode them and process accordingly.
 * Most log messages from the receiver are just printed to the log file. Some are decoded and sent for 
 * further processing.
 * The MessageType, from the MessageDecoder class, determines what to do with the message.
 */
public class Message  extends Measurement
{
    private static Logger logger = Logger.getLogger("sg.venture.com.mrxapi.measurements.Message");
    /**
     * Holds the type of the message it decoded last, so the switch in handlePacket is only valid
     * after decodeMessage has run for the same packet.
     */
    private MessageDecoder _messageDecoder = new MessageDecoder();
    private ReceiverStatusFrame _statusFrame = null;
    /**
     * Count the lines logged for lock status and PPS status, so each kind prints a column header
     * now and then.
     */
    private int _messageCount = 0, _messageCount2 = 0;
    /**
     * Static, so it keeps the last lock state reported by any instance. It is 1 only after a lock
     * message of "2".
     */
    public static int PpsStatus;
    public interface DataEvent {
     void sendData(int measId, int collectId, long samples);
    } 
    private  Gps _gps;
    public Message(ReceiverCom receiver, int measNum, Gps gps)
    {
        // The super constructor may take an ID from the generator when measNum is negative, but
        // the fixed messages ID then replaces it.
        super(receiver, measNum);
        _gps = gps;
        measurementId = Packet.MESSAGES; 
    }
    
    @Override
    public List<FrameBase> handlePacket(Packet packet)
    {
    		// Made on first use, with calibration status 0 until a bad or old calibration message
    		// sets 1 or 2.
    		if (_statusFrame == null) 
    		{
    			_statusFrame = new ReceiverStatusFrame(_receiver._deviceId, measurementId);
    			_statusFrame.CalStatus = 0;
    		}
    		String message = _messageDecoder.decodeMessage(packet);
    		// Splits on single spaces, so token positions assume one space between fields. Each
    		// case below reads fixed indexes and throws if there are too few tokens.
    		String [] messageTokens = message.trim().split(" ");
    		List <FrameBase> ret = new ArrayList<FrameBase> (1);
    		switch (_messageDecoder.MessageType) 
    		{
	    		case MessageTypes.STACK_INFO:
	    		case MessageTypes.UMTS_STATS_LAG:
	    		case MessageTypes.UMTS_STATS_GROUP:
		    	case MessageTypes.MEAS_SIZE:
	    		case MessageTypes.LTE_Debug:
	    			logger.info(message);
	    			return null; 
	    		case MessageTypes.MSG_CRASH_DUMP:
	    			return null;
	    		case MessageTypes.SCHED: // schedule state: tokens hold the measurement id and the on/off state
	    			logger.info(message);
		    		// This local shadows the field. For tokens such as X 5 Y True, it yields a
		    		// schedule frame for measurement 5 with Schedule 1, and any other fourth token
		    		// gives 0.
		    		int measurementId = Integer.parseInt(messageTokens[1]);
	    			byte status = (byte)(messageTokens[3].equals("True") ? 1 : 0);
		    		ReceiverScheduleFrame frame = new ReceiverScheduleFrame(_receiver._deviceId, measurementId); 
		    		frame.Schedule = status;	
	    			ret.add(frame);
		        return ret;
	    		case MessageTypes.MEASUREMENT_STATUS: // collection stopped, tell receiver that most recent data is completed
	    			logger.info(message);
	    			int measId = Integer.parseInt(messageTokens[1]);
	    			_receiver.measurementStopped(measId);
	    			return null; 
		    case MessageTypes.FREQ_LOCK: // frequency cal mode
			// Switches on the whole decoded text. "0" and "1" both set FrequencyLock to 1, "2"
			// sets it to 0 with PpsStatus 1, and anything else sets -1.
			switch (message)
			{
			case "0": 
				_statusFrame.FrequencyLock = 1;
				PpsStatus = 0;
				break;
			case "1":
				_statusFrame.FrequencyLock = 0x1;
				PpsStatus = 0;
				break;
			case "2":
				_statusFrame.FrequencyLock = 0x0;
				PpsStatus = 1;
				break;
			default:
				_statusFrame.FrequencyLock = -1;
				PpsStatus = 0;
			}
		    	return null;
	    		case MessageTypes.SEND_DATA: // data request: tokens hold measurement id, collect id and sample count
	    			logger.info(message);
	    			int requestMeasId = Integer.parseInt(messageTokens[1]);
	    			int collectId = Integer.parseInt(messageTokens[3]);
	    			// Tokens 1, 3 and 5 give the measurement ID, collect ID and sample count, and
	    			// the count widens to long for the listeners.
	    			int samples = Integer.parseInt(messageTokens[5]);
	    			onDataRequest(requestMeasId, collectId, samples);
	    			return null;
	    		case MessageTypes.FREQ_LOCK_STATUS: // freqLock
	    			logger.info("FreqLock: " + message);
	    			// The post-increment means the header first prints on the 22nd message, when
	    			// the count of 21 exceeds 20, and then after every further 22.
	    			if (_messageCount2++ > 20)
	    			{
	    				logger.info("FreqLock: St Act Rep  Off-Raw  Off-Fil   FreqErr  F-Bias    dFdT  FreqErr  DelayErr  T-DAC    DAC");
	    				_messageCount2 = 0;
	    			}
	    			try
	    			{
	    				// Fields are counted from the end of the line: the last is the DAC, the
	    				// 7th from the end is the frequency error, and the 5th from the end is the
	    				// time error. Fields set before a parse failure keep their new values.
	    				String [] values = message.split(" ");
	    				_statusFrame.Dac = Integer.parseInt(values[(values.length - 1)]);
	    				_statusFrame.EstimatedFreqError = Float.parseFloat(values[(values.length - 7)]);
	    				_statusFrame.EstimatedTimeError = Float.parseFloat(values[(values.length - 5)]);
	    				_statusFrame.Indoortrack = Byte.parseByte(values[0]);
	    			}
	    			catch (Exception exx)
	    			{
	    				logger.severe("Parse of FreqLock failed: " + exx.getMessage());
	    			}
	    			return null;
	    		case MessageTypes.BadCalData:
	    			_statusFrame.CalStatus = 1;
	    			logger.info(message);
	    			return null;
	    		case MessageTypes.OldCalData:
	    			_statusFrame.CalStatus = 2;
	    			logger.info(message);
	    			return null;
		    case MessageTypes.FE_TEMP_MESSAGE: // front end temperature
		    case MessageTypes.TEMP_MESSAGE: // back end temperature
	    			// The whole message must be a number. Otherwise Float.parseFloat throws out of
	    			// handlePacket, because nothing here catches it.
	    			if (_messageDecoder.MessageType == MessageTypes.TEMP_MESSAGE)
	    			{
	    		    		_statusFrame.BeTemperature = Float.parseFloat(message);
	    			}	
	    			else
	    			{
	    		    		_statusFrame.FeTemperature = Float.parseFloat(message);
	    			}	
	    			_statusFrame.GpsAntennaStatus = (byte)_gps.antennaStatus();
	    			_statusFrame.GpsFix = (byte)_gps.fix();
	    			_statusFrame.GpsHdop = _gps.hdop();
	    			_statusFrame.GpsPdop = _gps.pdop();
	    			_statusFrame.GpsTdop = _gps.tdop();
	    			_statusFrame.GpsVdop = _gps.vdop();
	    			_statusFrame.GpsSatellites = (byte) _gps.satellites();
		    		_statusFrame.PercentComplete = _gps.percentComplete();
		    		logger.info("RcvrStatus, " + _statusFrame);
		    	    	// The same frame object is returned each time, so a caller that keeps it
		    	    	// sees later changes.
		    	    	ret.add(_statusFrame);
		    	    	return ret;
	    		case MessageTypes.PPS_STATUS: // "PPS status = "	    				
		    		logger.info("PPS Status " + message);
	    				if (_messageCount++ > 20)
	    				{
	    					logger.info("PPS Status Pulse St     Timer      FErr Drops    PErr   FTarg   DAC");
	    					_messageCount = 0;
	    				}
	    				try
	    				{
		    				_statusFrame.Dac = Integer.parseInt(messageTokens[(messageTokens.length - 1)]);
		    				// The 13th token from the end is the frequency error. On any failure,
		    				// including too few tokens, Dac is set to -1, while FreqError may keep
		    				// its old value.
		    				_statusFrame.FreqError = Integer.parseInt(messageTokens[(messageTokens.length - 13)]);
	    				}
	    				catch (Exception ee)
	    				{
	    					logger.severe("Value invalid: " + message + ", " + ee.getMessage());
	    		    		_statusFrame.Dac = -1;
	    				}
		    		return null;
	    		case MessageTypes.K2_ERROR: // error message
						logger.severe(message);
						return null;
	    		case MessageTypes.AGC_INFO: // gain state: the ninth token holds "high,low"
	    			String gainStr = messageTokens[8];
	    			String [] parts = gainStr.split(",");
	    			int high = Integer.parseInt(parts[0]);
	    			int low = Integer.parseInt(parts[1]);
	    			// The high part goes in the upper 16 bits. For example, "3,5" gives 3 × 65536
	    			// + 5 = 196613.
	    			_statusFrame.GainState = low + (high << 16);
	    			logger.info(message);
	    			return null;
	    		default:
					logger.info(message);
			    	return null;
    		}
    }
     
    /**
     * Duplicates are not checked, so a listener added twice is called twice per request.
     */
    public static void addDataListener( DataEvent listener )
    {
    	 if (_dataListeners == null) _dataListeners = new Vector<DataEvent>();
    	 _dataListeners.addElement(listener);
    }

    public static void deleteDataListener( DataEvent listener )
    {
    	 // Vector.remove takes out only the first occurrence of the listener.
    	 if (_dataListeners != null && _dataListeners.contains(listener)) _dataListeners.remove(listener);
    }

    private static Vector <DataEvent> _dataListeners;
    
    private static void onDataRequest( int measId, int collectId, long samples )
    {
            // Called from handlePacket on the thread that delivers packets, and each listener runs
            // in turn before the packet handling returns.
            if (_dataListeners != null && !_dataListeners.isEmpty())
            {
            	Enumeration<DataEvent> listeners = _dataListeners.elements();
            	while ( listeners.hasMoreElements()) 
            	{
            		DataEvent e = listeners.nextElement();
            		e.sendData(measId, collectId, samples);
            	}
            }
    }
}
