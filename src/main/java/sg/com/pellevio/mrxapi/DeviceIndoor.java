/*
 * Drives a receiver through an indoor-mode sequence, one received status frame at a time. The
 * constructor registers this object as a frame listener. Each ReceiverStatusFrame for its own
 * device id updates rolling windows of temperature and DAC readings and advances a state machine
 * from WAIT through temperature and DAC settling to lock and then MONITOR. At the transitions it
 * sends DAC and lock-control commands to the receiver. After each update it fills one reused
 * IndoorStatusFrame with averages, ranges, errors and a state code, and fires it back through
 * MrxReceiver. Setting device property 640 to 2 drops back to OUT_DOOR and stops these reports.
 */
package sg.com.pellevio.mrxapi;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.frames.IndoorStatusFrame;
import sg.com.pellevio.mrxapi.frames.ReceiverStatusFrame;

public class DeviceIndoor implements SetFrameEvent {

	private static Logger logger = Logger.getLogger("sg.venture.com.mrxapi.DeviceIndoor");

	/**
	 * Average the status frames over this many samples.
	 */
	private static final int UPDATE_PERIOD = 60;
	
	/**
	 * The range over which we need to check for the 
	 * receiver temperature to be settling.
	 */
	private static final float TEMP_CHANGE_THRESHOLD = 20.0f;
	
	/**
	 * The range over which the DAC needs to be settling.
	 */
	private static final int DAC_CHANGE_THRESHOLD=500;
	
	/**
	 * States advance in declared order from WAIT, at most one step per frame, and each check uses
	 * the windows as updated by the current frame.
	 */
	private static enum IndoorStates {
		OUT_DOOR,
		WAIT,
		WAIT_FOR_TEMP,
		WAIT_FOR_DAC,
		WAIT_FOR_LOCK,
		MONITOR
	}

	private MrxReceiver _receiver;
	
	private IndoorStatusFrame _statusFrame = null;
	
	private int _statusFrameCount;
	
	/**
	 * Rolling window of the last UPDATE_PERIOD readings, oldest at index 0; the 600 is only the
	 * initial capacity.
	 */
	private final List<Float> _tempList = new ArrayList<Float>(600);
	
	private final List<Integer> _dacList = new ArrayList<Integer>(600);

	private float _avgTemp;	
	
	private int _avgDac;
	
	/**
	 * Starting at OUT_DOOR makes the first indoor-enabled frame run the entry reset.
	 */
	private IndoorStates _state = IndoorStates.OUT_DOOR;
	
	public DeviceIndoor(MrxReceiver receiver)
	{
		_receiver = receiver;
		MrxReceiver.addSetFrameListener(this);
	}
	
