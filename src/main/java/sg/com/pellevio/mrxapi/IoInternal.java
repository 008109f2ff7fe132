/*
 * Adapts input and output streams supplied by code in the same process to Io. openCom has nothing
 * to open, and closeCom closes both streams.
 */
package sg.com.pellevio.mrxapi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoInternal extends Io {

	private InputStream _in;
	private OutputStream _out;



	
	// Constructor
	IoInternal(InputStream in, OutputStream out)
	{
		// Both streams are stored before start() is called, so they are already set when the base
		// class begins its work.
		_in = in;
		_out = out;
		super.start();
	}

	@Override
	protected int read( byte[] buffer, int length) throws IOException{

		logger.info("IoInternal.read()");
		return _in.read(buffer, 0, length);
	}
	
	@Override
	protected void write(byte[] buffer, int length) throws IOException {

		logger.info("IoInternal.write()");
		_out.write(buffer, 0, length);
		return;
	}



	@Override
	protected void openCom() throws IOException{
 
	
	}

    @Override
    protected void closeCom() throws IOException
    {
    	_in.close();
    	_out.close();
    }
}
