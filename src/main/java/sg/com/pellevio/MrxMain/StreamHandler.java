package sg.com.pellevio.MrxMain;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import sg.com.pellevio.common.ByteStream;
import sg.com.pellevio.common.Utils;
import sg.com.pellevio.mrxapi.AppVersion;
import sg.com.pellevio.mrxapi.MrxReceiver;
import sg.com.pellevio.mrxapi.SetFrameEvent;
import sg.com.pellevio.mrxapi.frames.CommandFrame;
import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.frames.StringResponse;
import sg.com.pellevio.mrxapi.measurements.CNNumber;
import sg.com.pellevio.mrxapi.measurements.Measurement;

public class StreamHandler {
	private static Logger logger = Logger.getLogger("sg.venture.com.mrxapi.StreamHandler");
	private enum DecodeStates {START, CLASS, ID, LENGTH1, LENGTH2, LENGTH3, LENGTH4, PAYLOAD, END}
	
	private DecodeStates _state = DecodeStates.START;
	private static Io _io;
	private byte _class;
	private byte _id;
	private int _length;
	private ByteBuffer _payload = ByteBuffer.allocate(10*1024);
	private CNNumber cnNumber;

	SetFrameHandler _setFrameHandler;

	StreamHandler(Io io) {
		logger.info("StreamHandler created.");
		_io = io;
		_setFrameHandler = new SetFrameHandler(_io);
	}

	protected boolean handleData(ByteBuffer data) {
		while (data.hasRemaining()) {
			byte b;
			switch (_state) {
			case START:
				b = data.get();
				if (b == 0x02)
					_state =DecodeStates.CLASS;
				break;
				
			case CLASS:
				_class = data.get();
				_state = DecodeStates.ID;
				break;
				
			case ID:
				_id = data.get();
				_state = DecodeStates.LENGTH1;
				break;
				
			case LENGTH1:
				_length = data.get() & 0xFF;
				_state = DecodeStates.LENGTH2;
				break;
				
			case LENGTH2:
				_length += (data.get() & 0xFF) << 8;
				_state = DecodeStates.LENGTH3;
				break;

			case LENGTH3:
				_length += (data.get() & 0xFF) << 16;
				_state = DecodeStates.LENGTH4;
				break;
				
			case LENGTH4:
				_length += (data.get() & 0xFF) << 24;
				if (_length < 0) {
					logger.warning("Invalid message, negative payload length.");
					_state = DecodeStates.START;
					break;
				}
				_payload.order(ByteOrder.LITTLE_ENDIAN).clear();
				_state = DecodeStates.PAYLOAD;
				break;

			case PAYLOAD:
				int n = Math.min(_length - _payload.position(), data.remaining());
				ensurePayloadCapacity(_payload.position() + n);
				int save = data.limit();
				data.limit(data.position() + n);
				_payload.put(data);
				data.limit(save);
				if (_payload.position() == _length)
					_state = DecodeStates.END;
				break;

			case END:
				b = data.get();
				if (b != 0x03)
					logger.warning("Invalid message, ETX not found in correct place.");
					else {
					_payload.flip();
					logger.info("handleData(): "+_class+", "+_id);
					switch (_class) {
					case 0: // command
						handleCommand();
						break;
						
					case 1: // device command
						handleDeviceCommand();
						break;
						
					case 2: // measurement command
						handleMeasurementCommand();
						break;
						
					case 5: // end of data
						handleEndOfData();
						break;
						
					default:
						break;
					}
					
					_state = DecodeStates.START;
				}
				break;

			default:
				break;
			}
		}

		return _class != 5;
	}

	private void ensurePayloadCapacity(int needed) {
		if (_payload.capacity() >= needed)
			return;
		int capacity = (int) Math.min((long) _length, Math.max((long) needed, 2L * _payload.capacity()));
		ByteBuffer grown = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
		_payload.flip();
		grown.put(_payload);
		_payload = grown;
	}

	private void handleCommand() {
		int handle;
		switch (_id) {
		
        case 1: // get receiver ports
        {
        	List<String> ports = MrxReceiver.findReceiverPorts();
        	String portsStr = "";
        	for(Iterator i = ports.iterator(); i.hasNext(); ) {
        	    portsStr += i.next() + ",";
        	}         	
    		if(portsStr.length() > 0) portsStr = portsStr.substring(0, portsStr.length()-1);
        	StringResponse sr = new StringResponse(portsStr);
    		CommandFrame cf = new CommandFrame(0, 0, sr);
    		cf.Command = 75;
    		MrxReceiver.fireSetFrameEvent(cf);
			break;        	
        }       		
		case 2: // get version
			{
				String version = "Branch: " + AppVersion.tagOrBranchName() + " Verion: " + AppVersion.externalVersion();
				StringResponse sr = new StringResponse(version);
				CommandFrame cf = new CommandFrame(0, 0, sr);
				cf.Command = 61;
				MrxReceiver.fireSetFrameEvent(cf);
				break;
			}
		case 3: // create generic measurement
			handle = _payload.getInt();
			switch (handle) {
			case 9002:
				{
				cnNumber = new CNNumber();
				break;
				}
			}
			break;
			
		case 4: // delete generic measurement
			handle = _payload.getInt();
			switch (handle) {
			case 9002:
				{
				cnNumber.dispose();
				cnNumber = null;
				break;
				}
			}
			break;
			
		case 5: // end of data
			handleEndOfData();
			break;
			
		default:
			break;
		}
	}
	
