/*
 * Carries Io over a single TCP connection. openCom listens on a fixed port, accepts the first
 * client, keeps its streams and then closes the listening socket, so no further clients are
 * accepted. read returns -1 on an IOException, the same value InputStream uses for end of stream.
 */
package sg.com.pellevio.mrxapi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class IoSocket extends Io
{

    InputStream _in;
    OutputStream _out;
	Socket _socket;
	
	// Constructor
	protected IoSocket()
	{
		super.start();
	}

	@Override
	protected int read(byte[] buffer, int length)
	{
		try {
			return _in.read(buffer, 0, length);
		} catch (IOException e) {
			logger.severe("Failed to read from socket: " + e.getMessage());
			return -1;
		}
	}
	
	@Override
	protected void write(byte[] buffer, int length) {
		try {
			_out.write(buffer, 0, length);
			_out.flush();
		} catch (IOException e) {
			logger.severe("Failed write to socket: " + e.getMessage());
		}
	}



	@Override
	protected void openCom() 
	{
		ServerSocket listener=null;
		
		try {
			listener = new ServerSocket(9845);
			// accept blocks until a client connects.
			_socket = listener.accept();
			_in = _socket.getInputStream();
			_out = _socket.getOutputStream();
			listener.close();
		} catch (IOException e) {
			logger.severe("Exception in Socket IO: " + e.getMessage());
		}

	}

    @Override
    protected void closeCom()
    {
		try {
			_in.close();
			_out.close();
			_socket.close();
		} catch (IOException e) {
			logger.severe("Exception closing socket: " + e.getMessage());
		}
    }
}
