/*
 * Runs a byte link to a peer on four threads that share two 16 KiB queues. Server opens the link
 * through the subclass's openCom, then starts ReadData, which copies incoming bytes into _dataIn,
 * and WriteData, which drains _dataOut onto the link. HandleData passes each batch from _dataIn to
 * the StreamHandler, whose result decides whether the session goes on, while sendData queues
 * replies on _dataOut. When input ends, HandleData ends _dataOut and sets _complete. Server then
 * waits for the writer to finish, closes the link and clears _continue.
 */
package sg.com.pellevio.MrxMain;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

import sg.com.pellevio.common.BoolSem;
import sg.com.pellevio.common.ByteQueue;
import sg.com.pellevio.common.ByteStream;

/**
 * Handles interface to hardware via streams.
 * 
 * These streams (internal, pipe, com) must be implemented.
 * 
 * This class is ancestored by IoBlue, IoCom, IoInternal, IoPipe, IoSocket
 * 
 */

public abstract class Io {
	
	private Thread _server;
	private Thread _handleData;
	/**
	 * Set by HandleData when it finishes. Server and waitIo block on it.
	 */
	protected BoolSem _complete = new BoolSem();
	
	//The buffers are 16kb.
	protected ByteQueue _dataIn = new ByteQueue(16384);
	protected ByteQueue _dataOut = new ByteQueue(16384);
	/**
	 * Shared run flag: ReadData clears it on a failed read, HandleData stores the handler's result
	 * in it, and Server clears it after closing the link. ReadData and HandleData loop only while
	 * it holds.
	 */
	private boolean _continue = true;

	protected static Logger logger = Logger.getLogger("sg.com.pellevio.mrxapi.io");
	private StreamHandler streamHandler = new StreamHandler(this);

	public boolean ending = false;
	
	

    // Constructor
    Io(){
    	logger.info("Io Constructor.");
    }

    /**
     * Start both communication and processing threads.
     */
    protected void start(){
    	logger.info("Io.start()");
    	// Cleared first so that a wait covers only the session being started.
    	_complete.clear();
        // Subclasses call start at the end of their constructors, after their own fields are set,
        // because the Server thread uses those fields through openCom and read.
        _server = new Thread(this.new Server());
        _server.start();
        _handleData = new Thread(this.new HandleData());
        _handleData.start();
    }
    
    /** 
     * Server Thread.
     * Open the communications link and handle reads and writes.
     * All communication is done asynchronously.
     *
     */
    private class Server implements Runnable {
		@Override
		public void run() {
			Thread.currentThread().setName("ServerThread");
			logger.info("Io.Server() ready.");
			try {
				openCom();
			} catch(IOException e){
				logger.severe(e.getMessage());
				_dataIn.end();		// no link: the session ends as if the client had gone
				return;
			}

			// Reader and writer start only after openCom succeeds, so read and write never run on
			// an unopened link.
			Thread readThread = new Thread(this.new ReadData());
			readThread.start();
			
			Thread writeThread = new Thread(this.new WriteData());
			writeThread.start();
			
			// Blocks until HandleData is done, so the link is not closed while replies are still
			// being produced.
			_complete.boolWait();
			try {
				writeThread.join();		// the last answers go out before the link closes
			} catch (InterruptedException e) {
			}
			
			try {
				closeCom();
			} catch (IOException e) {
				logger.severe(e.getMessage());
			}
			// Clearing the flag after the close stops ReadData's loop on its next pass.
			_continue = false;
		}
		
