package sg.com.pellevio.mrxapi;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import sg.com.pellevio.common.BoolSem;
import sg.com.pellevio.common.Port;

/**
 * Contains members and methods specific to communication with a receiver
 */
public class ReceiverCom {

	/** Name of the port used to talk to the receiver */
	protected String _portName;
	/** K1 firmware date code. */
	protected Integer K1DateCode;
	/** FPGA firmware version */
	protected Integer VersionFpga;
	/** Back end firmware version */
	protected Integer VersionBackEnd;
	/** Front end firmware version */
	protected Integer VersionFrontEnd;
	/** K2 date code. */
	protected Integer K2DateCode;

	/**
	 * Device ID of the receiver.
	 */
	public int _deviceId;
	/** Packetizes and sends data to the receiver */
	protected Packeter _packeter;
	/** Receives packets from the receiver */
	protected ReceiverReceive _receiver;
	/** Indicates boot loader was used to load firmware */
	protected boolean LoadedByK1 = false;
	/** Indicates flash firmware update should be forced. */
	protected boolean ForceFlashUpdate = false;
	/** Indicates FPGA firmware update should be forced. */
	protected boolean ForceFpgaUpdate = false;
	/** Location of the K2 file. */
	protected Path vdkFilePath;
	private static Logger logger = Logger.getLogger("sg.venture.com.mrxapi.ReceiverCom");
	private final Map<Integer, BoolSem> _stopList = new HashMap<Integer, BoolSem>(32);

	/**
	 * Constructs the object connected to the specified port. Allocates a
	 * packeter and a receiver for this port. This class does not start the
	 * receiver thread. Call "open" to do this.
	 * 
	 * @param port
	 *            the port to connect to
	 */
	protected ReceiverCom(final String port, final int deviceId) {
		this._portName = port;
		_deviceId = deviceId;
		_packeter = new Packeter(port);
		// An exact, case-sensitive match selects the local receiver.
		if (port.equals("LocalHost")) {
			_receiver = new ReceiverReceiveLocal(_packeter);
		} else {
			_receiver = new ReceiverReceive(_packeter);
		}
		// Determine location of K2 in case user updates it.
		String path = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
		String os = System.getProperty("os.name");
		
		if(os.contains("Win")) {
			path = path.substring(1);
		}
		vdkFilePath = Paths.get(path);
		vdkFilePath = vdkFilePath.getParent();
		vdkFilePath = vdkFilePath.resolve("MRX.bin");
	}

	/**
	 * Sets a driver parameter which corresponds to a float variable.
	 * 
	 * @param parameterId
	 *            parameter ID to change.
	 * @param dataValue
	 *            new parameter value.
	 * @return whether the operation completed successfully.
	 */
	public boolean sendDriverParameter(int parameterId, float dataValue) {
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putFloat(dataValue);
		buffer.flip();

		return sendDriverParameter(parameterId, buffer);
	}

	/**
	 * Sets a driver parameter which corresponds to a double variable.
	 * 
	 * @param parameterId
	 *            parameter ID to change.
	 * @param dataValue
	 *            new parameter value.
	 * @return whether the operation completed successfully.
	 */
	protected boolean sendDriverParameter(int parameterId, double dataValue) {
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putDouble(dataValue);
		buffer.flip();

		return sendDriverParameter(parameterId, buffer);
	}

	/**
	 * Sets a driver parameter which corresponds to an integer variable.
	 * 
	 * @param parameterId
	 *            parameter ID to change.
	 * @param dataValue
	 *            new parameter value.
	 * @return whether the operation completed successfully.
	 */
	protected boolean sendDriverParameter(int parameterId, int dataValue) {
		// Some parameters get handled directly here.
		// See if this is one of them.
		if (parameterId == 101) {
			// IDs 101 to 103 only set local flags and are never sent. A value of 1 means true; any
			// other value means false.
			_receiver._disableRestart = (dataValue == 1);
			return true;
		}
		if (parameterId == 102) {
			this.ForceFlashUpdate = (dataValue == 1);
			return true;
		}
		if (parameterId == 103) {
			this.ForceFpgaUpdate = (dataValue == 1);
			return true;
		}

		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(dataValue);
		buffer.flip();

		return sendDriverParameter(parameterId, buffer);
	}

	/**
	 * Sets a driver parameter which corresponds to an boolean variable.
	 * 
	 * @param parameterId
	 *            parameter ID to change.
	 * @param dataValue
	 *            new parameter value.
	 * @return whether the operation completed successfully.
	 */
	protected boolean sendDriverParameter(int parameterId, boolean dataValue) {
		// This overload packs the value itself instead of calling the int overload. IDs 101 to 103
		// sent as booleans therefore go to the receiver rather than setting the local flags.
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(dataValue ? 1 : 0);
		buffer.flip();

		return sendDriverParameter(parameterId, buffer);
	}

