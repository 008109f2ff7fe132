/*
 * Drives the link over a serial port named at construction, opened at 57600 baud with 8 data bits,
 * 1 stop bit and no parity. Reads poll the port's count of waiting bytes instead of blocking.
 * Every SerialPortException is rethrown as an IOException so that Io's error handling applies.
 */
package sg.com.pellevio.MrxMain;

import java.io.IOException;
import java.util.logging.Logger;

import jssc.SerialPort;
import jssc.SerialPortException;

/**
 * Extends Io to add implementation to read/write via serial port.
 * 
 *
 */
public class IoCom extends Io {

	private static Logger logger = Logger.getLogger("sg.com.pellevio.mrxapi.IoCom");
	
	String _port;
	SerialPort _serialPort;

	protected IoCom(String port){
		logger.info("Create IoCom.");
		_port = port;
		// Started only after _port is set, because openCom on the Server thread reads it.
		super.start();
	}
	
	@Override
	protected int read(byte[] b, int len) throws IOException {
		logger.info("IoCom.read()");
		try {
			int numInBuffer = _serialPort.getInputBufferBytesCount();
			// Zero means nothing has arrived yet, and ReadData simply polls again.
			if(numInBuffer <= 0) 
				return 0;
			// Capped at the caller's buffer. With 3000 bytes pending and len 2048, 2048 are read
			// now and the remaining 952 on the next call.
			if(numInBuffer > len)
				numInBuffer = len;
			byte[] bytes = _serialPort.readBytes(numInBuffer);
			System.arraycopy(bytes, 0, b, 0, numInBuffer); 
			return numInBuffer;
		} 
		catch (SerialPortException e) {
			logger.severe("SerialPortException: " + e.getMessage());
			throw new IOException(e.getMessage());
		}
	}

	@Override
	protected void write(byte[] b, int len) throws IOException {
		logger.info("IoCom.write()");
		try {	
			// Only the first len bytes of b are sent.
			_serialPort.writeBytes(java.util.Arrays.copyOf(b, len));
		}
		catch (SerialPortException e) {
			logger.severe("SerialPortException: " + e.getMessage());
			throw new IOException(e.getMessage());
		}
	}

	@Override
	protected void openCom() throws IOException {
		logger.info("IoCom.openCom: "+ _port);
		_serialPort = new SerialPort(_port);
		try {
			_serialPort.openPort();
			//Set params.
			_serialPort.setParams(SerialPort.BAUDRATE_57600,
					SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE);
		}
		catch (SerialPortException e) {
			logger.severe("SerialPortException: " + e.getMessage());
			throw new IOException(e.getMessage());
		}
	}

	@Override
	protected void closeCom() throws IOException {
		logger.info("IoCom.closeCom()");
		try {	
			_serialPort.closePort();
		}
		catch (SerialPortException e) {
			logger.severe("SerialPortException: " + e.getMessage());
			throw new IOException(e.getMessage());
		}
	}
}
