package sg.com.pellevio.common;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.logging.Logger;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

/*--------------------------------------------------------------------------
Summary:
  Opening and closing of ports, and reading from and writing to them.

---------------------------------------------------------------------------*/

public class Port implements SerialPortEventListener {

	/**
	 * Logger name differs from this class's package, so log configuration must target that name.
	 */
	private static Logger logger = Logger.getLogger("sg.com.pellevio.mrxapi.Port");
	private SerialPort _serialPort;

	/**
	 * Starts true and is changed only by CTS events from the open serial port.
	 */
	private boolean _cts = true;
	/**
	 * Milliseconds; used both to wait for incoming data and as the readBytes timeout.
	 */
	private int _timeOut = 0;
	public boolean Opened = false;
	
	public Port() {
	}

	/***
	 * Opens a serial port given by the variable portName.
	 * 
	 * If portName starts with "COM" or contains "tty" then it will call openCom.
	 * Otherwise it will call openNetworkPort.
	 * 
	 * @param portName The serial device to open, can be "COM" on Windows, "tty" on Linux, or a network address, or localhost 
	 * @return true if the port was opened, else false.
	 */
	public boolean openPort(String portName) {
		// Try opening the port
		logger.info("Open port: " + portName);
		if ((portName.toUpperCase().startsWith("COM")) || (portName.contains("tty"))) {
			Opened = openCom(portName);
		} else if (portName.toUpperCase().equals("LOCALHOST")) {
			Opened = true;
		} else {
			Opened = openNetworkPort(portName);
		}
		
		return Opened;
	}

