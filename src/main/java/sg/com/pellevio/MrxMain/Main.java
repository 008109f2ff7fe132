/*
 * Starts the program by logging the command-line arguments and passing the first argument, if it
 * is non-empty, as the ini file path to a new Monitor. The static factories give callers an Io
 * whose threads are already running, or an MRXScan built from an ini path.
 */
package sg.com.pellevio.MrxMain;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

import sg.com.pellevio.MRXScan.MRXScan;

public class Main
{
	private static Logger logger = Logger.getLogger("sg.venture.com.mrxapi.Main");
			
	public static void main (String [] args) {		
		try {
			
			String logStartMessage = "MRXApi started with arguments: ";
			for(int i=0; i<args.length; i++) {
				logStartMessage += args[i] + " ";
			}
			logger.info(logStartMessage);
			
			String iniFile = "";
			if(args.length > 0 && !args[0].isEmpty())
				iniFile = args[0];

			new Monitor(iniFile).start();
		}
		catch (Throwable ex) {
			// Any throwable is logged and its stack trace printed, after which main returns.
			logger.severe("Uncaught Exception: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
	 
	public static Io StreamApi(InputStream in,  OutputStream out){
		return new IoInternal(in,out);
	}

	public static Io SocketApi(){
		return new IoSocket();
	}

	public static MRXScan getMRXScan(String iniFile){			
		return new MRXScan(iniFile);
	}

}
