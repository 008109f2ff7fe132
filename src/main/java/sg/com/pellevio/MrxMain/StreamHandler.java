/*
 * Decodes a byte stream of framed messages and carries them out as commands that open receivers,
 * manage their measurements and drive low-level device operations, writing replies and errors back
 * through an Io. handleData runs a state machine whose position is kept in fields between calls,
 * so a frame may arrive split over any number of buffers. A frame is a start byte, a class byte,
 * an id byte, a four-byte little-endian length, that many payload bytes and an end byte. After a
 * valid end byte the payload is flipped and dispatched by class to handleCommand,
 * handleDeviceCommand, handleMeasurementCommand or handleEndOfData, which read little-endian ints
 * and doubles from it. Open devices and their measurements are kept in _devices by number; frames
 * raised through MrxReceiver reach the Io through SetFrameHandler, and sendError writes a 12-byte
 * error frame.
 */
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
import sg.com.pellevio.mrxapi.Errors;
import sg.com.pellevio.mrxapi.MrxReceiver;
import sg.com.pellevio.mrxapi.MrxReceiver.MeasurementTypes;
import sg.com.pellevio.mrxapi.Packet;
import sg.com.pellevio.mrxapi.SetFrameEvent;
import sg.com.pellevio.mrxapi.UpdateFirmware;
import sg.com.pellevio.mrxapi.frames.CommandFrame;
import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.frames.StringResponse;
import sg.com.pellevio.mrxapi.measurements.CNNumber;
import sg.com.pellevio.mrxapi.measurements.Measurement;

public class StreamHandler {
	private static Logger logger = Logger.getLogger("sg.venture.com.mrxapi.StreamHandler");
	/**
	 * States in wire order; every state consumes exactly one byte except PAYLOAD, which copies as
	 * many bytes as are available at once.
	 */
	private enum DecodeStates {START, CLASS, ID, LENGTH1, LENGTH2, LENGTH3, LENGTH4, PAYLOAD, END}
	
	private DecodeStates _state = DecodeStates.START;
	/**
	 * Static so the static sendError can reach it; each new StreamHandler replaces it, so errors
	 * go to the Io of the most recently constructed handler.
	 */
	private static Io _io;
	private byte _class;
	private byte _id;
	/**
	 * Built low byte first over four states; for example the bytes 0x10 0x27 0x00 0x00 give
	 * 0x2710, which is 10000.
	 */
	private int _length;
	/**
	 * Reused for every frame: cleared when a length is complete and replaced by a larger buffer in
	 * ensurePayloadCapacity when a frame needs more than its capacity.
	 */
	private ByteBuffer _payload = ByteBuffer.allocate(10*1024);
	/**
	 * Created by the Add_Special_Meas command and disposed by Delete_Special_Meas.
	 */
	private CNNumber cnNumber;

	/**
	 * Built in the constructor, where it registers itself with MrxReceiver so outgoing frames are
	 * forwarded to the Io.
	 */
	SetFrameHandler _setFrameHandler;

	StreamHandler(Io io) {
		logger.info("StreamHandler created.");
		_io = io;
		_setFrameHandler = new SetFrameHandler(_io);
	}

