package sg.com.pellevio.mrxapi;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Logger;

import sg.com.pellevio.common.BoolSem;
import sg.com.pellevio.common.ByteStream;
import sg.com.pellevio.common.ByteStreamReader;
import sg.com.pellevio.mrxapi.frames.FrameBase;

/**
 * Receiver com port listener.
 */
public class ReceiverListener extends Thread {
	private static Logger logger = Logger.getLogger("sg.venture.com.mrx.ReceiverListener");

	private InputStream _in;
	private BoolSem _waitForEnd;
	/**
	 * These lists are static and shared by every ReceiverListener thread. They are created on the
	 * first add.
	 */
	protected static Vector<SetFrameEvent> _listeners = null;
	protected static Vector<SetErrorEvent> _errorListeners = null;

	public ReceiverListener(InputStream in, BoolSem waitForEnd) {
		_in = in;
		_waitForEnd = waitForEnd;
	}

	/*
	 * Read messages until end-of-data, then signal the end.
	 */
	@Override
	public void run() {
		Thread.currentThread().setName("ReceiverListener");
		/*
		 * Create a byte stream reader on the input stream.
		 */
		ByteStreamReader bsr = new ByteStreamReader(_in);
		/*
		 * Ready to process incoming messages.
		 */
		logger.info("ReceiverListener ready.");
		// The loop ends only on a null message or end-of-data. If an exception is thrown inside
		// it, the thread still sets _waitForEnd as it ends.
		try {
			while (true) {
				/*
				 * Pick up incoming messages.
				 */
				ByteStream.Message message = bsr.read();
				/*
				 * Null message or end-of-data stops the listener.
				 */
				if ((message == null) || (message.isEndOfData()))
					break;
				/*
				 * Looks like a data frame...
				 */
				else if (message.Class == ByteStream.Class_FRM) {
					FrameBase frame = FrameBase.createFrame(message.Payload);
					if (frame != null) {
						/*
						 * Send event to registered listeners...
						 */
						fireEvent(frame);
						logger.info("Message Frame: Id= " + frame.frameType());
					} else
						logger.severe("Null frame created!");
				}
				/*
				 * Looks like an error report...
				 */
				else if (message.Class == ByteStream.Class_ERR) {
					// A class 4 payload is read as three ints in order: device, measurement and error
					// code. A shorter payload throws out of run.
					int deviceId = message.Payload.getInt();
					int measId = message.Payload.getInt();
					int errorCode = message.Payload.getInt();
					fireErrorEvent(deviceId, measId, errorCode);
					logger.severe(String.format("Error message, Device: %d, Measurement: %d, Error: %d", deviceId,
							measId, errorCode));
				} 
				/*
				 * We have no idea about this message!?
				 */
				else {
					logger.severe("Message Unknown");
				}
			}
		} finally {
			_waitForEnd.set();
		}
	}
	
	/*
	 * Add, delete frame listeners
	 */
	public static void addListener(SetFrameEvent listener) {
		if (_listeners == null)
			_listeners = new Vector<SetFrameEvent>();
		// Duplicates are allowed, so a listener added twice gets each frame twice. A delete
		// removes only one occurrence.
		_listeners.addElement(listener);
	}
	
	public static void deleteListener(SetFrameEvent listener) {
		if ((_listeners != null) && (_listeners.contains(listener)))
			_listeners.remove(listener);
	}
	
	/**
	 * Event to be passed to subscribers.
	 * @param frame
	 */
	protected static void fireEvent(FrameBase frame) {
		if ((_listeners == null) || (_listeners.isEmpty()))
			return;
		Enumeration<SetFrameEvent> listeners = _listeners.elements();
		while(listeners.hasMoreElements()) {
			SetFrameEvent e = listeners.nextElement();
			e.setFrame(frame);
		}
	}

	/*
	 * Add, delete error listeners
	 */
	public static void addErrorListener(SetErrorEvent listener) {
		if (_errorListeners == null)
			_errorListeners = new Vector<SetErrorEvent>();
		_errorListeners.addElement(listener);
	}

	public static void deleteErrorListener(SetErrorEvent listener) {
		if ((_errorListeners != null) && (_errorListeners.contains(listener)))
			_errorListeners.remove(listener);
	}
	/**
	 * Event to be passed to subscribers.
	 * @param deviceId, measurementId, errorCode
	 */
	protected static void fireErrorEvent(int deviceId, int measurementId, int errorCode) {
		if ((_errorListeners == null) || (_errorListeners.isEmpty()))
			return;
		Enumeration<SetErrorEvent> listeners = _errorListeners.elements();
		while(listeners.hasMoreElements()) {
			SetErrorEvent e = listeners.nextElement();
			e.setError(deviceId, measurementId, errorCode);
		}
	}

}
