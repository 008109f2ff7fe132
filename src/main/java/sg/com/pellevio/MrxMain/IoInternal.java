/*
 * Runs the link over streams supplied by the caller. Opening does nothing, and closing closes both
 * streams.
 */
package sg.com.pellevio.MrxMain;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoInternal extends Io {
	private InputStream _in;
	private OutputStream _out;
	
	public IoInternal(InputStream in, OutputStream out){
		_in = in;
		_out = out;
		// The streams are stored before start, because the Server thread begins reading from them
		// at once.
		super.start();
	}
	
	@Override
	//Reads available data, returns bytes read
	protected int read(byte[] b, int len) throws IOException  {
		logger.info("IoInternal.read()");
		return _in.read(b, 0, len);
	}

	@Override
	protected void write(byte[] b, int len) throws IOException {
		logger.info("IoInternal.write()");
		_out.write(b, 0, len);	
	}
	
	//Open communications
	protected void openCom() throws IOException   {
	}
	
	//Close communications
	protected void closeCom() throws IOException  {
		_in.close();
		_out.close();
	}
}
