/*
 * Serves the link as a Bluetooth serial-port service. openCom makes the local adapter
 * discoverable, registers a service under a fixed UUID and blocks until one client connects. It
 * then hides the adapter again and keeps the connection's streams for read and write. The
 * constructor starts Io's threads, so all of this runs on the Server thread.
 */
package sg.com.pellevio.MrxMain;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class IoBlue extends Io {
	
	/**
	 * Passed to UUID with false, so it is read as a full 128-bit UUID in hex.
	 */
	private static final String _uuidStr = "279fea508aa711e3baa80800200c9a66";
	private UUID uuid;
	
	private StreamConnection connection;
	private InputStream _in;
	private OutputStream _out;

	public IoBlue(){
		logger.info("Create IoBlue.");
		super.start();
	}
	
	@Override
	//Reads available data, returns bytes read.
	protected int read(byte[] b, int len) throws IOException  {
		// Blocks until data arrives. A result of -1 at end of stream makes ReadData end the
		// session.
		return _in.read(b,0,len);
	}
	@Override
	protected void write(byte[] b, int len) throws IOException {
		_out.write(b,0,len);		
	}

	@Override
	protected void openCom() throws IOException {
		logger.info("openCom entered.");
		LocalDevice device;
		try {
			device = LocalDevice.getLocalDevice();
			logger.info("Device name: " + device.getFriendlyName());
			logger.info("Bluetooth Address: " + device.getBluetoothAddress());

			String os = System.getProperty("os.name");
			// Renaming runs only on systems other than Windows. If it fails, the failure is logged
			// and opening continues.
			if(os.contains("Win")){
			}
			else {
				try {
					logger.info("openCom() - Change bluetooth device name.");
					Process p = Runtime.getRuntime().exec("/usr/sbin/hciconfig hci0 name W1314B");
					p.waitFor();
				} catch (Exception e) {
					logger.severe("Set name: " + e.getMessage());
				}
			}

			// Discoverability has to be on before acceptAndOpen so that a client can find the
			// service.
			device.setDiscoverable(DiscoveryAgent.GIAC);
	
		} catch (BluetoothStateException e) {
			logger.info("Bluetooth API Version: " + LocalDevice.getProperty("bluetooth.api.version"));
			logger.severe("getLocalDevice(): "  + e.getMessage());
			// Rethrown so that Server ends the session.
			throw e;
		}

		uuid = new UUID(_uuidStr,false);
		String connectionString = "btspp://localhost:"+ uuid + ";name=W1314B" + ";authenticate=false";

		try {
			StreamConnectionNotifier streamConnNotifier = (StreamConnectionNotifier)Connector.open(connectionString);
			logger.info("Connector.open() complete. " + streamConnNotifier);
			
			// Blocks until a client connects.
			connection = streamConnNotifier.acceptAndOpen();
			logger.info("acceptAndOpen() complete. " + connection);
			
			_in = connection.openInputStream();
			_out = connection.openOutputStream();

		} catch (IOException e) {
			logger.severe("Exception: " + e.getMessage());
			throw e;
		} 
		
		try {
			// The adapter is hidden again once a client is connected. A failure here is only
			// logged.
			device.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
		} catch (BluetoothStateException e) {
			logger.severe("setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE): " + e.getMessage());
		}
	}

	@Override
	protected void closeCom() throws IOException {
		// _in is null if openCom failed before the connection was made, and in that case nothing
		// is closed.
		if(_in != null){
			_in.close();
			_out.close();
			connection.close();
		}
	}
}