	public void handleEndOfData() {
		for (DeviceInfo deviceInfo : _devices.values()) {
			deviceInfo.Receiver.stopMeasurements();
			deviceInfo.Receiver.Dispose();
		}
		_io.sendData(ByteStream.Message.make((byte) 5, 0, ByteBuffer.allocate(0)));
		_io.sendEnd();
	}

	private void handleDeviceCommand() {
		logger.info("handleDeviceCommand()");
		DeviceInfo device;
		int deviceNum;
		int measNum;
		int errorCode = 0;
		
		deviceNum = _payload.getInt();
		measNum = -1;
		
		// Queries, firmware control and the low-level commands need an added device; without one
		// they are answered with <command>1, no device, as commands 2 to 6 are.
		if ((_id == 7 || _id == 8 || (_id >= 10 && _id <= 28)) && !_devices.containsKey(deviceNum)) {
			sendError(deviceNum, measNum, _id * 10 + 1);
			return;
		}
		
		switch (_id) {
		case 1: // open device
			if (_length == 8) {
				int portNum = _payload.getInt();
				
				String portStr;
				if(portNum == -3)
					portStr = "LocalHost";
				else if(portNum < 0)
					portStr = "AUTO";
				else{
				 	String os = System.getProperty("os.name");
					if (os.contains("Win"))
						portStr = "COM" + portNum;
					else
						portStr = "/dev/ttyUSB" + portNum;					
				}
				if (_devices.containsKey(deviceNum))
					errorCode = 11; // duplicate key
				else {
					device = new DeviceInfo();
					device.Receiver = new MrxReceiver(portStr, deviceNum);
					_devices.put(deviceNum, device);
				}
			} else
				errorCode = 10;
			break;
			
		case 2: // add measurement
			if (_length == 12) {
				int measType = _payload.getInt();
				measNum = _payload.getInt();
				if (!_devices.containsKey(deviceNum))
					errorCode = 21; // no device
				else {
					device = _devices.get(deviceNum);
					if (device.Measurements.containsKey(measNum))
						errorCode = 22; // duplicate key
					else {
						Measurement meas = device.Receiver.addMeasurement(measType, measNum);
						device.Measurements.put(measNum, meas);
					}
				}
			} else
				errorCode = 20;
			break;
			
		case 3: // delete measurement
			if (_length == 8) {
				measNum= _payload.getInt();
				if (!_devices.containsKey(deviceNum))
					errorCode = 31; // no device
				else {
					device = _devices.get(deviceNum);
					if (!device.Measurements.containsKey(measNum))
						errorCode = 32; // no measurement
					else {
						Measurement meas = device.Measurements.get(measNum);
						device.Receiver.deleteMeasurement(meas);
						device.Measurements.remove(measNum);
					}
				}
			} else
				errorCode = 30;
			break;
			
		case 4: // start measurements
			if (_length == 4) {
				if (!_devices.containsKey(deviceNum))
					errorCode = 41; // no device
				else {
					device = _devices.get(deviceNum);
					device.Receiver.startMeasurements();
				}
			} else
				errorCode = 40;
			break;
			
		case 5: // stop measurements
			if (_length == 4) {
				if (!_devices.containsKey(deviceNum))
					errorCode = 51; // no device
				else {
					device = _devices.get(deviceNum);
					device.Receiver.stopMeasurements();
				}
			} else
				errorCode = 50;
			break;
			
		case 6: // set property
			if (_length == 16) {
				if (!_devices.containsKey(deviceNum))
					errorCode = 61; // no device
				else {
					device = _devices.get(deviceNum);
					int propertyType = _payload.getInt();
					double propertyValue = _payload.getDouble();
					device.Receiver.setProperty(propertyType, propertyValue);
				}
			} else
				errorCode = 60;
			break;
			
		case 7: // query receiver information, waiting for the command interface to become available
		{
			int count = 0;
			int queryType = _payload.getInt();
			device = _devices.get(deviceNum);
			do {
				if (device.Receiver.command != null) {
					switch (queryType) {
					case 1:
						device.Receiver.command.getModel();
						break;
					case 2:
						device.Receiver.command.getOption();
						break;
					case 3:
						device.Receiver.command.getSerialNumber();
						break;
					case 4:
						device.Receiver.command.getDateCode();
						break;
					case 5:
						device.Receiver.command.getBackRevision();
						break;
					case 6:
						device.Receiver.command.getFronRevision();
						break;
					case 7:
						device.Receiver.command.getFpgaRevision();
						break;
					case 8:
						device.Receiver.command.getBands();
						break;
					case 35:
						device.Receiver.command.getStacks();
						break;
					}
					break;
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} while (count++ <= 10);
			break;
		}

		case 8: // firmware update control
		{
		      int fpgaCommand;
		      fpgaCommand = _payload.getInt();
		      
		      device = _devices.get(deviceNum);
		      switch(fpgaCommand)
		      {
		        case 0:		        	
			        logger.info("Update Firmware abort received.");				      		 			  			          
		            if(device.Receiver._updateFirmware != null)
		            {
		            	device.Receiver._updateFirmware._abort = true;
		            	device.Receiver._updateFirmware._waitForAnswer.set();
		            }
		            break;
		        case 1:
		        	logger.info("Update Firmware wait received.");				      		      
		            if(device.Receiver._updateFirmware != null)
		            {
		            	device.Receiver._updateFirmware._abort = false;
		                device.Receiver._updateFirmware._waitForAnswer.clear();
		            }
		            break;
		        case 2:
		        	logger.info("Update Firmware write received.");
		            if(device.Receiver._updateFirmware != null)
		            	device.Receiver._updateFirmware._waitForAnswer.set();
		            break;
			  default:
		      break;
		      }
		      break;
		}
			
		case 9: // close device
			if (_length == 4) {
				if (!_devices.containsKey(deviceNum))
					errorCode = 71; // no device
				else {
					device = _devices.remove(deviceNum);
					device.Receiver.Dispose();
					}
			} else
				errorCode = 70;
			break;
		
		case 10: // set FE bits
			int bits = _payload.getInt();
			device = _devices.get(deviceNum);
			device.Receiver.command.setFeBits(bits);
			break;
			
		case 11: // write IFS file
			device = _devices.get(deviceNum);
			device.Receiver.command.writeIfsFile(_payload);
			break;
			
		case 12: // read IFS file
			int id = _payload.getInt();
			int index = _payload.getInt();
			device = _devices.get(deviceNum);
			device.Receiver.command.readIfsFile(id, index);
			break;
			
		case 13: // write EEPROM
			device = _devices.get(deviceNum);
			device.Receiver.command.writeEeProm(_payload);
			break;
			
		case 14: // read EEPROM
			int address = _payload.getInt();
			int bytes = _payload.getInt();
			device = _devices.get(deviceNum);
			device.Receiver.command.readEeProm(address, bytes);
			break;
						
		case 15: // read flash
			device = _devices.get(deviceNum);
			device.Receiver.command.readFlash(_payload);
			break;
			
		case 16: // erase flash
			device = _devices.get(deviceNum);
			device.Receiver.command.eraseFlash(_payload);
			break;

		case 17: // program flash
			device = _devices.get(deviceNum);
			device.Receiver.command.programFlash(_payload);
			break;
						
		case 18: // checksum flash
			device = _devices.get(deviceNum);
			device.Receiver.command.checksumFlash(_payload);
			break;
			
		case 19: // set 1PPS DAC
			device = _devices.get(deviceNum);
			int value = _payload.getInt();
			device.Receiver._receiver.sendOnePpsDac(value);
			break;

		case 20: // set BE step gain
			bits = _payload.getInt();
			device = _devices.get(deviceNum);
			device.Receiver.command.setBeStepGain(bits);
			break;
			
		case 21: // set PLL bits
			bits = _payload.getInt();
			device = _devices.get(deviceNum);
			device.Receiver.command.setPllBits(bits);
			break;
			
		case 22: // get max packet size
			device = _devices.get(deviceNum);
			device.Receiver.command.getMaxPacketSize();
			break;
			
		case 23: // open program buffer
			device = _devices.get(deviceNum);
			int size = _payload.getInt();
			device.Receiver.command.openBuffer(size);
			break;
			
		case 24: // write program buffer
			device = _devices.get(deviceNum);
			int write_id = _payload.getInt();
			device.Receiver.command.writeBuffer(write_id, _payload);
			break;
			
		case 25: // program flash from buffer
			device = _devices.get(deviceNum);
			int flashId = _payload.getInt();
			int destAddress = _payload.getInt();
			device.Receiver.command.programFlashFromBuffer(flashId,destAddress);
			break;
		
		case 26: // process image and boot
			device = _devices.get(deviceNum);
			int process_id = _payload.getInt();
			device.Receiver.command.processImageAndBoot(process_id);
			break;
			
		case 27: // program flash from buffer (extended)
			device = _devices.get(deviceNum);
			int new_flashId = _payload.getInt();
			int new_destAddress = _payload.getInt();
			device.Receiver.command.programFlashFromBufferEx(new_flashId, new_destAddress);
			break;
			
		case 28: // FE command
			device = _devices.get(deviceNum);
			// Waits for the command interface as query 7 does, then gives up.
			int waits = 0;
			while (device.Receiver.command == null && waits++ <= 10)			
				Utils.pause(0.5);
			if (device.Receiver.command != null)
				device.Receiver.command.sendFECommand(_payload);
			break;
		}

		if (errorCode != 0)
			sendError(deviceNum, measNum, errorCode);
	}

	private void handleMeasurementCommand() {
	    DeviceInfo device;
	    int deviceNum;
	    int measNum;
	    int errorCode = 0;
	    
	    deviceNum = _payload.getInt();
	    if (!_devices.containsKey(deviceNum)) {
	      errorCode = 101;
	      sendError(deviceNum, -1, errorCode);
	      return;
	    }
	    device = _devices.get(deviceNum);

	    measNum = _payload.getInt();
	    if (!device.Measurements.containsKey(measNum)) {
	      errorCode = 102;
	      sendError(deviceNum, -1, errorCode);
	      return;
	    }
	    Measurement meas = device.Measurements.get(measNum);
	    
	    switch (_id) {
	    
	    case 1: // set parameter
	  	{
	      int paramType = _payload.getInt();
	      int paramLength = _payload.remaining();
	      if(paramLength < 8){
	    	  errorCode = 120;
	    	  logger.severe("Parameter error: " + deviceNum + " " + measNum + " " + paramType + " " + paramLength);
	      }
	      else if ((paramLength % 8) != 0)
		      errorCode = 121; // bad length
	      else {
	        int numParams = paramLength / 8;
	        logger.info("SetParameter: "+paramType);
	        if (numParams == 1) {
	            double paramValue = _payload.getDouble();
	            meas.setProperty(paramType, paramValue);
	        }
	        else {
	          double[] paramValueList = new double[numParams];
	          for (int i = 0; i < numParams; i++)
	        	  paramValueList[i] = _payload.getDouble();
	          meas.setProperty(paramType, paramValueList);
	        }
	      }
	      break;
        }
	    
	    case 2: // send command
	  	{
		      if (_length != 12)
			        errorCode = 100; // bad length
		      else {
				  	int command = _payload.getInt();
				  	meas.sendCommand(command);
				  }
		      break;
        }
	    
	    case 3: // set result mask
	    {
		      if (_length != 12)
			        errorCode = 110; // bad length
		      else {
				  	int mask = _payload.getInt();
				    meas.setResultMask(mask);
				  }
		      break;
        }

	    case 4: // set string parameter
	    {
	      int paramType = _payload.getInt();
	      int paramLenght = _payload.remaining();
	      if(paramLenght < 1){
	    	  logger.warning("String parameter empty: " + deviceNum + " " + measNum + " " + paramType + " " + paramLenght);
	    	  break;
	      }
	      byte [] bytearr = new byte[_payload.remaining()];
	      _payload.get(bytearr);
	      String s = new String(bytearr); 
	      meas.setProperty(paramType, s); 
	      break;
	    }
	    }

	    if (errorCode != 0)
				sendError(deviceNum, measNum, errorCode);
	        	
	}


	public static void sendError(int deviceNumber, int measNum, int errorCode) {
		ByteBuffer payload = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
		payload.putInt(deviceNumber).putInt(measNum).putInt(errorCode).flip();
		
		if(_io != null)
			_io.sendData(ByteStream.Message.make((byte) 4, 1, payload));
	}

	protected class SetFrameHandler implements SetFrameEvent
	{
		Io _io;
		
		protected SetFrameHandler(Io io) {
			_io = io;
			MrxReceiver.addSetFrameListener(this);			
		}
		
		@Override
		public void setFrame(FrameBase frame) {
			_io.sendData(ByteStream.Message.make((byte) 3, 1, frame.toBytes()));
		}
	};
	
	protected class DeviceInfo {
		protected MrxReceiver Receiver;
		protected Map<Integer, Measurement> Measurements;

		protected DeviceInfo() {
			Measurements = new HashMap<Integer, Measurement>(40);
		}
	}
	
	private final Map<Integer, DeviceInfo> _devices = new HashMap<Integer, DeviceInfo>(5);
}