		private class ReadData implements Runnable{
			@Override
			public void run() {
				Thread.currentThread().setName("ReadData");
				logger.info("Io.ReadData() ready.");

		        // Use maximum 2k block size, but typically blocks will be short
		        byte[] buffer = new byte[2048]; 

		        int bytesRead = 0;

		        while (_continue) {	
		            try {
				        bytesRead = read(buffer, buffer.length);
	            	} catch (Exception ee) {
	            	    // A thrown exception counts the same as end of stream: the loop stops and
	            	    // _dataIn is ended.
	            	    bytesRead = -1;
	            	    logger.severe("IO exception: " + ee.getMessage());
	            	}
		            
		            // If any data has been read, write it to the input queue.
		            if( bytesRead > 0 ) {
		            	_dataIn.write(buffer, bytesRead);
		            }	            
		            // If there was an error in the read, end the communication
		            else if( bytesRead < 0) {
		            	_continue = false;
		            }
		        }
		        // Ending _dataIn lets HandleData's waitForData return false, which starts the
		        // shutdown.
		        _dataIn.end();
			}    
			}
		
		/**
		 * If anything to write, write it.
		 */
		private class WriteData implements Runnable{
			@Override
			public void run() {
				Thread.currentThread().setName("WriteData");
				logger.info("Io.WriteData() ready.");
				// Runs until waitForData returns false, which follows HandleData or sendEnd ending
				// _dataOut.
				while (_dataOut.waitForData()) {
					byte[] sendData;
					// Copies out under the queue's lock, then writes outside it, so callers of
					// sendData are not held up by a slow link.
					synchronized(_dataOut) {
						ByteBuffer buf = _dataOut.reader();
						int bytesAvailable = buf.remaining();
						sendData = new byte[bytesAvailable];
						buf.get(sendData,0,bytesAvailable);
					}
	            	try {
						write(sendData,sendData.length);
	            	} catch (Exception ee) {
	            	    // A failed write is only logged, and the loop goes on with the next batch.
	            	    logger.severe("sendThread exception: " + ee.getMessage());
	            	}
				}
			}
		}
    }
    
  	/**
  	 * Wait for data to be available and pass it for handling.
  	 */
  	private class HandleData implements Runnable{
		@Override
		public void run() {
			Thread.currentThread().setName("HandleData");
			logger.info("Io.HandleData() ready.");
			ByteBuffer dataBuf;
			while(_continue){
				// End of input: the handler is told, and _dataOut is ended so WriteData can drain
				// and stop; _complete is set after the loop.
				if(!_dataIn.waitForData()){
					streamHandler.handleEndOfData();
					_dataOut.end();
					break;
				}
				synchronized(_dataIn) {
					ByteBuffer buf = _dataIn.reader();
					// Copies everything queued into a buffer of exact size. With 5 bytes queued,
					// put leaves position 5, and the flip below sets position 0 and limit 5.
					dataBuf = ByteBuffer.allocate(buf.remaining()).put(buf);		
				}
				dataBuf.flip();	
				// Handling runs outside the lock so ReadData can keep queueing. A false result
				// leaves the loop.
				_continue = streamHandler.handleData(dataBuf);
			}
			_complete.set();    
		}
  	}
    
  	/**
  	 * Send data to the communications link.
  	 * 
  	 * This data is sent via the Server send thread.
  	 * 
  	 */
    protected void sendData(ByteStream.Message message){
    	logger.info("Io.sendData()");
    	// The message is serialized on the caller's thread, and WriteData sends it later.
    	ByteBuffer data = message.toBytes();
    	_dataOut.write(data);
    }
    
    public void sendEnd(){
    	// Ends the outgoing queue so WriteData sends whatever is left and then stops.
    	_dataOut.end();
    	ending = true;
    }
    
    public void waitIo() {
    	logger.info("Io.waitIo()");
    	// Returns once HandleData sets _complete at the end of the session.
    	_complete.boolWait();
    }
    
    
	//Abstract methods, implemented separately by each subclass
	protected abstract int read(byte[] b, int len) throws IOException;
	/**
	 * ReadData treats a positive read result as data, zero as nothing yet and a negative one as
	 * end of input. write receives each drained batch whole.
	 */
	protected abstract void write(byte[] b, int len) throws IOException;

	/**
	 * openCom runs on the Server thread before any read or write and may block until a peer
	 * connects. An IOException from it ends the session. closeCom runs once, after the writer has
	 * finished.
	 */
	protected abstract void openCom() throws IOException;
	protected abstract void closeCom() throws IOException;

    
}