	/**
	 * Consumes every byte of data, dispatching each complete frame as soon as its end byte
	 * arrives. Returns false when the most recently read class byte is Class_EOD, which the caller
	 * can take as the signal to stop; the value reflects the last class byte read even if that
	 * frame is still incomplete.
	 */
	protected boolean handleData(ByteBuffer data) {
		while (data.hasRemaining()) {
			byte b;
			switch (_state) {
			case START:
				b = data.get();
				// Any bytes other than the start byte are skipped here, so the decoder
				// resynchronizes after noise or a dropped frame.
				if (b == ByteStream.Byte_STX)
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
				// Masking with 0xFF is needed because Java bytes are signed; without it a byte of
				// 0x80 would add -128 instead of 128.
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
				// A top byte of 0x80 or more makes the int negative; the frame is dropped and the
				// decoder goes back to hunting for a start byte, so the remaining bytes of that
				// frame are scanned as noise.
				if (_length < 0) {
					logger.warning("Invalid message, negative payload length.");
					_state = DecodeStates.START;
					break;
				}
				// Clearing sets position to 0, so from here position counts the payload bytes
				// received; a length of 0 still passes through PAYLOAD, copies nothing and moves
				// straight to END.
				_payload.order(ByteOrder.LITTLE_ENDIAN).clear();
				_state = DecodeStates.PAYLOAD;
				break;

			case PAYLOAD:
				// Bytes still needed, capped by what this buffer holds: with length 100, 60
				// already received and 70 available, 40 are copied and 30 are left for the end
				// byte and the next frame.
				int n = Math.min(_length - _payload.position(), data.remaining());
				ensurePayloadCapacity(_payload.position() + n);
				// The source limit is narrowed so put copies exactly n bytes, then restored so the
				// rest of data stays readable for the following states.
				int save = data.limit();
				data.limit(data.position() + n);
				_payload.put(data);
				data.limit(save);
				if (_payload.position() == _length)
					_state = DecodeStates.END;
				break;

			case END:
				b = data.get();
				// On a mismatch the state stays END, so each following byte is tested as the end
				// byte until one matches, and the held payload is then dispatched.
				if (b != ByteStream.Byte_ETX)
					logger.warning("Invalid message, ETX not found in correct place.");
					else {
					// Flipping sets the limit to the received length and position to 0, so the
					// handlers read the payload from its first byte.
					_payload.flip();
					logger.info("handleData(): "+_class+", "+_id);
					switch (_class) {
					case ByteStream.Class_CMD: // command
						handleCommand();
						break;
						
					case ByteStream.Class_DCMD: // device command
						handleDeviceCommand();
						break;
						
					case ByteStream.Class_MCMD: // measurement command
						handleMeasurementCommand();
						break;
						
					case ByteStream.Class_EOD: // end of data
						handleEndOfData();
						break;
						
					default:
						break;
					}
					
					// Decoding returns to START only after a matching end byte.
					_state = DecodeStates.START;
				}
				break;

			default:
				break;
			}
		}

		return _class != ByteStream.Class_EOD;
	}

	/**
	 * Grows the payload buffer to at least needed bytes, doubling but never beyond the frame
	 * length, and keeps the bytes already received. Example: capacity 10240, length 30000, needed
	 * 12000 gives max(12000, 20480) = 20480, then min with 30000 leaves 20480. The long arithmetic
	 * keeps the doubling from overflowing for large capacities; since needed never exceeds
	 * _length, the result always fits.
	 */
	private void ensurePayloadCapacity(int needed) {
		if (_payload.capacity() >= needed)
			return;
		int capacity = (int) Math.min((long) _length, Math.max((long) needed, 2L * _payload.capacity()));
		ByteBuffer grown = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
		// Flip then put copies the received bytes and leaves grown positioned after them, so
		// PAYLOAD keeps appending where it left off.
		_payload.flip();
		grown.put(_payload);
		_payload = grown;
	}