	/**
	 * Sets a driver parameter.
	 * 
	 * @param parameterId
	 *            parameter ID to change.
	 * @param dataValue
	 *            new parameter value.
	 * @return whether the operation completed successfully.
	 */
	protected boolean sendDriverParameter(int parameterId, ByteBuffer dataValue) {
		// Parameter 638 is not forwarded to the receiver.
		if (parameterId == 638) {
			// ID 638 is dropped and still reported as success.
			return true;
		}

		// The buffer is sized by the value's capacity, which equals its size because callers pass
		// full buffers. A float gives 12 bytes: command ID, parameter ID and value.
		ByteBuffer buffer = ByteBuffer.allocate(dataValue.capacity() + 4 + 4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(Packet.SET_DRIVER_PARAMETER); // Command Id
		buffer.putInt(parameterId);
		buffer.put(dataValue);
		buffer.flip();

		return _packeter.sendCommand(buffer, Packet.COMMANAGER, Packet.WaitFlag.NO_WAIT);
	}

	/**
	 * Sets a channel parameter that corresponds to a string parameter
	 * 
	 * @param measurementId
	 * @param parameterId
	 *            parameter ID to set
	 * @param dataValue
	 *            parameter value
	 * @return whether the operation was successful
	 */
	public boolean sendParameter(int measurementId, int parameterId, String dataValue) {

		// Some parameters get handled directly here.
		// See if this is one of them.
		if (parameterId == 3061) {
			// Only IDs 3061 and 3062 are stored. Other IDs are ignored, nothing is sent, and true
			// is returned.
			getDataSource(measurementId).FileName1 = dataValue;
		} else if (parameterId == 3062) {
			getDataSource(measurementId).FileName2 = dataValue;
		}
		return true;
	}

	/**
	 * Sets a channel parameter that corresponds to a double parameter
	 * 
	 * @param measurementId
	 * @param parameterId
	 *            parameter Id to set
	 * @param index
	 *            index value for multiple parameters (used for sweeping)
	 * @param dataValue
	 *            Parameter value
	 * @return whether the operation was successful
	 */
	public boolean sendParameter(int measurementId, int parameterId, int index, double dataValue) {
		// Some parameters get handled directly here.
		// See if this is one of them.
		switch (parameterId) {
		// These IDs are stored in the local data source, which is created on first use. They are
		// never sent to the receiver.
		case 3063:
			// The cast truncates toward zero, so 2.9 becomes 2.
			getDataSource(measurementId).FileType = (int) dataValue;
			return true;
		case 3064:
			getDataSource(measurementId).DataSetIndex = (int) dataValue;
			return true;
		case 3065:
			getDataSource(measurementId).Frequency = dataValue;
			return true;
		case 3066:
			getDataSource(measurementId).SamplingRate = dataValue;
			return true;
		case 3067:
			getDataSource(measurementId).Gain = dataValue;
			return true;
		case 3068:
			getDataSource(measurementId).Timestamp = dataValue;
			return true;

		case 3070:
			getDataSource(measurementId).Frequency2 = dataValue;
			return true;
		case 3071:
			getDataSource(measurementId).SamplingRate2 = dataValue;
			return true;
		case 3072:
			getDataSource(measurementId).Gain2 = dataValue;
			return true;
		case 3073:
			getDataSource(measurementId).Timestamp2 = dataValue;
			return true;
		}

		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putDouble(dataValue);
		buffer.flip();

		// Type code 2 marks a double; the float and int overloads use 1 and 0.
		return sendParameter(measurementId, parameterId, index, buffer, Packet.FLOAT64);
	}

	/**
	 * Sets a Channel parameter which corresponds to a float variable.
	 * 
	 * @param measurementId
	 *            Channel ID to set parameter to
	 * @param parameterId
	 *            Arbiter PID (Parameters.MSPID)
	 * @param index
	 *            index in vector parameters
	 * @param dataValue
	 *            parameter value
	 * @return success the parameter was sent
	 */
	protected boolean sendParameter(int measurementId, int parameterId, int index, float dataValue) {
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putFloat(dataValue);
		buffer.flip();

		return sendParameter(measurementId, parameterId, index, buffer, Packet.FLOAT32);
	}

	/**
	 * Sets a Channel parameter which corresponds to an integer variable.
	 * 
	 * @param measurementId
	 *            Channel ID to set parameter to
	 * @param parameterId
	 *            Arbiter PID (Parameters.MSPID)
	 * @param index
	 *            index in vector parameters
	 * @param dataValue
	 */
	protected boolean sendParameter(int measurementId, int parameterId, int index, int dataValue) {

		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(dataValue);
		buffer.flip();

		return sendParameter(measurementId, parameterId, index, buffer, Packet.INTEGER);
	}

	/**
	 * Sets a Channel parameter which corresponds to an array of doubles. Each
	 * element is sent with its array position as index.
	 * 
	 * @param measurementId
	 *            Channel ID to set parameter to
	 * @param parameterId
	 *            Arbiter PID (Parameters.MSPID)
	 * @param index
	 *            unused
	 * @param dataValue
	 */
	public boolean sendParameter(int measurementId, int parameterId, int index, double[] dataValue) {

		// One buffer serves all elements, because the private sendParameter copies it into a new
		// buffer before returning.
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		// index is ignored and each element is sent with its array position. Per-element results
		// are ignored, and true is returned, also for an empty array.
		for (int i = 0; i < dataValue.length; i++) {
			buffer.clear();
			buffer.putDouble(dataValue[i]);
			buffer.flip();
			sendParameter(measurementId, parameterId, i, buffer, Packet.FLOAT64);
		}

		return true;
	}

	/**
	 * Sets a Channel parameter which corresponds to an array of integers. Each
	 * element is sent with its array position as index.
	 * 
	 * @param measurementId
	 *            Channel ID to set parameter to
	 * @param parameterId
	 *            Arbiter PID (Parameters.MSPID)
	 * @param index
	 *            unused
	 * @param dataValue
	 */
	protected boolean sendParameter(int measurementId, int parameterId, int index, int[] dataValue) {

		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		for (int i = 0; i < dataValue.length; i++) {
			buffer.clear();
			buffer.putInt(dataValue[i]);
			buffer.flip();
			sendParameter(measurementId, parameterId, i, buffer, Packet.INTEGER);
		}

		return true;
	}

	/**
	 * Set a boolean parameter associated to a channel
	 * 
	 * @param measurementId
	 * @param parameterId
	 *            parameter ID to set
	 * @param index
	 *            index in vector parameters
	 * @param value
	 *            parameter value
	 * @return whether the operation was successful
	 */
	public boolean sendParameter(int measurementId, int parameterId, int index, boolean value) {
		// Booleans go out as int 1 or 0 with type code 0.
		return sendParameter(measurementId, parameterId, index, (value ? 1 : 0));
	}

	/**
	 * Sends a Channel parameter
	 * 
	 * @param measurementId
	 *            Channel ID to set parameter to
	 * @param parameterId
	 *            Arbiter PID (Parameters.MSPID)
	 * @param index
	 *            index in vector parameters
	 * @param dataValue
	 * @param parameterType
	 */
	private boolean sendParameter(int measurementId, int parameterId, int index, ByteBuffer dataValue, int parameterType) {

		// Five 4-byte header words precede the value, so a double makes 28 bytes.
		ByteBuffer parameterData = ByteBuffer.allocate((2 + 3) * 4 + dataValue.limit());
		parameterData.order(ByteOrder.LITTLE_ENDIAN);
		parameterData.putInt(measurementId); // Measurment id.
		parameterData.putInt(Packet.SET_MEASUREMENT_PARAMETER); // command Id
		parameterData.putInt(parameterId);
		parameterData.putInt(index);
		parameterData.putInt(parameterType);
		parameterData.put(dataValue);
		parameterData.flip();

		return _packeter.sendCommand(parameterData, Packet.MEASUREMENTMGR, Packet.WaitFlag.NO_WAIT);
	}
	
     /**
     * Create a new measurement.
     * 
     * @param measurementType  type of measurement.
     * @param measurementId the CAC_ID
     * @return success
     */
    public boolean createMeasurement(int measurementType, int measurementId) {
    	ByteBuffer parameterData = ByteBuffer.allocate(3 * 4);
    	parameterData.order(ByteOrder.LITTLE_ENDIAN);
    	parameterData.putInt(measurementId); // Channel.
    	parameterData.putInt(Packet.CREATE_MEASUREMENT); // command Id
    	parameterData.putInt(measurementType);
    	
    	return _packeter.sendCommand(parameterData, Packet.MEASUREMENTMGR, Packet.WaitFlag.WAIT);
    }   	
    
    /**
     * Gets the specified CollectDataSource or creates it.
     * 
     * @param measurementId
     * @return CollectDataSource
     */
    protected CollectDataSource getDataSource(int measurementId) {
    	// The source is created on the first request; later calls return the same instance.
    	if (!_dataSources.containsKey(measurementId)) {
    		_dataSources.put(measurementId, new CollectDataSource(this, measurementId));
    	}
    	
    	return _dataSources.get(measurementId);
    }

    /**
     * Delete an existing measurement
     * @param measurementId the CAC_ID of the measurement
     * @return true if successful
     */
    protected boolean deleteMeasurement(int measurementId) {
    	return sendMeasurementCommand(measurementId, Packet.DESTROY_MEASUREMENT);
    }
		
	/**
	 * Send start command to the measurement.
	 * 
	 * @param measurementId
	 * @return success flag.
	 */
	public boolean startMeasurement(int measurementId) {
		return sendMeasurementCommand(measurementId, Packet.START_MEASUREMENT);
	}

	/**
	 * Send a single sweep command to a measurement
	 * 
	 * @param measurementId
	 * @return success
	 */
	public boolean singleSweep(int measurementId) {
		return sendMeasurementCommand(measurementId, Packet.SINGLE_STEP_MEASUREMENT);
	}

	/**
	 * Send pause command to the measurement.
	 * 
	 * @param measurementId
	 * @return success flag.
	 */
	public boolean pause(int measurementId) {
		return sendMeasurementCommand(measurementId, Packet.PAUSE_MEASUREMENT);
	}

	/**
	 * Sends the stop command to the measurement and waits for the receiver
	 * to report that it has stopped.
	 * 
	 * @param measurementId
	 * @return success flag.
	 */
	public boolean stopMeasurement(int measurementId) {
		// One semaphore exists per measurement ID. It is created on the first stop and reused
		// afterwards.
		BoolSem stopSem;  // Need one stop sem for each channel.
		if (_stopList.containsKey(measurementId)) {
			stopSem = _stopList.get(measurementId);			
		} else {
			stopSem = new BoolSem();
			_stopList.put(measurementId, stopSem);
		}
		// Clearing before sending keeps a set() from an earlier stop from releasing this wait at
		// once.
		stopSem.clear();  // Clear semaphore in preparation for stop.
		logger.info("Before send stop and stopSem wait: " + measurementId);
		boolean b = sendMeasurementCommand(measurementId, Packet.STOP_MEASUREMENT); // actually stop measurement.
		// The wait result is ignored. After 30 seconds without a report the method still returns,
		// and the return value reflects only the send.
		stopSem.boolWait(30000L);  // Wait up to 30 seconds for receiver to tell us it's stopped.
		logger.info("Before stopSem wait: " + measurementId);
		return b;
	}

	/**
	 * Called when the receiver reports that a measurement has stopped.
	 * @param measId
	 */
	public void measurementStopped(int measId) {
		logger.info("measurementStopped called: " + measId);
		// Reports for a measurement never stopped through stopMeasurement are ignored.
		if (_stopList.containsKey(measId)) {
			_stopList.get(measId).set();
		}
	}
	
	private boolean sendMeasurementCommand(int measurementId, int command) {
		ByteBuffer commandData = ByteBuffer.allocate(2 * 4);
		commandData.order(ByteOrder.LITTLE_ENDIAN);
		commandData.putInt(measurementId);
		commandData.putInt(command);
		
		return _packeter.sendCommand(commandData, Packet.MEASUREMENTMGR, Packet.WaitFlag.WAIT);
	}

	/**
	 * Sends the command to stop all measurements.
	 * 
	 * @return success flag.
	 */
	protected boolean stopAll() {
		ByteBuffer commandData = ByteBuffer.allocate(4);
		commandData.order(ByteOrder.LITTLE_ENDIAN);
		commandData.putInt(Packet.STOP_ALL);
		
		return _packeter.sendCommand(commandData, Packet.COMMAND, Packet.WaitFlag.WAIT);
	}
	
	/**
	 * Sends the ack message to the receiver.
	 * @return success flag.
	 */
	protected boolean sendAckCommand() {
		return sendAckCommand(0);
	}
	
	/**
	 * Sends the ack message to the receiver.
	 * @return success flag.
	 */
	protected boolean sendAckCommand(int timeOut) {
		return _packeter.sendAckCommand(timeOut);
	}

	/**
	 * Sends boot command to receiver. (Call Close after this)
	 * 
	 * @return boolean
	 */
	public boolean sendBootCommand() {
		logger.fine("SendBootCommand");
		ByteBuffer commandData = ByteBuffer.allocate(4);
		commandData.order(ByteOrder.LITTLE_ENDIAN);
		commandData.putInt(Packet.BOOT);
		
		return _packeter.sendCommand(commandData, Packet.COMMANAGER, Packet.WaitFlag.NO_WAIT);
	}

	/**
	 * Send the specified command to the receiver.
	 * 
	 * @param command
	 *            command type to send.
	 * @return success flag.
	 */
	public boolean sendCommand(int command) {
		ByteBuffer commandData = ByteBuffer.allocate(4);
		commandData.order(ByteOrder.LITTLE_ENDIAN);
		commandData.putInt(command);
		
		return _packeter.sendCommand(commandData, Packet.COMMAND, Packet.WaitFlag.WAIT);
	}

	/**
	 * Sends a command which requires a word of command data
	 * 
	 * @param command
	 *            command to send
	 * @param value
	 *            data to send with command
	 * @param waitFlag
	 *            Wait/NoWait indication.
	 * @return success flag.
	 */
	public boolean sendCommand(int command, int value, Packet.WaitFlag waitFlag) {
		ByteBuffer commandData = ByteBuffer.allocate(2 * 4);
		commandData.order(ByteOrder.LITTLE_ENDIAN);
		commandData.putInt(command);
		commandData.putInt(value);

		return _packeter.sendCommand(commandData, Packet.COMMAND, waitFlag);
	}

	/**
	 * Sends a command with one data word to the receiver.
	 * 
	 * @param command
	 *            command code
	 * @param value
	 *            data to send with command
	 * @return success
	 */
	public boolean sendCommand(int command, int value) {
		return sendCommand(command, value, Packet.WaitFlag.WAIT);
	}

	/**
	 * Sends a command to the receiver with multiple data words.
	 * 
	 * @param command
	 *            command code
	 * @param value
	 *            data value 1 to send with command
	 * @param value2
	 *            data value 2 to send with command
	 * @return success
	 */
	public boolean sendCommand(int command, int value, int value2) {
		ByteBuffer commandData = ByteBuffer.allocate(3 * 4);
		commandData.order(ByteOrder.LITTLE_ENDIAN);
		commandData.putInt(command);
		commandData.putInt(value);
		commandData.putInt(value2);
		
		return _packeter.sendCommand(commandData, Packet.COMMAND, Packet.WaitFlag.WAIT);
	}

	/**
	 * Sends a command followed by a block of data to the receiver.
	 * 
	 * @param command
	 *            command code
	 * @param values
	 *            data to send after command
	 * @return success flag.
	 */
	public boolean sendCommand(int command, ByteBuffer values) {
		// The buffer is sized by limit, so values is expected to start at position 0.
		ByteBuffer commandData = ByteBuffer.allocate(1 * 4 + values.limit());
		commandData.order(ByteOrder.LITTLE_ENDIAN);
		commandData.putInt(command);
		commandData.put(values);

		return _packeter.sendCommand(commandData, Packet.COMMAND, Packet.WaitFlag.WAIT);
	}

	/**
	 * Sends a command, an argument and a block of data to the receiver.
	 * 
	 * @param command
	 *            command code
	 * @param arg
	 *            data to send after command
	 * @param values
	 *            data to send after arg.
	 * @return success flag.
	 */
	public boolean sendCommand(int command, int arg, ByteBuffer values) {
		// The buffer is sized by the bytes remaining in values, so a partly read buffer
		// contributes only its unread part.
		ByteBuffer commandData = ByteBuffer.allocate((1 + 1) * 4 + values.limit() - values.position());
		commandData.order(ByteOrder.LITTLE_ENDIAN);
		commandData.putInt(command);
		commandData.putInt(arg);
		commandData.put(values);

		return _packeter.sendCommand(commandData, Packet.COMMAND, Packet.WaitFlag.WAIT);
	}

	/**
	 * Sets the PCM frame mask for the channel
	 * 
	 * @param measurementId
	 *            channel to set frame mask on.
	 * @param frameMask
	 *            frame mask to use.
	 * @return true if successful
	 */
	public boolean setFrameMask(int measurementId, int frameMask) {
		ByteBuffer parameterData = ByteBuffer.allocate((3) * 4);
		parameterData.order(ByteOrder.LITTLE_ENDIAN);
		parameterData.putInt(measurementId); // Channel.
		parameterData.putInt(Packet.SET_FRAME_MASK); // command Id
		parameterData.putInt(frameMask);

		return _packeter.sendCommand(parameterData, Packet.MEASUREMENTMGR, Packet.WaitFlag.WAIT);

	}

	/**
	 * Stops the GPS communications
	 */
	public boolean gpsStop() {
		ByteBuffer commandData = ByteBuffer.allocate(4);
		commandData.order(ByteOrder.LITTLE_ENDIAN);
		commandData.putInt(Packet.SET_GPS_STOP);
		
		return _packeter.sendCommand(commandData, Packet.GPS, Packet.WaitFlag.WAIT);
	}

	/**
	 * Starts GPS communications
	 */
	public boolean gpsStart() {
		ByteBuffer commandData = ByteBuffer.allocate(4);
		commandData.order(ByteOrder.LITTLE_ENDIAN);
		commandData.putInt(Packet.SET_GPS_START);
		
		return _packeter.sendCommand(commandData, Packet.GPS, Packet.WaitFlag.WAIT);
	}

	/**
	 * Sets GPS parity for communications
	 * 
	 * @param parity
	 *            type of parity to use.
	 */
	public boolean setGpsParity(int parity) {
		ByteBuffer commandData = ByteBuffer.allocate(2 * 4);
		commandData.order(ByteOrder.LITTLE_ENDIAN);
		commandData.putInt(Packet.SET_GPS_PARITY);
		commandData.putInt(parity);
		
		return _packeter.sendCommand(commandData, Packet.GPS, Packet.WaitFlag.NO_WAIT);
	}

	/**
	 * Sets GPS flow control for communications
	 * 
	 * @param flowControl
	 *            type of flow control to use.
	 */
	public boolean setGpsFlowControl(int flowControl) {
		ByteBuffer commandData = ByteBuffer.allocate(2 * 4);
		commandData.order(ByteOrder.LITTLE_ENDIAN);
		commandData.putInt(Packet.SET_GPS_FLOWCONTROL);
		commandData.putInt(flowControl);
		
		return _packeter.sendCommand(commandData, Packet.GPS, Packet.WaitFlag.NO_WAIT);
	}

	/**
	 * Sets the GPS baud rate for communications
	 * 
	 * @param baudRate
	 *            Data rate to use for GPS communications in bits / second.
	 */
	public boolean setGpsBaudRate(int baudRate) {
		ByteBuffer commandData = ByteBuffer.allocate(2 * 4);
		commandData.order(ByteOrder.LITTLE_ENDIAN);
		commandData.putInt(Packet.SET_GPS_BAUD_RATE);
		commandData.putInt(baudRate);
		
		return _packeter.sendCommand(commandData, Packet.GPS, Packet.WaitFlag.NO_WAIT);
	}

	/**
	 * Transmits a command to the GPS
	 * 
	 * @param gpsCommand
	 *            GPS command to transmit.
	 */
	public boolean sendGpsCommand(ByteBuffer gpsCommand) {
		// The payload is padded up to whole 4-byte words, so a 10-byte GPS command takes 12 bytes.
		int gpsCommandRoundedToWord = ((gpsCommand.limit() + 3) / 4) * 4;
		ByteBuffer commandData = ByteBuffer.allocate(2 * 4 + gpsCommandRoundedToWord);
		commandData.order(ByteOrder.LITTLE_ENDIAN);
		commandData.putInt(Packet.SEND_GPS_COMMAND);
		// The unpadded length is written before the limit is raised, so in that example the
		// receiver is told 10, not 12.
		commandData.putInt(gpsCommand.limit());
		// Raising the limit copies the pad bytes from gpsCommand's own storage. Its capacity must
		// reach the rounded size, or limit() throws IllegalArgumentException.
		gpsCommand.limit(gpsCommandRoundedToWord);
		commandData.put(gpsCommand);
		
		return _packeter.sendCommand(commandData, Packet.GPS, Packet.WaitFlag.NO_WAIT);
	}

	/**
	 * Sends the TimeStamp and GPS time of last PPS to the receiver.
	 * 
	 * @param timeStamp
	 *            LSW of sample index since GPS time 0.
	 * @param gpsTime
	 *            GPS time.
	 * @return success
	 */
	public boolean sendOnePpsTime(int timeStamp, Date gpsTime) {
		ByteBuffer commandData = ByteBuffer.allocate(2 * 4 + 8);
		commandData.order(ByteOrder.LITTLE_ENDIAN);
		commandData.putInt(Packet.SEND_ONE_PPS_TIME);
		commandData.putInt(timeStamp);
		// A null gpsTime sends nothing and returns false.
		if (gpsTime != null) {
			// Seconds since the GPS epoch, 6 January 1980 (315964800000 ms after the Java epoch).
			double doubleValue = ((gpsTime.getTime() - 315964800000L) / 1000.0);
			commandData.putDouble(doubleValue);
			return _packeter.sendCommand(commandData, Packet.COMMANAGER, Packet.WaitFlag.NO_WAIT);
		}
		return false;
	}

	/**
	 * Downloads given a DAC setting
	 * 
	 * @param value
	 *            DAC value to download.
	 * @return success
	 */
	public boolean sendOnePpsDac(int value) {
		ByteBuffer commandData = ByteBuffer.allocate(2 * 4);
		commandData.order(ByteOrder.LITTLE_ENDIAN);
		commandData.putInt(Packet.SET_DAC_USE_VALUE);
		commandData.putInt(value);
		
		return _packeter.sendCommand(commandData, Packet.COMMANAGER, Packet.WaitFlag.NO_WAIT);
	}

	public boolean sendLockControl(int value) {
		ByteBuffer commandData = ByteBuffer.allocate(2 * 4);
		commandData.order(ByteOrder.LITTLE_ENDIAN);
		commandData.putInt(Packet.SEND_LOCK_CONTROL);
		commandData.putInt(value);
		
		return _packeter.sendCommand(commandData, Packet.COMMANAGER, Packet.WaitFlag.NO_WAIT);
	}

	public boolean sendDataHeader(int measurementId, double centerFrequency, double sampleRate, double hardwareGain, double timeStamp) {
		ByteBuffer commandData = ByteBuffer.allocate(4 + 4 + 4 * 8);
		commandData.order(ByteOrder.LITTLE_ENDIAN);
		commandData.putInt(measurementId);
		commandData.putInt(Packet.SEND_DATA_HEADER); // command Id
		commandData.putDouble(centerFrequency);
		commandData.putDouble(sampleRate);
		commandData.putDouble(hardwareGain);
		commandData.putDouble(timeStamp);
		
		return _packeter.sendCommand(commandData, Packet.MEASUREMENTMGR, Packet.WaitFlag.WAIT);
	}

	public boolean sendData(int measurementId, byte[] data, int len) {
		// The first len bytes of data are copied. A len larger than data.length throws
		// IndexOutOfBoundsException.
		ByteBuffer commandData = ByteBuffer.allocate(4 + 4 + len);
		commandData.order(ByteOrder.LITTLE_ENDIAN);
		commandData.putInt(measurementId);
		commandData.putInt(Packet.SEND_DATA); // command Id
		commandData.put(data, 0, len);
		
		return _packeter.sendCommand(commandData, Packet.MEASUREMENTMGR, Packet.WaitFlag.WAIT);
	}

	public boolean sendDataEnd(int measurementId) {
		ByteBuffer commandData = ByteBuffer.allocate(4 + 4);
		commandData.order(ByteOrder.LITTLE_ENDIAN);
		commandData.putInt(measurementId);
		commandData.putInt(Packet.SEND_DATA_END); // command Id
		
		return _packeter.sendCommand(commandData, Packet.MEASUREMENTMGR, Packet.WaitFlag.WAIT);
	}

	boolean _opened = false;

	/**
	 * Opens and initializes the com port.
	 * 
	 * @return true if the port was opened successfully.
	 */
	protected boolean open() {
		// A second open is refused and returns false without touching the port.
		if (_opened) {
			logger.severe("open: already opened!");
			return false;
		}
		// Attempt to open the COM port 4 times. If port is still not open, then
		// exit.
		int count = 4;
		while (count-- > 0) {
			// count has already been decremented, so this is true only on the fourth attempt.
			boolean issueBreak = (count == 0);
			// The result is only logged; the port is opened either way.
			if (!k1Running(issueBreak))
				logger.info("K1 kernal appears not to be running, checking for MRX.");
			// The receive thread is started before the port opens. Both are closed again before
			// the next attempt.
			_receiver.start(_packeter);
			_opened = _packeter.openPort();
			if (_opened) {
				// Any measurements left running on the receiver are stopped once the link is up.
				stopAll();
				break;
			}
			_packeter.closePort();
			_receiver.close();
		}
		return _opened;
	}

	/**
	 * Runs the K1 command in cmd and returns the response word.
	 * 
	 * @param port
	 *            Port object
	 * @param cmd
	 *            Command in four byte, word aligned array.
	 * @return Response word.
	 */
	private static int k1Cmd(Port port, ByteBuffer cmd) {
		logger.info("K1Cmd, get one word.");
		try {
			// A write failure is only logged; the reply is still read.
			port.write(cmd, 4);
		} catch (IOException e) {
			logger.severe("IOException writing K1 command: " + e.getMessage());
		}

		return getK1CmdResponse(port);
	}

	/**
	 * Runs the K1 command in cmd and returns the response words in the array.
	 * A second word is read unless the first one is 0x7F002B.
	 * 
	 * @param port
	 *            Port object
	 * @param cmd
	 *            Command in four byte, word aligned array.
	 * @param responseWords
	 *            Array to return response words.
	 */
	private static void k1Cmd(Port port, ByteBuffer cmd, int[] responseWords) {
		logger.info("K1Cmd, get two words.");
		try {
			port.write(cmd, 4);
		} catch (IOException e) {
			logger.severe("IOException writing K1 command: " + e.getMessage());
		}

		responseWords[0] = getK1CmdResponse(port);
		// 0x7F002B ends the reply after one word, and responseWords[1] is then left as it was.
		if (responseWords[0] != 0x7F002B)
			responseWords[1] = getK1CmdResponse(port);
	}

	/**
	 * Reads one response word from the K1 kernel.
	 * 
	 * @param port
	 *            Port object
	 */
	private static int getK1CmdResponse(Port port) {
		int retValue = 0;
		int bytesRead = 0;
		ByteBuffer buffer = ByteBuffer.allocate(4);
		int loopCount = 0;
		while (bytesRead < 4) {
			buffer.clear();
			int readBytes = port.readNoException(buffer);
			// Bytes past the fourth in the same read are left in the buffer and dropped when the
			// method returns.
			while (readBytes-- > 0 && bytesRead < 4) {
				// Reply bytes arrive least significant first. Each byte enters the top byte and
				// earlier ones shift down, so the bytes 0x02, 0x00, 0x5F, 0x00 give the word
				// 0x005F0002.
				retValue = (retValue >>> 8) | ((buffer.get() & 0xFF) << 24);
				bytesRead++;
			}
			// At most five reads are made. If fewer than four bytes have arrived by then, the
			// partial value is returned with its bytes still in the upper positions.
			if (loopCount++ > 3)
				break;
		}
		return retValue;
	}
	
	
	/**
	 * Checks if the K1 kernel is running on the specified port.
	 * @param portName
	 * @return
	 */
	protected static boolean isK1Running(String portName) {
		logger.info("Is K1 running on port: " + portName);

		// run command to make sure K1 is running.
		logger.info("Create port and set properties.");
		Port port = new Port();
		port.openPort(portName);
		boolean k1Found = false;
		if (port.Opened) {
			port.setPortParameters(921600, 8, 1, 1, 3, 1000);

			byte[] ackMeBytes = new byte[4];
			ackMeBytes[2] = 0x16;
			ByteBuffer buffer = ByteBuffer.wrap(ackMeBytes);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.clear();
			logger.info("Send ackMe to K1 and look for response.");
			// responses to AckME: 0x5F0002 & 0x5F0005
			int ackMeResponse = k1Cmd(port, buffer);
			// Either of the two replies counts as K1 being present.
			if (ackMeResponse == 0x5F0002 || ackMeResponse == 0x5F0005) {
				logger.info("K1 found.");
				k1Found = true;
				logger.info("Port closed.");
			} else {
				logger.info("K1 NOT found.");
			}

			// The port is closed before returning, whether or not K1 answered.
			port.closePort();
			return k1Found;
		}
		
		return false;
	}
	
	/**
	 * Checks if the K2 firmware is running on the specified port.
	 * @param portName
	 * @return
	 */
	protected static boolean isK2Running(String portName) {
		
		boolean k2Found = false;
		// K2 is probed by opening a full packet link. The link is shut down again at once on
		// success, and the receiver is closed either way.
		Packeter packeter = new Packeter(portName);
		ReceiverReceive receiver = new ReceiverReceive(packeter);
		receiver.start(packeter);

		k2Found = packeter.openPort();
		if (k2Found) {
			packeter.shutdown();
			packeter.closePort();
		}
		receiver.close();

		return k2Found;
	}

	/**
	 * Determines whether the K1 firmware is running or not. If it is running
	 * and its date code is recent enough, the K2 image is loaded.
	 * 
	 * @param issueBreak
	 * @return Whether or not K1 is running.
	 */
	private boolean k1Running(boolean issueBreak) {
		// returns true if K1 is running.
		logger.info("Checking for K1 running.");

		// Check for looks like COM port.
		if (_portName.startsWith("COM") || _portName.contains("tty")) {

			// run command to make sure K1 is running.
			logger.info("Create port and set properties.");
			Port port = new Port();
			port.openPort(_portName);
			if (port.Opened) {
				port.setPortParameters(921600, 8, 1, 1, 3, 1000);
				// Only the last of the four open attempts sends a break. It is followed by a 10
				// second wait before probing.
				if (issueBreak) {
					port.sendBreak();
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						logger.info("SendBreak sleep interrupted.");
					}
				}

				boolean k1Found = false;
				byte[] ackMeBytes = new byte[4];
				ackMeBytes[2] = 0x16;
				ByteBuffer buffer = ByteBuffer.wrap(ackMeBytes);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				buffer.clear();
				logger.info("Send ackMe to K1 and look for response.");
				// responses: 0x5F0002 & 0x5F0005
				int ackMeResponse = k1Cmd(port, buffer);
				if (ackMeResponse == 0x5F0002 || ackMeResponse == 0x5F0005) {
					logger.info("K1 found.");
					k1Found = true;
				}

				// The versions are reset on every probe, so values from an earlier attempt do not
				// survive when K1 is absent.
				VersionFrontEnd = VersionBackEnd = VersionFpga = K1DateCode = 0;
				if (k1Found) {
					logger.info("K1 found, get K1 parameters.");

					int[] responseWords = new int[2];
					byte[] fpgaRevBytes = new byte[4];
					fpgaRevBytes[2] = 0x5a;
					ByteBuffer fpgaRevCmd = ByteBuffer.wrap(fpgaRevBytes);
					k1Cmd(port, fpgaRevCmd, responseWords);
					// Each version is the second reply word. If the first word is 0x7F002B, slot 1
					// is not rewritten and keeps the previous command's value.
					VersionFpga = responseWords[1];

					byte[] beRevBytes = new byte[4];
					beRevBytes[1] = 0x10;
					beRevBytes[2] = 0x39;
					ByteBuffer beRevCmd = ByteBuffer.wrap(beRevBytes);
					k1Cmd(port, beRevCmd, responseWords);
					VersionBackEnd = responseWords[1];

					byte[] feRevBytes = new byte[4];
					feRevBytes[2] = 0x39;
					ByteBuffer feRevCmd = ByteBuffer.wrap(feRevBytes);
					k1Cmd(port, feRevCmd, responseWords);
					VersionFrontEnd = responseWords[1];

					byte[] dateCodeBytes = new byte[4];
					dateCodeBytes[2] = 0x35;
					ByteBuffer dateCodeCmd = ByteBuffer.wrap(dateCodeBytes);
					k1Cmd(port, dateCodeCmd, responseWords);
					K1DateCode = responseWords[1];

					// Only a K1 at or above this date code is asked to load K2. An older one is
					// logged, and k1Running still returns true.
					if (K1DateCode >= 2011022800)
					{
						LoadedByK1 = true;
						logger.info("K1 is running, loading K2");
						// On success loadK2 closes the port itself, so this path skips the
						// closePort below.
						return loadK2(port);
					}
					String msg = "Kernel version " + K1DateCode.toString() + " not capable of booting MRX receiver firmware.";
					logger.severe(msg);
				}
				port.closePort();
				return k1Found;
			}
		}
		// Path doesn't look a COM port, or couldn't open it.
		return false;
	}

