/*
 * Runs a thread that reads messages from an input stream through ByteStreamReader and routes them
 * by class. Frame messages become FrameBase objects passed to every registered SetFrameEvent.
 * Error messages are unpacked into three ints and passed to every SetErrorEvent. Both listener
 * lists are static, so all instances share them and listeners can be registered before any thread
 * starts. When the loop ends for any reason, including an exception, the BoolSem given at
 * construction is set so that a waiting caller can go on.
 */
package sg.com.pellevio.common;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Logger;

import sg.com.pellevio.mrxapi.frames.FrameBase;

public class ReceiverListener extends Thread
{

	private static Logger logger = Logger.getLogger("sg.venture.com.mrx.ReceiverListener");

	private InputStream _in;
	/**
	 * Set exactly once, in run's finally block, so that the creator can wait on it to learn that
	 * reading has stopped.
	 */
	private BoolSem _waitForEnd;

	public ReceiverListener(InputStream in, BoolSem waitForEnd)
	{
		_in = in;				
		_waitForEnd = waitForEnd;
	}
	
	@Override
	public void run() {
		
		Thread.currentThread().setName("ReceiverListener");
		ByteStreamReader bsr = new ByteStreamReader(_in);
		
		logger.info("ReceiverListener ready.");
		
		try {
			while (true)
			{
				ByteStream.Message message;
			
				message = bsr.read();
				// A null message or an end-of-data marker ends the loop, and the finally block
				// still signals _waitForEnd.
				if (message==null || message.isEndOfData()) 
				{
					break;
				}
			
				// Class 3: frame message
				if (message.Class == ByteStream.Class_FRM)
				{
					// convert messageBuffer to the correct frame
					FrameBase frame = FrameBase.createFrame(message.Payload);
					// createFrame can return null. Such a message is logged and is not passed to
					// listeners.
					if (frame != null) 
					{
						// Fire the frame received 
						fireEvent(frame);
						logger.info("Message Frame: Id= " + frame.frameType());
					}
					else
					{
						logger.severe("Null frame created!");
					}
				}
				// Class 4: error message
				else if (message.Class == ByteStream.Class_ERR)
				{
					// The three getInt calls read the device, the measurement and the error code
					// in that order from the payload, so reordering them would swap which value
					// listeners receive as which.
					int deviceId = message.Payload.getInt();
					int measId = message.Payload.getInt();
					int errorCode = message.Payload.getInt();

					// Fire the error event
					fireErrorEvent(deviceId, measId, errorCode);
					logger.severe(String.format("Error message, Device: %d, Measurement: %d, Error: %d", deviceId, measId, errorCode));
				}
				else
				{
					// Invalid message type
					logger.severe("Message Unknown");
				}
			}
		} finally {
			_waitForEnd.set();
		}
	}

	/**
	 * Created lazily by addListener and null until the first add. fireEvent treats null the same
	 * as an empty list.
	 */
	protected static Vector<SetFrameEvent> _listeners;
	
	public static void addListener( SetFrameEvent evt ) 
	{
		if (_listeners==null) 
			_listeners = new Vector<SetFrameEvent>();
		_listeners.addElement(evt);
	}
	 
	public static void deleteListener( SetFrameEvent evt ) 
	{
	  if (_listeners!=null && _listeners.contains(evt)) 
      	_listeners.remove(evt);
	}
	
	protected static void fireEvent(FrameBase frame)
	{
		if (_listeners == null || _listeners.isEmpty())
		{
			return;
		}
		 
		// Listeners are called in the order they were added, on the receiver thread, so a slow
		// setFrame delays reading the next message.
		Enumeration<SetFrameEvent> listeners = _listeners.elements();
		while (listeners.hasMoreElements()) 
		{	
          	SetFrameEvent e = listeners.nextElement();
          	e.setFrame(frame);
        }
	}

	
	//
	// Error Listeners
	//
	
	protected static Vector<SetErrorEvent> _errorListeners;
	
	public static void addErrorListener( SetErrorEvent evt ) 
	{
		if (_errorListeners==null) 
			_errorListeners = new Vector<SetErrorEvent>();
		_errorListeners.addElement(evt);
	}
	 
	public static void deleteErrorListener( SetErrorEvent evt ) 
	{
	  if (_errorListeners!=null && _errorListeners.contains(evt)) 
      	_errorListeners.remove(evt);
	}
	
	
	protected static void fireErrorEvent(int deviceId, int measId, int error)
	{
		if (_errorListeners == null || _errorListeners.isEmpty())
		{
			return;
		}
		 
		Enumeration<SetErrorEvent> listeners = _errorListeners.elements();
		while (listeners.hasMoreElements()) 
		{	
          	SetErrorEvent e = listeners.nextElement();
          	e.setError(deviceId, measId, error);
        }
	}
	
}