	@Override
	public void setFrame(FrameBase frame) {
		
		if (!(frame instanceof ReceiverStatusFrame))
			return;
		
		// The listener is added on the class, not on one receiver, so frames from other devices
		// arrive here too and are dropped.
		if (_receiver.deviceId != frame._deviceId)
			return;
		
		ReceiverStatusFrame receiverStatusFrame = (ReceiverStatusFrame)frame;
		
		if (!_receiver._deviceProperties.containsKey(640))
			return;
		
		// A value of 2 turns indoor mode off
		boolean inDoorParam = _receiver._deviceProperties.get(640).doubleValue()!=2.0;
		
		if (!inDoorParam)
		{
			// The DAC reset is sent only on the transition out of indoor mode, not on every later
			// frame, and no status frame is fired while indoor mode is off.
			if (_state!=IndoorStates.OUT_DOOR)
			{
				_state=IndoorStates.OUT_DOOR;
				_receiver._receiver.sendOnePpsDac(0);
			}
			return;
		}
			
		
		// Created once and reused, so every report hands listeners the same object.
		if (_statusFrame==null)
		{
			_statusFrame = new IndoorStatusFrame(_receiver.deviceId,0);
			_statusFrame.State=0; 
			_statusFrame.AvgDac=0;
			_statusFrame.AvgTemp=0f;
		}
		
		// Entry into indoor mode, first time or after MONITOR failed: DAC and lock control go to
		// 0, and the windows and count restart.
		if (_state==IndoorStates.OUT_DOOR)
		{
			_state=IndoorStates.WAIT;
			_receiver._receiver.sendOnePpsDac(0);
			_receiver._receiver.sendLockControl(0);
			_tempList.clear();
			_dacList.clear();
			_statusFrameCount=0;
		}
		
		_statusFrameCount++;
		
		int ppsSource = _receiver._deviceProperties.get(637).intValue();
		
		boolean freqLockToGps = (receiverStatusFrame.GpsFix==3 || ppsSource==3) && receiverStatusFrame.FrequencyLock==0;
		// Outside MONITOR, losing the lock restarts at WAIT with empty windows. The current sample
		// is still added below, so both lists hold at least one entry and the averages never
		// divide by zero.
		if (_state!=IndoorStates.MONITOR && !freqLockToGps)
		{
			_tempList.clear();
			_dacList.clear();
			_state=IndoorStates.WAIT;
			logger.info(new StringBuilder("Waiting for GPS and Frequency Lock.  GPS: ")
					.append(receiverStatusFrame.GpsFix)
					.append(" Flock: ")
					.append(receiverStatusFrame.FrequencyLock)
					.toString());
		}
		
		_tempList.add(receiverStatusFrame.BeTemperature);
		// Trims the window to UPDATE_PERIOD entries, so the 61st sample pushes out the first.
		if (_tempList.size()>UPDATE_PERIOD)
			_tempList.remove(0);
		
		_dacList.add(receiverStatusFrame.Dac);
		if (_dacList.size()>UPDATE_PERIOD)
			_dacList.remove(0);
		
		float maxTemp = -Float.MAX_VALUE;
		float minTemp = Float.MAX_VALUE;
		float tempAccum =0f;
		
		for (float temp : _tempList)
		{
			tempAccum += temp;
			if (temp<minTemp)
				minTemp=temp;
			if (temp>maxTemp)
				maxTemp=temp;		
		}
		
		float tempDiff = maxTemp - minTemp;
		
		_avgTemp = tempAccum / _tempList.size();
		
		int dacMax = Integer.MIN_VALUE;
		int dacMin = Integer.MAX_VALUE;
		int dacAccum=0;
		
		for (int dac : _dacList)
		{
			dacAccum +=dac;
			if (dac<dacMin)
				dacMin=dac;
			if (dac>dacMax)
				dacMax=dac;
		}
		
		int dacDiff = dacMax-dacMin;
		
		// Integer division truncates, e.g. a sum of 1001 over 2 samples gives 500.
		_avgDac = dacAccum / _dacList.size();
		
		
		switch (_state)
		{
			case WAIT:
				
				// The window must be full: with a steady lock, frames 1 to 59 stay here, frame 60
				// moves on, and the temperature test first runs on frame 61.
				if (_dacList.size()<UPDATE_PERIOD)
				{
					logger.info(new StringBuilder("Waiting for ").append(UPDATE_PERIOD)
							.append(" updates in locked State: ")
							.append(_dacList.size())
							.toString());
					break;
				}
				
				_state=IndoorStates.WAIT_FOR_TEMP;
				
				break;
	
			case WAIT_FOR_TEMP:
			
				// Range is max minus min over the window, e.g. readings from 30.0 to 52.5 give
				// 22.5, above 20, so it keeps waiting.
				if (tempDiff>TEMP_CHANGE_THRESHOLD)
				{
					logger.info(new StringBuilder("Upd: ").append(_statusFrameCount)
							.append(" Temperature settling to ")
							.append(String.format("%.1f",TEMP_CHANGE_THRESHOLD))
							.append(", Temp: ")
							.append(String.format("%.3f",receiverStatusFrame.BeTemperature))
							.append(" 10 minute diff: ")
							.append(String.format("%.3f",tempDiff))
							.toString());
					break;
				}				
				_state=IndoorStates.WAIT_FOR_DAC;
				
				break;
	
			case WAIT_FOR_DAC:
				if (dacDiff>DAC_CHANGE_THRESHOLD)
				{
					logger.info(new StringBuilder("Upd: ").append(_statusFrameCount)
							.append(" Waiting for DAC to settle to ")
							.append(DAC_CHANGE_THRESHOLD)
							.append(", Diff: ")
							.append(dacDiff)
							.append(" Dac: ")
							.append(receiverStatusFrame.Dac)
							.toString()
							);
					break;
				}
				// Lock control 1 is sent once the DAC range is at most 500.
				_receiver._receiver.sendLockControl(1);
				_state=IndoorStates.WAIT_FOR_LOCK;
				break;
	
			case WAIT_FOR_LOCK:
				
				if (receiverStatusFrame.Indoortrack<16)
				{
					logger.info(new StringBuilder("Upd: ").append(_statusFrameCount)
							.append(" Waiting for technology lock. ")
							.toString());
					break;
				}
				_receiver._receiver.sendOnePpsDac(-1);
				_receiver._receiver.sendLockControl(2);
				_state=IndoorStates.MONITOR;
				break;
	
			case MONITOR:
			
				// Both tests run, and either one alone returns to OUT_DOOR. The report below then
				// shows state 0, and the next frame runs the entry reset. Neither test applies
				// once Indoortrack reaches 24.
				if (receiverStatusFrame.Indoortrack<24 && Math.abs(receiverStatusFrame.EstimatedFreqError)>10f)
				{
					logger.info("Frequecy error exceeded!");
					_state = IndoorStates.OUT_DOOR;
				}
				
				if (receiverStatusFrame.Indoortrack<24 && Math.abs(receiverStatusFrame.EstimatedTimeError)>7.32f)
				{
					logger.info("Time error exceeded!");
					_state = IndoorStates.OUT_DOOR;
				}
				
				break;
				
			default:
				break;
		}

		_statusFrame.UpdateCount = _statusFrameCount;
		_statusFrame.AvgDac = _avgDac;
		_statusFrame.AvgTemp = _avgTemp;
		_statusFrame.TempRange = tempDiff;
		_statusFrame.DacRange = dacDiff;
		
		// These hold only this frame's absolute errors, not a running maximum.
		float fError = Math.abs(receiverStatusFrame.EstimatedFreqError);
		float dError = Math.abs(receiverStatusFrame.EstimatedTimeError);
		
		_statusFrame.MaxFreqError = fError;
		_statusFrame.MaxDelayError = dError;
		
		// The reported state is 0 for OUT_DOOR, 1 for any waiting state and 2 for MONITOR.
		switch (_state)
		{
		case OUT_DOOR:
			_statusFrame.State=0;
			break;
		case WAIT:
		case WAIT_FOR_TEMP:
		case WAIT_FOR_DAC:
		case WAIT_FOR_LOCK:
			_statusFrame.State=1;
			break;
		case MONITOR:
			_statusFrame.State=2;
			break;
		default:
			break;
		}
		
		MrxReceiver.fireSetFrameEvent(_statusFrame);
	}
}
