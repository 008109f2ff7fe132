/*
 * Carries the Io read and write calls over a Bluetooth serial-port (SPP) link in which this side
 * is the server. openCom makes the local adapter discoverable and, on non-Windows systems, renames
 * it with hciconfig. It then registers an SPP service under a fixed UUID, blocks until a client
 * connects, and keeps that connection's streams for read and write. closeCom closes the streams
 * and the connection if openCom got as far as opening them.
 */
package sg.com.pellevio.mrxapi;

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

    private StreamConnection connection;
    private UUID uuid;
    /**
     * Service UUID as 32 hex digits without dashes. The false flag passed with it in openCom marks
     * it as a long UUID, and a client must look up this same value to find the service.
     */
    private final static String _uuidStr = "279fea508aa711e3baa80800200c9a66";

    private InputStream _in;
    private OutputStream _out;

	
	protected IoBlue()
	{
		logger.info("Create IoBlue.");
		super.start();
	}

	@Override
	protected int read( byte[] buffer, int length) throws IOException{

		// Returns whatever the Bluetooth input stream returns, so -1 means the client closed the
		// link.
		return _in.read(buffer, 0, length);
	
	}
	
	@Override
	protected void write(byte[] buffer, int length) throws IOException {
		_out.write(buffer, 0, length);
	}

	@Override
	protected void openCom() {
		
		logger.info("openCom entered.");

		LocalDevice device;
		StreamConnectionNotifier streamConnNotifier;
		
		
		// Make device discoverable
		
        try {
			device = LocalDevice.getLocalDevice();
			logger.info("Device name: " + device.getFriendlyName());
			logger.info("Bluetooth Address: " + device.getBluetoothAddress());
			
			// Set name
        	String os = System.getProperty("os.name");
        	if (!os.contains("Win"))
        	{
        		try 
        		{ 
        			logger.info( "openCom() - Change bluetooth device name."); 
        			Process p = Runtime.getRuntime().exec( "/usr/sbin/hciconfig hci0 name W1314B");
        			p.waitFor();
        		} 
        		catch (Exception e) 
        		{
        			logger.severe( "Set name: " + e.getMessage());
        		}
        	}
		
        	
			device.setDiscoverable(DiscoveryAgent.GIAC);
		} catch (BluetoothStateException e) {
			logger.severe("getLocalDevice(): " + e.getMessage());
			// If the local adapter can't be reached, openCom returns before any stream is opened,
			// and _in stays null.
			return;
		}
        
		// Create a UUID for SPP
        uuid = new UUID(_uuidStr, false);
        // Create the service url
        String connectionString = "btspp://localhost:" + uuid + ";name=W1314B" +";authenticate=false";
        
        // open server url
        try {
        	streamConnNotifier = (StreamConnectionNotifier)Connector.open(connectionString);
        	logger.info("Connector.open() complete. " + streamConnNotifier);
            // Blocks this thread until a client connects. Only the first client is accepted.
            connection=streamConnNotifier.acceptAndOpen();	// Wait for client connection
        	logger.info("acceptAndOpen() complete. " + connection);

            _in = connection.openInputStream();
        	_out = connection.openOutputStream();
            
		} catch (IOException e) {
			logger.severe("Exception: " + e.getMessage() );
			return;
		}
        
        
        // Set Bluetooth state back to non-discoverable
    	try {
			// Reached only after a client has connected; both earlier returns skip this step.
			device.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
		} catch (BluetoothStateException e) {
			logger.severe("setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE): " + e.getMessage());
		}
		
		return;
	}

    @Override
    protected void closeCom() throws IOException
    {
    	// A null _in means openCom never connected, so there is nothing to close.
    	if (_in == null)
    	{
    		return;
    	}
    	_in.close();
    	_out.close();
    	connection.close();
    }

	
}
