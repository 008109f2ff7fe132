/*
 * Runs the link over TCP. openCom listens on port 9845, takes one client, stops listening and
 * keeps the socket's streams. A failed read returns -1, which ends the session.
 */
package sg.com.pellevio.MrxMain;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Handles socket IO
 * 
 */

public class IoSocket extends Io {
   
    InputStream _in;
    OutputStream _out;
	Socket _socket;
    	
    public IoSocket(){
		super.start();
    }
    
	@Override
	//Reads available data, returns bytes read.
	protected int read(byte[] b, int len){
	       try {
			return _in.read(b, 0, len);
		} catch (IOException e) {
		     logger.severe("Failed to read from socket: " + e.getMessage());
		}
	       // Returning -1 makes ReadData treat a read failure as the peer having gone.
	       return -1;
	}
	@Override
	protected void write(byte[] b, int len) {
		try {
			_out.write(b, 0, len);
			_out.flush();
		} catch (IOException e) {
		     logger.severe("Failed write to socket: " + e.getMessage());
		}
	}
	
	@Override
	protected void openCom() throws IOException {
		ServerSocket listener = null;
		try {
		    listener = new ServerSocket(9845);
		    // Accept a single client, then stop listening
		    _socket = listener.accept();
		    _in = _socket.getInputStream();
		    _out = _socket.getOutputStream();
		    // The listener is closed once the client is accepted, so later clients cannot connect
		    // during this session.
		    listener.close();
		}
		catch (IOException e) {
		     logger.severe("Exception in Socket IO: " + e.getMessage());
		     throw e;
		}		
	}
	@Override
	protected void closeCom() {
		try {
			// Each stream and the socket is closed only if it was set, because openCom may fail
			// before they exist.
			if(_in != null)
				_in.close();
			if(_out != null)
				_out.close();
			if(_socket != null)
				_socket.close();
		} catch (IOException e) {
			logger.severe("Exception closing socket: " + e.getMessage());
		}
	}
    
}