	/**
	 * Loads the K2 firmware onto K2.
	 * 
	 * @param serialPort
	 * @return true if K2 firmware was loaded.
	 */
	private boolean loadK2(Port serialPort) {

		logger.info("Loading K2.");
		final int setWorkSpaceAddr = 0x8E0000;
		final int setExternalAddr = 0x407E0000;
		final int setWrkSpaceTable = 0x140000;
		final int loadSdram = 0x800000;
		final int setExSdramAddr = 0x900000;
		final int bootTheK2 = 0x61407E;

		String mrxBinPath;
		try {
			// The code-source path keeps URL escapes such as %20, which must be decoded before the
			// file can be found.
			mrxBinPath = URLDecoder.decode(vdkFilePath.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e2) {
			logger.severe("Exception decoding Path: " + e2.getMessage());
			return false;
		}
		File f = new File(mrxBinPath);
		InputStream fileStream;
		// When no MRX.bin sits beside the code, the copy packaged with this class is used. If that
		// is missing too, the stream is null, the first read fails and the load returns false.
		if (!f.exists()) {
			logger.info("K2 image does not exist: " + mrxBinPath);
			logger.info("Using version in jar file."); // For those that can't
														// update the file.
			fileStream = this.getClass().getResourceAsStream("MRX.bin");
		} else {
			try {
				fileStream = new FileInputStream(f);
			} catch (FileNotFoundException e1) {
				logger.severe("File not found!");
				return false;
			}
			logger.info("Loading K2 image from file: " + mrxBinPath);
		}

		BufferedInputStream bufferedStream = new BufferedInputStream(fileStream);
		DataInputStream dataStream = new DataInputStream(bufferedStream);

		int bytesRead = 0;
		ByteBuffer buffer = ByteBuffer.allocate(8192);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		int externalDestPtr = setExternalAddr;
		ByteBuffer sendBuffer = ByteBuffer.allocate(4);
		sendBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// The workspace address and table words are sent once, before any image chunk.
		sendBuffer.putInt(setWorkSpaceAddr);
		serialPort.writeNoException(sendBuffer, 4);
		// putInt advances the position, so the buffer is cleared before every reuse. Without this
		// the next putInt would throw BufferOverflowException.
		sendBuffer.clear();
		sendBuffer.putInt(setWrkSpaceTable);
		serialPort.writeNoException(sendBuffer, 4);

		while (true) {
			bytesRead = 0;
			boolean endOfImage = false;
			try {
				// The read goes straight into the backing array, so the buffer's position stays 0
				// and only its limit needs setting per chunk.
				bytesRead = dataStream.read(buffer.array(), 0, 8192);
				endOfImage = bytesRead <= 0;
			} catch (IOException e) {
				logger.severe("IO Error reading K2 image!");
				try {
					dataStream.close();
					return false;
				} catch (IOException e1) {
					logger.info("Error doing DS close.");
				}
			}
			if (endOfImage) {
				try {
					dataStream.close();
				} catch (IOException e) {
					logger.severe("Exception closing K2 file: " + e.getMessage());
				}
				logger.info("K2 image loaded");
				break;
			}
			// A read may return fewer than 8192 bytes before the end of the image, so every chunk
			// is sized by its own count.
			buffer.limit(bytesRead);

			sendBuffer.clear();
			// The chunk's byte count is ORed into the command word, so an 8192-byte chunk gives
			// 0x802000.
			sendBuffer.putInt(loadSdram | bytesRead);
			serialPort.writeNoException(sendBuffer, 4);
			sendBuffer.clear();
			sendBuffer.putInt(setWrkSpaceTable);
			serialPort.writeNoException(sendBuffer, 4);
			serialPort.writeNoException(buffer, bytesRead);

			sendBuffer.clear();
			// Here the count is given in 8-byte units, so 8192 bytes gives 0x900400.
			sendBuffer.putInt(setExSdramAddr | (bytesRead / 8));
			serialPort.writeNoException(sendBuffer, 4);
			sendBuffer.clear();
			sendBuffer.putInt(externalDestPtr);
			serialPort.writeNoException(sendBuffer, 4);

			// The destination advances in 4-byte words, so an 8192-byte chunk moves it by 2048.
			externalDestPtr += bytesRead / 4;
		}

		sendBuffer.clear();
		sendBuffer.putInt(bootTheK2);
		serialPort.writeNoException(sendBuffer, 4);
		serialPort.closePort();
		return true;
	}

	/**
	 * Closes the local object and also the packeter and receiver It is best to
	 * call this function before trying to open the port again.
	 */
	protected void close() {

		logger.info("Close entered");
		// Closing an object that was never opened only logs and returns.
		if (!_opened) {
			logger.severe("close: not opened!");
			return;
		}
		_opened = false;
		logger.info("Boot receiver.");
		// The boot command goes out while the packeter is still running. The packeter, receiver
		// and port are shut down only after it.
		sendBootCommand();

		_packeter.shutdown();
		_receiver.close();
		_packeter.closePort();
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			logger.info("Close sleep interrupted.");
		}
	}

	Map<Integer, CollectDataSource> _dataSources = new HashMap<Integer, CollectDataSource> (10);
	
}