	/**
	 * Replies to these commands are not written to the Io directly; they are handed to
	 * MrxReceiver.fireSetFrameEvent, the event that SetFrameHandler listens to.
	 */
	private void handleCommand() {
		int handle;
		switch (_id) {
		
        case ByteStream.Query_Ports: // get receiver ports
        {
        	// Ports are joined with commas and the trailing comma is cut off, so ["COM3", "COM4"]
        	// becomes "COM3,COM4" and an empty list gives an empty string.
        	List<String> ports = MrxReceiver.findReceiverPorts();
        	String portsStr = "";
        	for(Iterator i = ports.iterator(); i.hasNext(); ) {
        	    portsStr += i.next() + ",";
        	}         	
    		if(portsStr.length() > 0) portsStr = portsStr.substring(0, portsStr.length()-1);
        	StringResponse sr = new StringResponse(portsStr);
    		CommandFrame cf = new CommandFrame(0, 0, sr);
    		cf.Command = Packet.GET_PORTS;
    		MrxReceiver.fireSetFrameEvent(cf);
			break;        	
        }       		
		case ByteStream.Query_ApiVersion: // get version
			{
				String version = "Branch: " + AppVersion.tagOrBranchName() + " Verion: " + AppVersion.externalVersion();
				StringResponse sr = new StringResponse(version);
				CommandFrame cf = new CommandFrame(0, 0, sr);
				cf.Command = Packet.GET_API_VERSION;
				MrxReceiver.fireSetFrameEvent(cf);
				break;
			}
		case ByteStream.Add_Special_Meas: // create generic measurement
			// The first payload int selects the special measurement; only MeasurementTypes.LTE_CN
			// is acted on, and any other value is ignored without a reply.
			handle = _payload.getInt();
			switch (handle) {
			case MeasurementTypes.LTE_CN:
				{
				cnNumber = new CNNumber();
				break;
				}
			}
			break;
			
		case ByteStream.Delete_Special_Meas: // delete generic measurement
			handle = _payload.getInt();
			switch (handle) {
			case MeasurementTypes.LTE_CN:
				{
				cnNumber.dispose();
				cnNumber = null;
				break;
				}
			}
			break;
			
		// Runs the same teardown as a frame whose class is Class_EOD.
		case ByteStream.Shutdown: // end of data
			handleEndOfData();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Stops and disposes every open receiver, then sends an empty Class_EOD frame followed by
	 * sendEnd; the entries themselves remain in _devices.
	 */
	public void handleEndOfData() {
		for (DeviceInfo deviceInfo : _devices.values()) {
			deviceInfo.Receiver.stopMeasurements();
			deviceInfo.Receiver.Dispose();
		}
		_io.sendData(ByteStream.Message.make(ByteStream.Class_EOD, 0, ByteBuffer.allocate(0)));
		_io.sendEnd();
	}

	/**
	 * Every device command starts with the device number, and the _length checks below include
	 * those 4 bytes. Failures are collected in errorCode and reported once at the end, with
	 * measNum left at -1 unless the command read one.
	 */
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
		if ((_id == ByteStream.Device_Query || _id == ByteStream.Device_FpgaUpdate || (_id >= ByteStream.Device_SetFeBits && _id <= ByteStream.Device_FECommand)) && !_devices.containsKey(deviceNum)) {
			// The code is derived from the command id, so an id of 12 is answered with error 121.
			sendError(deviceNum, measNum, _id * 10 + 1);
			return;
		}
		
		switch (_id) {
		case ByteStream.Device_AddDevice: // open device
			// 8 bytes are the device number plus the port number.
			if (_length == 8) {
				int portNum = _payload.getInt();
				
				String portStr;
				// -3 maps to "LocalHost" and other negative values to "AUTO"; non-negative numbers
				// become COMn when os.name contains "Win", otherwise /dev/ttyUSBn, so 3 on Linux
				// gives /dev/ttyUSB3.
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
				// A repeated device number is rejected and leaves the existing receiver untouched.
				if (_devices.containsKey(deviceNum))
					errorCode = Errors.ADD_DEVICE_DUPLICATE_ID; // duplicate key
				else {
					device = new DeviceInfo();
					device.Receiver = new MrxReceiver(portStr, deviceNum);
					_devices.put(deviceNum, device);
				}
			} else
				errorCode = Errors.ADD_DEVICE_LENGTH;
			break;
			
		case ByteStream.Device_AddMeasurement: // add measurement
			// 12 bytes are the device number, measurement type and measurement number.
			if (_length == 12) {
				int measType = _payload.getInt();
				measNum = _payload.getInt();
				if (!_devices.containsKey(deviceNum))
					errorCode = Errors.ADD_MEAS_DEVICE; // no device
				else {
					device = _devices.get(deviceNum);
					if (device.Measurements.containsKey(measNum))
						errorCode = Errors.ADD_MEAS_DUPLCATE_ID; // duplicate key
					else {
						// The map entry is what later measurement commands and deletes look up by
						// number.
						Measurement meas = device.Receiver.addMeasurement(measType, measNum);
						device.Measurements.put(measNum, meas);
					}
				}
			} else
				errorCode = Errors.ADD_MEAS_LENGTH;
			break;
			
		case ByteStream.Device_DeleteMeasurement: // delete measurement
			if (_length == 8) {
				measNum= _payload.getInt();
				if (!_devices.containsKey(deviceNum))
					errorCode = Errors.DELETE_MEAS_DEVICE; // no device
				else {
					device = _devices.get(deviceNum);
					if (!device.Measurements.containsKey(measNum))
						errorCode = Errors.DELETE_MEAS_ID; // no measurement
					else {
						Measurement meas = device.Measurements.get(measNum);
						// The measurement is removed from the receiver before the map entry is
						// dropped.
						device.Receiver.deleteMeasurement(meas);
						device.Measurements.remove(measNum);
					}
				}
			} else
				errorCode = Errors.DELETE_MEAS_LENGTH;
			break;
			
		case ByteStream.Device_StartMeasurements: // start measurements
			// 4 bytes means the payload holds only the device number.
			if (_length == 4) {
				if (!_devices.containsKey(deviceNum))
					errorCode = Errors.START_MEAS_DEVICE; // no device
				else {
					device = _devices.get(deviceNum);
					device.Receiver.startMeasurements();
				}
			} else
				errorCode = Errors.START_MEAS_LENGTH;
			break;
			
		case ByteStream.Device_StopMeasurements: // stop measurements
			if (_length == 4) {
				if (!_devices.containsKey(deviceNum))
					errorCode = Errors.STOP_MEAS_DEVICE; // no device
				else {
					device = _devices.get(deviceNum);
					device.Receiver.stopMeasurements();
				}
			} else
				errorCode = Errors.STOP_MEAS_LENGTH;
			break;
			
		case ByteStream.Device_SetParameter: // set property
			// 16 bytes are the device number, a 4-byte property type and an 8-byte double value.
			if (_length == 16) {
				if (!_devices.containsKey(deviceNum))
					errorCode = Errors.SET_DEVICE_PARM_DEVICE; // no device
				else {
					device = _devices.get(deviceNum);
					int propertyType = _payload.getInt();
					double propertyValue = _payload.getDouble();
					device.Receiver.setProperty(propertyType, propertyValue);
				}
			} else
				errorCode = Errors.SET_DEVICE_PARM_LENGTH;
			break;
			
		case ByteStream.Device_Query: // query receiver information, waiting for the command interface to become available
		{
			// The command interface may not exist yet, so it is polled up to 12 times 100 ms
			// apart; if it never appears the query is dropped without a reply. Any value the
			// getter returns is ignored here.
			int count = 0;
			int queryType = _payload.getInt();
			device = _devices.get(deviceNum);
			do {
				if (device.Receiver.command != null) {
					switch (queryType) {
					case ByteStream.Query_Model:
						device.Receiver.command.getModel();
						break;
					case ByteStream.Query_Option:
						device.Receiver.command.getOption();
						break;
					case ByteStream.Query_Serial_Num:
						device.Receiver.command.getSerialNumber();
						break;
					case ByteStream.Query_Version:
						device.Receiver.command.getDateCode();
						break;
					case ByteStream.Query_Backend:
						device.Receiver.command.getBackRevision();
						break;
					case ByteStream.Query_Frontend:
						device.Receiver.command.getFronRevision();
						break;
					case ByteStream.Query_Fpga:
						device.Receiver.command.getFpgaRevision();
						break;
					case ByteStream.Query_Bands:
						device.Receiver.command.getBands();
						break;
					case ByteStream.Query_Stacks:
						device.Receiver.command.getStacks();
						break;
					}
					// Leaves the polling loop once the query has been issued.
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

		case ByteStream.Device_FpgaUpdate: // firmware update control
		{
		      int fpgaCommand;
		      fpgaCommand = _payload.getInt();
		      
		      device = _devices.get(deviceNum);
		      // The three commands drive the firmware updater's abort flag and _waitForAnswer:
		      // abort sets both, wait-for-answer clears both, and write-flash only sets the
		      // signal. With no updater present each does nothing.
		      switch(fpgaCommand)
		      {
		        case UpdateFirmware.FIRMWARE_ABORT:		        	
			        logger.info("Update Firmware abort received.");				      		 			  			          
		            if(device.Receiver._updateFirmware != null)
		            {
		            	device.Receiver._updateFirmware._abort = true;
		            	device.Receiver._updateFirmware._waitForAnswer.set();
		            }
		            break;
		        case UpdateFirmware.FIRMWARE_WAIT_FOR_ANSWER:
		        	logger.info("Update Firmware wait received.");				      		      
		            if(device.Receiver._updateFirmware != null)
		            {
		            	device.Receiver._updateFirmware._abort = false;
		                device.Receiver._updateFirmware._waitForAnswer.clear();
		            }
		            break;
		        case UpdateFirmware.FIRMWARE_WRITE_FLASH:
		        	logger.info("Update Firmware write received.");
		            if(device.Receiver._updateFirmware != null)
		            	device.Receiver._updateFirmware._waitForAnswer.set();
		            break;
			  default:
		      break;
		      }
		      break;
		}
			
		case ByteStream.Device_DeleteDevice: // close device
			if (_length == 4) {
				if (!_devices.containsKey(deviceNum))
					errorCode = Errors.DELETE_DEVICE_ID; // no device
				else {
					// The device is taken out of the map before its receiver is disposed.
					device = _devices.remove(deviceNum);
					device.Receiver.Dispose();
					}
			} else
				errorCode = Errors.DELETE_DEVICE_LENGTH;
			break;
		
		case ByteStream.Device_SetFeBits: // set FE bits
			// The low-level commands from here on check no length and read the payload directly;
			// the device's existence was already confirmed at the top of the method.
			int bits = _payload.getInt();
			device = _devices.get(deviceNum);
			device.Receiver.command.setFeBits(bits);
			break;
			
		case ByteStream.Device_WriteIfs: // write IFS file
			device = _devices.get(deviceNum);
			// Passes the buffer positioned just after the device number, so the callee sees only
			// the file data.
			device.Receiver.command.writeIfsFile(_payload);
			break;
			
		case ByteStream.Device_ReadIfs: // read IFS file
			int id = _payload.getInt();
			int index = _payload.getInt();
			device = _devices.get(deviceNum);
			device.Receiver.command.readIfsFile(id, index);
			break;
			
		case ByteStream.Device_WriteEeProm: // write EEPROM
			device = _devices.get(deviceNum);
			device.Receiver.command.writeEeProm(_payload);
			break;
			
		case ByteStream.Device_ReadEeProm: // read EEPROM
			int address = _payload.getInt();
			int bytes = _payload.getInt();
			device = _devices.get(deviceNum);
			device.Receiver.command.readEeProm(address, bytes);
			break;
						
		case ByteStream.Device_ReadFlash: // read flash
			device = _devices.get(deviceNum);
			device.Receiver.command.readFlash(_payload);
			break;
			
		case ByteStream.Device_EraseFlash: // erase flash
			device = _devices.get(deviceNum);
			device.Receiver.command.eraseFlash(_payload);
			break;

		case ByteStream.Device_ProgramFlash: // program flash
			device = _devices.get(deviceNum);
			device.Receiver.command.programFlash(_payload);
			break;
						
		case ByteStream.Device_ChecksumFlash: // checksum flash
			device = _devices.get(deviceNum);
			device.Receiver.command.checksumFlash(_payload);
			break;
			
		case ByteStream.Device_OnePPSDac: // set 1PPS DAC
			device = _devices.get(deviceNum);
			int value = _payload.getInt();
			device.Receiver._receiver.sendOnePpsDac(value);
			break;

		case ByteStream.Device_SetBeStepGain: // set BE step gain
			bits = _payload.getInt();
			device = _devices.get(deviceNum);
			device.Receiver.command.setBeStepGain(bits);
			break;
			
		case ByteStream.Device_SetPllBits: // set PLL bits
			bits = _payload.getInt();
			device = _devices.get(deviceNum);
			device.Receiver.command.setPllBits(bits);
			break;
			
		case ByteStream.Device_GetMaxPacketSize: // get max packet size
			device = _devices.get(deviceNum);
			device.Receiver.command.getMaxPacketSize();
			break;
			
		case ByteStream.Device_OpenBuffer: // open program buffer
			device = _devices.get(deviceNum);
			int size = _payload.getInt();
			device.Receiver.command.openBuffer(size);
			break;
			
		case ByteStream.Device_WriteToBuffer: // write program buffer
			device = _devices.get(deviceNum);
			int writeBufferId = _payload.getInt();
			device.Receiver.command.writeBuffer(writeBufferId, _payload);
			break;
			
		case ByteStream.Device_FlashFromBuffer: // program flash from buffer
			device = _devices.get(deviceNum);
			int flashId = _payload.getInt();
			int destAddress = _payload.getInt();
			device.Receiver.command.programFlashFromBuffer(flashId,destAddress);
			break;
		
		case ByteStream.Device_BootFromBuffer: // process image and boot
			device = _devices.get(deviceNum);
			int bootBufferId = _payload.getInt();
			device.Receiver.command.processImageAndBoot(bootBufferId);
			break;
			
		case ByteStream.Device_FlashFromBufferEx: // program flash from buffer (extended)
			device = _devices.get(deviceNum);
			int flashIdEx = _payload.getInt();
			int destAddressEx = _payload.getInt();
			device.Receiver.command.programFlashFromBufferEx(flashIdEx, destAddressEx);
			break;
			
		case ByteStream.Device_FECommand: // FE command
			device = _devices.get(deviceNum);
			// Waits for the command interface as query 7 does, then gives up.
			int waits = 0;
			// Checks up to 11 times with a 0.5 s pause each, about 5.5 s in all; if the interface
			// is still missing the command is dropped silently.
			while (device.Receiver.command == null && waits++ <= 10)			
				Utils.pause(0.5);
			if (device.Receiver.command != null)
				device.Receiver.command.sendFECommand(_payload);
			break;
		}

		// At most one error frame is sent for the command.
		if (errorCode != 0)
			sendError(deviceNum, measNum, errorCode);
	}

	/**
	 * The payload starts with the device number and the measurement number. If either is unknown
	 * an error is sent with measurement number -1 and nothing else is done.
	 */
	private void handleMeasurementCommand() {
	    DeviceInfo device;
	    int deviceNum;
	    int measNum;
	    int errorCode = 0;
	    
	    deviceNum = _payload.getInt();
	    if (!_devices.containsKey(deviceNum)) {
	      errorCode = Errors.MEAS_COMMAND_DEVICE;
	      sendError(deviceNum, -1, errorCode);
	      return;
	    }
	    device = _devices.get(deviceNum);

	    measNum = _payload.getInt();
	    if (!device.Measurements.containsKey(measNum)) {
	      errorCode = Errors.MEAS_COMMAND_MEAS;
	      sendError(deviceNum, -1, errorCode);
	      return;
	    }
	    Measurement meas = device.Measurements.get(measNum);
	    
	    switch (_id) {
	    
	    case ByteStream.Meas_SetParameter: // set parameter
	  	{
	      int paramType = _payload.getInt();
	      // The bytes after the three ints are the values and must be a non-empty multiple of 8: 8
	      // bytes go to the single-double overload, while 24 bytes become an array of three
	      // doubles.
	      int paramLength = _payload.remaining();
	      if(paramLength < 8){
	    	  errorCode = Errors.MEAS_COMMAND_SET_LENGTH;
	    	  logger.severe("Parameter error: " + deviceNum + " " + measNum + " " + paramType + " " + paramLength);
	      }
	      else if ((paramLength % 8) != 0)
		      errorCode = Errors.MEAS_COMMAND_SET_LENGTH2; // bad length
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
	    
	    case ByteStream.Meas_SendCommand: // send command
	  	{
		      // 12 bytes are the device number, measurement number and command int.
		      if (_length != 12)
			        errorCode = Errors.MEAS_COMMAND_LENGTH; // bad length
		      else {
				  	int command = _payload.getInt();
				  	meas.sendCommand(command);
				  }
		      break;
        }
	    
	    case ByteStream.Meas_SetResultMask: // set result mask
	    {
		      if (_length != 12)
			        errorCode = Errors.MEAS_COMMAND_MASK_LENGTH; // bad length
		      else {
				  	int mask = _payload.getInt();
				    meas.setResultMask(mask);
				  }
		      break;
        }

	    case ByteStream.Meas_SetStrParameter: // set string parameter
	    {
	      int paramType = _payload.getInt();
	      int paramLenght = _payload.remaining();
	      // An empty string only logs a warning; no error frame is sent.
	      if(paramLenght < 1){
	    	  logger.warning("String parameter empty: " + deviceNum + " " + measNum + " " + paramType + " " + paramLenght);
	    	  break;
	      }
	      byte [] bytearr = new byte[_payload.remaining()];
	      _payload.get(bytearr);
	      // Decoded with the platform's default charset.
	      String s = new String(bytearr); 
	      meas.setProperty(paramType, s); 
	      break;
	    }
	    }

	    if (errorCode != 0)
				sendError(deviceNum, measNum, errorCode);
	        	
	}


	/**
	 * Builds a little-endian payload of device number, measurement number and error code, then
	 * flips it for sending. Nothing is sent until a StreamHandler has set the static Io.
	 */
	public static void sendError(int deviceNumber, int measNum, int errorCode) {
		ByteBuffer payload = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
		payload.putInt(deviceNumber).putInt(measNum).putInt(errorCode).flip();
		
		if(_io != null)
			_io.sendData(ByteStream.Message.make(ByteStream.Class_ERR, 1, payload));
	}

	/**
	 * Registers itself with MrxReceiver when constructed and forwards the bytes of each frame it
	 * is given to the Io as a Class_FRM message; its own _io field hides the outer static one.
	 */
	protected class SetFrameHandler implements SetFrameEvent
	{
		Io _io;
		
		protected SetFrameHandler(Io io) {
			_io = io;
			MrxReceiver.addSetFrameListener(this);			
		}
		
		@Override
		public void setFrame(FrameBase frame) {
			_io.sendData(ByteStream.Message.make(ByteStream.Class_FRM, 1, frame.toBytes()));
		}
	};
	
	/**
	 * Pairs an open receiver with its measurements, keyed by the measurement numbers sent over the
	 * wire.
	 */
	protected class DeviceInfo {
		protected MrxReceiver Receiver;
		protected Map<Integer, Measurement> Measurements;

		protected DeviceInfo() {
			Measurements = new HashMap<Integer, Measurement>(40);
		}
	}
	
	/**
	 * Open devices keyed by the device number from the wire; shared by all the handlers and
	 * emptied only by Device_DeleteDevice.
	 */
	private final Map<Integer, DeviceInfo> _devices = new HashMap<Integer, DeviceInfo>(5);
}
