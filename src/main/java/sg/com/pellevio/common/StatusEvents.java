/*
 * Broadcasts a status code and text value to every listener held in one shared static list.
 * Callers register with addScanListener, and fireScanEvent calls each listener's setEvent in
 * registration order; with no listeners it does nothing.
 */
package sg.com.pellevio.common;

import java.util.Enumeration;
import java.util.Vector;

public class StatusEvents {
	public static final byte NO_LED = 0;
	public static final byte NO_RECEIVER_FOUND = 3;
	public static final byte STARTING = 2;
	public static final byte STOPPING = 6;
	public static final byte NO_CONFIG_FILE_FOUND = 9;
	public static final byte ERROR = 8;
	public static final byte RUNNING = 4;
	public static final byte RUNNING_BANDSCAN = 5;
	public static final byte BANDSCAN_STOP = 7;
		
    //
    // ScanEvent event listening
    //
    public interface ScanEvent {
		void setEvent(byte event, String value);
	}

    /**
     * Created on the first add and null until then, which is why delete and fire check for null.
     */
    private static Vector<ScanEvent> _scan_listeners;
    public static void addScanListener(ScanEvent listener) {
		if (_scan_listeners == null) _scan_listeners = new Vector<ScanEvent>();
		_scan_listeners.addElement(listener);
    }

    public static void deleteScanListener(ScanEvent listener) {
		// remove drops only the first match, so a listener added twice stays registered after one
		// delete.
		if ((_scan_listeners != null) && (_scan_listeners.contains(listener)))
			_scan_listeners.remove(listener);
	}

public static void fireScanEvent(byte event, String value) {
	if ((_scan_listeners == null) || (_scan_listeners.isEmpty())) return;
	Enumeration<ScanEvent> enumer = _scan_listeners.elements();
	while (enumer.hasMoreElements()) {
		ScanEvent e = enumer.nextElement();
		e.setEvent(event, value);
	}
}
}
