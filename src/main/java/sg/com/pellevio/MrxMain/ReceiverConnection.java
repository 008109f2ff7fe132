/*
 * Opens a two-way byte stream to a receiver over one of three transports, chosen by a string: a
 * socket to a local server started by Main.SocketApi, a socket to a given address, or a Bluetooth
 * serial link to a device found by inquiry. With every transport, the input stream feeds a new
 * ReceiverListener thread and the output stream is wrapped in a ByteStreamWriter, which Bsw()
 * returns. The class is also the Bluetooth discovery listener: deviceDiscovered records an
 * address, and inquiryCompleted releases the thread waiting in connectToReceiver.
 */
package sg.com.pellevio.MrxMain;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Logger;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import sg.com.pellevio.common.BoolSem;
import sg.com.pellevio.common.ByteStreamWriter;
import sg.com.pellevio.common.Sleep;
import sg.com.pellevio.mrxapi.ReceiverListener;

public class ReceiverConnection implements DiscoveryListener {

	private static Logger logger = Logger.getLogger("sg.venture.com.MrxMain.ReceiverConnection");

	ReceiverListener _receiverListener;  // Pointer to object to receive data from receiver.
	private ByteStreamWriter _bsw = null; // Pointer to object to send data to the receiver.
	/**
	 * Shared with every ReceiverListener made here. connectToReceiver clears it before ending a
	 * connection and then waits for the listener to set it.
	 */
	private BoolSem _waitForEnd = new BoolSem();
	private Socket _socket = null;
	/**
	 * Holds the message from the last failed socket connect. Success leaves it unchanged, and
	 * Bluetooth failures do not set it.
	 */
	public String IoError = "";

	public ByteStreamWriter Bsw() {
		return _bsw;
	}

	public BoolSem WaitForEnd()
	{
		return _waitForEnd;
	}


	/**
	 * Returns false for an ioType other than the three handled ones, and for any failed connect.
	 */
	public boolean tryConnect(String ioType, String ipAddress) {
		if (connectToReceiver(ioType, ipAddress)) {
			return true;
		}
		return false;
	}

	/**
	 * close closes the socket connection to the receiver, if there is one.
	 */
	public void close() {
		// A Bluetooth link never sets _socket, so for that transport this does nothing.
		if (_socket != null) {
			try {
				_socket.close();
			} catch (IOException ex) {
				logger.severe(new StringBuilder(
						"Exception on close: ")
						.append(ex.getMessage()).toString());
			}
		}
	}

	/**
	 * Cleared before each inquiry and set by inquiryCompleted, so the connecting thread blocks
	 * until the discovery callback reports an end.
	 */
	private final BoolSem inquiryCompletedEvent = new BoolSem();

