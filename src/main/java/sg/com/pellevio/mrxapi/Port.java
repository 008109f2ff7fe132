package sg.com.pellevio.mrxapi;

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

import sg.com.pellevio.common.BoolSem;

/**
 * Base class for SerialPort.
 */
public class Port implements SerialPortEventListener {
	private static Logger logger = Logger.getLogger("sg.com.pellevio.mrxapi.Port");
	private SerialPort _serialPort;
	private int _timeOut;
	private boolean _cts = true; // default to CTS is true.
	protected boolean Opened = false;
	
	private BoolSem _dataAvailable = new BoolSem();
	
	/**
	 * Open a serial port (COM / tty), otherwise a local or network port.
	 * 
	 * @param port
	 * @return true if opened
	 */
	public boolean openPort(String port) {
		logger.info("Open port: " + port);
		// Names starting with "COM" or containing "tty" take the serial path; any other name
		// except the localhost case ends in openNetworkPort, which returns true without opening
		// anything.
		if (port.startsWith("COM") || (port.contains("tty")))
			Opened = openCom(port);
		else if (port.toUpperCase().equals("LOCALHOST"))
			Opened = true;
		else
			Opened = openNetworkPort(port);
		return Opened;
	}

	/**
	 * Open a serial port, register for events and set RTS.
	 * 
	 * @param port
	 * @return true if opened
	 */
	private boolean openCom(String port) {
		logger.info("IoCom.openCom: " + port);
		/*
		 * Open new SerialPort.
		 */
		logger.info("New SerialPort for: " + port);
		_serialPort = new SerialPort(port);
		try {
			/*
			 * Open serialPort
			 */
			logger.info("Open port.");
			_serialPort.openPort();
		} catch (SerialPortException ex) {
			logger.severe("Failed opening port: " + ex.getMessage());
			return false;
		}
		/*
		 * Set mask and add eventListener.
		 */
		try {
			logger.info("Set mask, add event listener.");
			// The jssc masks are separate bit flags, so adding them gives the same mask as OR-ing
			// them. RXCHAR wakes read(), CTS updates _cts, and DSR is only logged.
			int mask = SerialPort.MASK_RXCHAR + SerialPort.MASK_CTS + SerialPort.MASK_DSR;
			_serialPort.setEventsMask(mask);
			// The listener must be registered before any read(), because read() waits on
			// _dataAvailable, which only serialEvent sets.
			_serialPort.addEventListener(this);
		} catch (SerialPortException ioe) {
			logger.severe("Failed setting up SerialPort: " + ioe.getMessage());
			return false;
		}
		/*
		 * Set RTS true.
		 */
		if (_serialPort != null) {
			logger.info("Set RTS to true.");
			try {
				_serialPort.setRTS(true);
				return true;
			} catch (SerialPortException e) {
				logger.severe("Failed setting RTS: " + e.getMessage());
				return false;
			}
		}

		return false;
	}

	/**
	 * Set serialPort parameters.
	 * 
	 * @param baudRate
	 * @param dataBits
	 * @param stopBits
	 * @param parity
	 * @param flowControl
	 * @param timeOut
	 * @return
	 */
	public boolean setPortParameters(int baudRate, int dataBits, int stopBits, int parity, int flowControl, int timeOut) {
		/*
		 * Set parameters and flow control.
		 */
		try {
			_serialPort.setParams(baudRate, dataBits, stopBits, parity);
			_serialPort.setFlowControlMode(flowControl);
			// _timeOut is only stored when both calls succeed. Otherwise it keeps its previous
			// value, which starts at 0.
			_timeOut = timeOut;
		} catch (SerialPortException e) {
			logger.severe("Error: Failed setting port parameters: " + e.getMessage());
			return false;
		}
		return true;
	}
	
	protected void sendBreak() {
		try {
			// In jssc the break duration is in milliseconds, so this holds the line in break for
			// 10 ms.
			_serialPort.sendBreak(10);
		} catch (SerialPortException e) {
			logger.severe("Error sending break: " + e.getMessage());
		}
	}


	
	protected class MRXIoException extends Exception {
		public Exception OriginalException;
		protected MRXIoException(String message, Exception e) {
			super(message);
			OriginalException = e;
		}
	}
	