	private boolean openCom(String portName) {
		logger.info("IoCom.openCom: " + portName);
		// Create the port.
		logger.info("New SerialPort for: " + portName);
		// Assigned before opening so closePort can query isOpened even after a failed open.
		_serialPort = new SerialPort(portName);


		// Open the port for communication
		try {
			logger.info("Open port.");
			
			_serialPort.openPort();
		
		} catch (SerialPortException ex) {
			logger.severe("Failed opening port: " + ex.getMessage());
			return false;
		}
		try {
			logger.info("Set mask, add event listener.");
			// RXCHAR wakes waiting reads, CTS updates _cts, DSR is only logged; the masks are
			// distinct bits, so + equals |.
			int mask = SerialPort.MASK_RXCHAR + SerialPort.MASK_CTS + SerialPort.MASK_DSR;//Prepare mask
			_serialPort.setEventsMask(mask);//Set mask
			_serialPort.addEventListener(this);	
		} catch (SerialPortException ex) {
			logger.severe("Failed setting up SerialPort: " + ex.getMessage());
			return false;
		}
		if (_serialPort != null) {
			logger.info("Set RTS to true.");
			try {	_serialPort.setRTS(true); }
			catch (SerialPortException e) {
				logger.severe("Failed setting RTS: " + e.getMessage());
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Requires a port opened through openCom, else _serialPort is null. The timeout is stored only
	 * if both settings succeed.
	 */
	public boolean setPortParameters(int baudRate, int dataBits, int stopBits,
			int parity, int flowControl, int timeOut) {
		try {	_serialPort.setParams(baudRate, dataBits, stopBits, parity); }
		catch (SerialPortException e) {
			logger.severe("Error: Failed setting port parameters: " + e.getMessage());
			return false;
		}
		try { _serialPort.setFlowControlMode(flowControl); }
		catch (SerialPortException e) { 
			logger.severe("Error: Failed setting port parameters: " + e.getMessage());
			return false; 
		}
		_timeOut = timeOut;
		return true;
	}

	public void setTimeout(int timeoutMs) {
		_timeOut = timeoutMs;
		}
	
	public void sendBreak() {
		try {
			// Break lasts 10 ms; failures are only logged.
			_serialPort.sendBreak(10);
		} catch (SerialPortException e) {
			logger.severe("Error sending break: " + e.getMessage());
		}		
	}
	
	/**
	 * Set by serialEvent on RXCHAR; reads wait on it when no bytes are buffered.
	 */
	private BoolSem _dataAvailable = new BoolSem();
	
	public class MRXIoException extends Exception {
		public Exception OriginalException;
		
		protected MRXIoException(String message, Exception e) { 
			super(message); 
			this.OriginalException = e;
			}
		}
	
	/***
	 * Reads bytes from the serial port and places them in the given byte array.
	 * 
	 * @param byteArray: Destination for the input bytes
	 * @return The return value is the number of bytes read from the serial port and placed in the byte array.
	 * @throws MRXIoException: Data could not be read from the port.
	 */
	public int read(ByteBuffer byteArray) throws MRXIoException {

		try {
			// Cleared first, as in readNoException, so the put always starts at index 0.
			byteArray.clear();
			// Each wakeup clears the signal and re-checks the count, so a wait only ends with
			// bytes buffered or on timeout.
			while(_serialPort.getInputBufferBytesCount() <= 0) {
				if (_dataAvailable.boolWait(_timeOut) == true)
					_dataAvailable.clear();
				else {
					// Limit 0 leaves the buffer reading as empty before the timeout is wrapped in
					// MRXIoException.
					byteArray.limit(0);
					throw new SerialPortTimeoutException((String) null, null, _timeOut);
				}
			}
			// Reads at most capacity: capacity 64 with 10 bytes buffered reads 10.
			int bytesToRead = byteArray.capacity();
			int availableBytes = _serialPort.getInputBufferBytesCount();
			if (bytesToRead > availableBytes) bytesToRead = availableBytes;
			byte[] buffer = _serialPort.readBytes(bytesToRead, _timeOut);
			// put starts at index 0; if the bytes did not fit, 0 would be returned and the buffer
			// not flipped.
			try { byteArray.put(buffer); } catch (BufferOverflowException e) {
				logger.severe("Buffer overflow: " + e.getMessage());
				return 0;
			}
			// Caller reads from index 0 up to the bytes just stored.
			byteArray.flip();
			return buffer.length;
		} catch (SerialPortException | SerialPortTimeoutException e) {
			throw new MRXIoException(e.getMessage(), e);
		}
	}	
	
	public int readNoException(ByteBuffer byteArray) {
		try {
			// Cleared first, so the put always starts at index 0 and fits within capacity.
			byteArray.clear();
			while(_serialPort.getInputBufferBytesCount() <= 0) {
				if (_dataAvailable.boolWait(_timeOut) == true)
					_dataAvailable.clear();
				else {
					byteArray.limit(0);
					return 0;
				}
			}
			int bytesToRead = byteArray.capacity();
			int availableBytes = _serialPort.getInputBufferBytesCount();
			if (bytesToRead > availableBytes) bytesToRead = availableBytes;
			byte[] buffer = _serialPort.readBytes(bytesToRead, _timeOut);
			byteArray.put(buffer);
			byteArray.flip();
			return buffer.length;
		} catch (SerialPortException | SerialPortTimeoutException e) {
			logger.severe("Failed reading from port: " + e.getMessage());
			return 0;
		}
	}	
	
	/***
	 * Write data from the given byte array to the serial port.
	 * 
	 * @param byteArray: Source of the output bytes, up to its current position
	 * @return The return value is true if the write success, else false.
	 * @throws IOException: Data could not be written to the port
	 */
	public boolean write(ByteBuffer byteArray)
			throws java.io.IOException {
		// Sends what the caller put so far; cleared only on success so a failed write can be
		// retried.
		boolean ret = write(byteArray, byteArray.position());
		if (ret) byteArray.clear();
		return ret;
	}

	public boolean write(ByteBuffer byteArray, int length) throws java.io.IOException {
		try {
			// Copies from index 0 of the backing array, so the buffer must be array-backed; a
			// length past the array is zero-padded.
			byte[] sendArray = Arrays.copyOf(byteArray.array(), length);
			return _serialPort.writeBytes(sendArray);
		} catch (SerialPortException e) {
			throw new java.io.IOException(e.getMessage());
		}
	}
	
	public boolean writeNoException(ByteBuffer byteArray) {
		// Sends the whole capacity, whatever the position.
		return writeNoException(byteArray, byteArray.capacity());
		}

	public boolean writeNoException(ByteBuffer byteArray, int length) {
		try {
			byte[] sendArray = Arrays.copyOf(byteArray.array(), length);
			return _serialPort.writeBytes(sendArray);
		} catch (SerialPortException e) {
			logger.severe("Failed writing to port: " + e.getMessage());
			return false;
		}
	}

	/***
	 * Closes a serial port that was previously open.
	 * 
	 * @return The return value is true if the port closed success, else false.
	 */
	public boolean closePort() {
		try {
			if (_serialPort != null && _serialPort.isOpened()) {
				// Listener removed before closing so no events arrive during or after close.
				_serialPort.removeEventListener();
				_serialPort.closePort();
			}
		} catch (SerialPortException ex) {
			logger.severe("Failed closing SerialPort: " + ex.getMessage());
			return false;
		}
		return true;
	}

	 

	// Network ports are not implemented; this always reports success.
	private boolean openNetworkPort(String ipAddress) {
		return true;
	}
		
		@Override
		public void serialEvent(SerialPortEvent e) {
			if(e.isRXCHAR()){					
				_dataAvailable.set();
			}
			else if(e.isCTS()){
				// Event value 1 means the line is on.
				if(e.getEventValue() == 1){
					logger.info("CTS - ON");
					_cts = true;
				}
				else{
					logger.info("CTS - OFF");
					_cts = false;
				}
			}
			else if(e.isDSR()){
				if(e.getEventValue() == 1){
					logger.info("DSR - ON");
				}
				else{
					logger.info("DSR - OFF");
				}
			}
		}

		
	public boolean getCts(){
		return _cts;
	}
	}