	private boolean connectToReceiver(String ioType, String ipAddress) {
		// Shutdown any existing connection.
		if (_socket != null) {
			try {
				_waitForEnd.clear();
				logger.info("Send end-of-data.");
				// The listener was given _waitForEnd, so the wait below ends when the listener
				// sets it or when the 10000 limit runs out. Teardown goes on in either case.
				_bsw.endOfData();
				if (!_waitForEnd.boolWait(10000)) {
				}
				// The listener is interrupted and dropped before the socket closes under it.
				_receiverListener.interrupt();
				_receiverListener = null;
				_socket.close();
				_socket = null;
			} catch (IOException e2) {
				logger.severe(new StringBuilder(
						"Close of socket failed: ").append(e2.getMessage())
						.toString());
			}
		}
		InputStream i;
		OutputStream o;
		switch (ioType) {
		case "Internal":
			i = null;
			o = null;
			Main.SocketApi();
			try {
				// The server listens once its own thread is up, so the first tries may be refused.
				for (int tries = 0; _socket == null; tries++) {
					try {
						_socket = new Socket("LocalHost", 9845);
					} catch (ConnectException e) {
						// On try 50, that is after 51 refused attempts and 50 sleeps of 100, the
						// ConnectException is rethrown and caught by the IOException handler
						// below.
						if (tries == 50) throw e;
						Sleep.sleep(100);
					}
				}
				o = _socket.getOutputStream();
				i = _socket.getInputStream();
			} catch (UnknownHostException e) {
				logger.severe(new StringBuilder(
						"Unknown host exception: ").append(e.getMessage())
						.toString());
				IoError = "Unknown host.";
				// _socket is reset so that the next connect does not try to end a connection that
				// never started.
				_socket = null;
				return false;
			} catch (IOException e) {
				logger.severe(new StringBuilder("IO exception: ")
						.append(e.getMessage()).toString());
				IoError = new StringBuilder("IO exception: ").append(e.getMessage()).toString();
				_socket = null;
				return false;
			}
			// The listener starts reading before the writer exists. Bsw() returns the previous
			// writer, or null, until the next line runs.
			_receiverListener = new ReceiverListener(i, _waitForEnd);
			_receiverListener.start();
			_bsw = new ByteStreamWriter(o);
			return true;
		case "Socket":
			i = null;
			o = null;
			try {
				// The only transport that uses ipAddress. The port, 9845, is the same as for the
				// local server.
				_socket = new Socket(ipAddress, 9845);
				o = _socket.getOutputStream();
				i = _socket.getInputStream();
			} catch (UnknownHostException e) {
				logger.severe(new StringBuilder(
						"Unknown host exception: ").append(e.getMessage())
						.toString());
				IoError = "Unknown host.";
				_socket = null;
				return false;
			} catch (IOException e) {
				logger.severe(new StringBuilder("IO exception: ")
						.append(e.getMessage()).toString());
				IoError = new StringBuilder("IO exception: ").append(e.getMessage()).toString();
				_socket = null;
				return false;
			}
			_receiverListener = new ReceiverListener(i, _waitForEnd);
			_receiverListener.start();
			_bsw = new ByteStreamWriter(o);
			return true;
		case "BlueTooth":
			try {
				LocalDevice device = LocalDevice.getLocalDevice();
				DiscoveryAgent agent = device.getDiscoveryAgent();
				// Cleared before startInquiry, so a set left over from an earlier inquiry cannot
				// release the wait early.
				inquiryCompletedEvent.clear();
				boolean hasStarted = agent.startInquiry(
						DiscoveryAgent.GIAC, this);
				if (!hasStarted) {
					logger.severe("Discovery did not start!");
					return false;
				}
				logger.info("Waiting for inquiry to complete...");
				// Blocks with no timeout until inquiryCompleted sets it, whatever the inquiry
				// result, also when the inquiry completed before this wait began.
				inquiryCompletedEvent.boolWait();
			} catch (BluetoothStateException e) {
				logger.severe(new StringBuilder("Finding device failed: ")
						.append(e.getMessage()).toString());
				return false;
			}

			// The URL is the discovered device's address and the first RFCOMM channel.
			String connectionString = new StringBuilder("btspp://").append(_deviceAddress)
					.append(":1").toString();
			// _deviceAddress is whatever deviceDiscovered last stored, so the last accepted
			// computer or phone is the one connected to.
			try {
				StreamConnection con = (StreamConnection) Connector
						.open(connectionString);

				// Open the streams used to receive and send data.
				i = con.openInputStream();
				o = con.openOutputStream();

			} catch (IOException e) {
				logger.severe(new StringBuilder("Connection failed: ")
						.append(e.getMessage()).toString());
				return false;
			}
			_receiverListener = new ReceiverListener(i, _waitForEnd);
			_receiverListener.start();
			_bsw = new ByteStreamWriter(o);
			return true;
		}
		return false;
	}

	private String _deviceAddress;

	@Override
	public void deviceDiscovered(RemoteDevice dev, DeviceClass cod) {
		try {
			String devName = dev.getFriendlyName(true);
			logger.info(new StringBuilder("Found device: ").append(devName)
					.toString());
		} catch (IOException e) {
			// A device whose name cannot be read is skipped and its address is not recorded.
			logger.severe("Failed getting device name.");
			return;
		}

		int majorDC = cod.getMajorDeviceClass();
		// Major device classes: 0x100 = computer, 0x200 = phone.
		if (majorDC != 0x100 && majorDC != 0x200) {
			System.out.println("Device not PC or phone, so rejected");
			return;
		}
		// Each accepted device overwrites the address, so the last one reported during the inquiry
		// wins.
		_deviceAddress = dev.getBluetoothAddress();
	}

	@Override
	public void inquiryCompleted(int inqType) {
		if (inqType == DiscoveryListener.INQUIRY_COMPLETED) {
			logger.info("Device Search Completed");
		} else if (inqType == DiscoveryListener.INQUIRY_TERMINATED) {
			logger.info("Device Search Terminated");
		} else if (inqType == DiscoveryListener.INQUIRY_ERROR) {
			logger.info("Device Search Error");
		} else {
			logger.info(new StringBuilder("Unknown Device Search Status: ")
					.append(inqType).toString());
		}

		// Set for every outcome, including error and termination, so connectToReceiver always goes
		// on to Connector.open.
		inquiryCompletedEvent.set();
	}

	/**
	 * Services are not searched for; the connection uses the fixed channel 1.
	 */
	@Override
	public void serviceSearchCompleted(int transID, int respCode) {
	}

	@Override
	public void servicesDiscovered(int transID, ServiceRecord[] records) {
	}
}