	/**
	 * read bytes into buffer.
	 * 
	 * @param buffer
	 *            ByteBuffer to be populated
	 * @return int number of bytes read
	 */
	public int read(ByteBuffer buffer) throws MRXIoException {
		try {
			/*
			 * Wait for receive data.
			 */
			while (_serialPort.getInputBufferBytesCount() <= 0) {
				/*
				 * Wait for xx ms, Void when data available
				 */
				if (!_dataAvailable.boolWait(_timeOut)) {
					// A limit of 0 leaves the caller an empty buffer even though the timeout is
					// also thrown.
					buffer.limit(0);
					throw new SerialPortTimeoutException((String) null, null, _timeOut);
				}
				// Clearing the flag after a wake makes the next wait block until a new RXCHAR
				// event. The loop then rechecks the count instead of trusting the flag.
				_dataAvailable.clear();
			}
			/*
			 * Read data...
			 */
			int bytesToRead = buffer.capacity();
			// Reads at most capacity bytes. With capacity 64 and 100 bytes waiting, 64 are read
			// and 36 stay for the next call.
			int availableBytes = _serialPort.getInputBufferBytesCount();
			if (bytesToRead > availableBytes) {
				bytesToRead = availableBytes;
			}
			byte[] readBuffer = _serialPort.readBytes(bytesToRead, _timeOut);
			try {
				// This buffer is not cleared first, so a non-zero position can overflow here. Then
				// 0 is returned and the bytes just read are dropped.
				buffer.put(readBuffer);
			} catch (BufferOverflowException e) {
				logger.severe("Buffer overflow: " + e.getMessage());
				return 0;
			}
			// Flips so the caller reads from index 0 up to the number of bytes received.
			buffer.flip();
			return readBuffer.length;
		} catch (SerialPortException | SerialPortTimeoutException e) {
			throw new MRXIoException(e.getMessage(), e);
		}
	}

	/**
	 * read bytes into buffer.
	 * 
	 * @param buffer
	 *            ByteBuffer to be populated
	 * @return int number of bytes read
	 */
	public int readNoException(ByteBuffer buffer) {
		try {
			// Clearing first means the put below always fits, since bytesToRead never exceeds
			// capacity.
			buffer.clear();
			/*
			 * Wait for receive data.
			 */
			while (_serialPort.getInputBufferBytesCount() <= 0) {
				/*
				 * Wait for xx ms, Void when data available
				 */
				if (!_dataAvailable.boolWait(_timeOut)) {
					buffer.limit(0);
					return 0;
				}
				_dataAvailable.clear();
			}
			/*
			 * Read data...
			 */
			int bytesToRead = buffer.capacity();
			int availableBytes = _serialPort.getInputBufferBytesCount();
			if (bytesToRead > availableBytes) {
				bytesToRead = availableBytes;
			}
			byte[] readBuffer = _serialPort.readBytes(bytesToRead, _timeOut);
			buffer.put(readBuffer);
			buffer.flip();
			return readBuffer.length;
		} catch (SerialPortException | SerialPortTimeoutException e) {
			logger.severe("Failed reading from port: " + e.getMessage());
			return 0;
		}
	}

	/**
	 * write array of bytes
	 * 
	 * @param buffer
	 *            ByteBuffer
	 * @param length
	 *            int number of bytes in array
	 * @return boolean succeeded
	 */
	public boolean write(ByteBuffer buffer, int length) throws IOException {
		try {
			// Copies the backing array from index 0, ignoring position and limit, so the buffer
			// must be array-backed. A length longer than the array is padded with zero bytes.
			byte[] sendArray = Arrays.copyOf(buffer.array(), length);
			return _serialPort.writeBytes(sendArray);
		} catch (SerialPortException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * write the whole buffer (its capacity)
	 * 
	 * @param buffer
	 *            ByteBuffer
	 * @return boolean succeeded
	 */
	public boolean writeNoException(ByteBuffer buffer) {
		// Sends capacity bytes whatever the buffer's position or limit.
		return writeNoException(buffer, buffer.capacity());
	}

	public boolean writeNoException(ByteBuffer buffer, int length) {
		try {
			byte[] sendArray = Arrays.copyOf(buffer.array(), length);
			return _serialPort.writeBytes(sendArray);
		} catch (SerialPortException e) {
			logger.severe("Failed writing to port: " + e.getMessage());
			return false;
		}
	}

	/*
	 * Remove the event listener and close the serial port if open.
	 */
	public boolean closePort() {
		try {
			// A port that failed to open or is already closed is skipped, and the method still
			// reports success.
			if (_serialPort.isOpened()) {
				_serialPort.removeEventListener();
				_serialPort.closePort();
			}
			return true;
		} catch (SerialPortException ioe) {
			logger.severe("Failed closing SerialPort: " + ioe.getMessage());
			return false;
		}
	}

	/**
	 * Open a network port; always reports success.
	 * @param port
	 * @return
	 */
	private boolean openNetworkPort(String port) {
		return true;
	}
	
	/*
	 *  Handle serial port events
	 */
	@Override
	public void serialEvent(SerialPortEvent e) {
		/*
		 *  Data received
		 */
		if (e.isRXCHAR()) {
			_dataAvailable.set();
		}
		/*
		 * Change in CTS pin?
		 */
		else if (e.isCTS()) {
			// An event value of 1 means the line is on. Any other value counts as off.
			if (e.getEventValue() == 1) {
				logger.info("CTS - ON");
				_cts = true;
			} else {
				logger.info("CTS - OFF");
				_cts = false;
			}
		}
		/*
		 * Change in DSR pin?
		 */
		else if (e.isDSR()) {
			if (e.getEventValue() == 1) {
				logger.info("DSR - ON");
			} else {
				logger.info("DSR - OFF");
			}
		}
	}
	
	/**
	 * Holds the last CTS event seen. It stays true until the first CTS-off event arrives.
	 */
	protected boolean getCts() {
		return _cts;
	}
}
