/*
 * Entry point that picks a transport from the first argument: SOCKET, BLUE or PIPE in any letter
 * case, with PIPE when the argument is missing or empty. It builds the matching Io and waits on it
 * until its I/O ends. StreamApi and SocketApi let embedding code start the stream or socket
 * transport without going through main and without waiting.
 */
package sg.com.pellevio.mrxapi;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

import sg.com.pellevio.MrxMain.Io;
import sg.com.pellevio.MrxMain.IoBlue;
import sg.com.pellevio.MrxMain.IoInternal;
import sg.com.pellevio.MrxMain.IoPipe;
import sg.com.pellevio.MrxMain.IoSocket;

public class Main 
{
	private static Logger logger = Logger.getLogger("sg.venture.com.mrxapi.Main");

    public static void main(String[] args)
    {
    	try {
    		
    		// Logging argument
	    	String logStartMessage = "MRXApi started with arguments: ";
	    	for (int i=0; i<args.length; i++)
	    	{
	    		logStartMessage = logStartMessage + args[i] + " ";
	    	}
	    	logger.info(logStartMessage);
    		
	    	Io io = null;
	    	String ioType = "PIPE";
	    	if (args.length > 0 )
	    	{
	    		if (!args[0].isEmpty())  ioType = args[0];
	    	}
	    	logger.info("Using ioType: " + ioType);
	    	
	    	// The comparisons use toUpperCase, so "socket" also matches. Any other value leaves io
	    	// null and ends main with an error log.
	    	if (ioType.toUpperCase().equals("SOCKET"))
	    	{
	    		io = new IoSocket();
	    	}
	    	else if (ioType.toUpperCase().equals("BLUE"))
	    	{
	    		io = new IoBlue();
	    	}
	    	else if (ioType.toUpperCase().equals("PIPE"))
	    	{
	    		io = new IoPipe();
	    	}
	    	
	    	if (io != null)
	    	{
	    		io.waitIo();
	    	}
	    	else
	    	{
		    	logger.severe("Invalid arguments!");
		    	return;

	    	}
	    	
    	}
    	catch (Throwable ex) 
    	{
    		// Catching Throwable logs and prints any failure, errors included, instead of letting
    		// it escape main.
    		logger.severe("Uncaught Exception: " + ex.getMessage());
    		ex.printStackTrace();
    	}
  
    }
    

    public static void StreamApi( InputStream in, OutputStream out)
    {
    	// The new IoInternal is not kept anywhere; constructing it is enough, because its
    	// constructor calls start().
    	new IoInternal( in, out );
    }
    
    public static void SocketApi()
    {
    	new IoSocket();
    }
    
}
