/*
 * Filter that rejects log records whose source class name contains "measurements.Gps" and passes
 * all others.
 */
package sg.com.pellevio.BandScan;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

public class LogFilter implements Filter {

	@Override
	public boolean isLoggable(LogRecord record) {
		boolean returnValue = true;
		
		if (record.getSourceClassName().contains("measurements.Gps")) {
			returnValue = false;
		}
		
		return(returnValue);
	}

}
