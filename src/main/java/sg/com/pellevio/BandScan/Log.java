/*
 * Writes key-tagged INFO messages to a rotating log file named after the key, placed under
 * BandScan.LogDir when that is set. Every instance adds its handler to the same named Logger, and
 * each handler's filter passes only messages that begin with its own key, so each file receives
 * only its own instance's messages.
 */
package sg.com.pellevio.BandScan;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class Log {
	Logger logger;
	String _key;


	public Log(String key) {
		
		final int FILE_SIZEs = 30000000;

		_key = key;
		
		final boolean _append = false;
		FileHandler _handler = null;
		
		try {
			
			if (!BandScan.LogDir.equals("")) {
				_key = BandScan.LogDir + File.separator + _key;
				
			}
			
			// Up to 5 files of 30,000,000 bytes each, overwritten rather than appended to when
			// opened.
			_handler = new FileHandler(_key + ".log", FILE_SIZEs, 5, _append);
			
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
				
		if (_handler != null) {
			_handler.setFilter(new Filter() {
			

				@Override
				public boolean isLoggable(LogRecord record) {
					return record.getMessage().startsWith(_key);
				}
			
			});
		}
		
		logger = Logger.getLogger("sg.com.pellevio.BandScan.LogFilter");
		if (_handler != null)
			logger.addHandler(_handler);
		logger.setLevel(Level.INFO);
		
	}

	public void TechLog(String message) {
		logger.info(_key + " " + message);

	}

	public void MrxLog(String message) {
		logger.info(_key + " " + message);

	}

}
