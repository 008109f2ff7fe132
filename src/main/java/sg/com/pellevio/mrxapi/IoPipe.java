/*
 * Connects Io to a pair of named pipes: requests are read from MRXCom_req and responses are
 * written to MRXCom_res. On Windows, openCom opens named pipes that must already exist. Elsewhere
 * it creates FIFOs in /tmp with mkfifo, opens them and marks the files for deletion at JVM exit.
 * read and write log any IOException instead of throwing it.
 */
package sg.com.pellevio.mrxapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
	
public class IoPipe extends Io 
{
	// Pipe streams
    InputStream _in;
    OutputStream _out;
	

	// Constructor
	protected IoPipe()
	{
		super.start();
	}

	@Override
	protected int read( byte[] buffer, int length)
	{
		try {
			return _in.read(buffer, 0, length);
		} catch (IOException e) {
			logger.severe("Failed to read from pipe: " + e.getMessage());
			// A read error returns 0 rather than -1, so the caller sees an empty read instead of
			// end of stream.
			return 0;
		}
	
	}
	
	@Override
	protected void write(byte[] buffer, int length) {
		try {
			_out.write(buffer, 0, length);
			// Flushing after every write hands each response to the reader at once.
			_out.flush();
		} catch (IOException e) {
			logger.severe("Failed write to pipe: " + e.getMessage());
		}
	}



	@Override
	protected void openCom() 
	{
		logger.info("openCom entered.");
		
		// Get the OS, create pipe for linux or named pipe for win
		String os = System.getProperty("os.name");
		if (os.contains("Win"))
		{
			try 
			{
				// Windows named pipes are opened as plain files, so the other end must have
				// created them first.
				_in = new FileInputStream("\\\\.\\pipe\\MRXCom_req");
				_out = new FileOutputStream("\\\\.\\pipe\\MRXCom_res");
			} 
			catch (FileNotFoundException e) 
			{
				logger.severe("New of File Input/Output Stream failed: " + e.getMessage());
			}

			return;
		}

		// Linux mkfifo
		File file_req = new File("/tmp/MRXCom_req");
		File file_res = new File("/tmp/MRXCom_res");
		
		Runtime r = Runtime.getRuntime();
		
		// Create fifo for Linux Terminal
		try 
		{
			// The mkfifo exit status is not checked, so a FIFO left from an earlier run is simply
			// opened below.
			Process p = r.exec("mkfifo " + file_req.toString() );
			p.waitFor();
			p = r.exec("mkfifo " + file_res.toString() );
			p.waitFor();
		}
		catch (IOException | InterruptedException e)
		{
			logger.severe("Failed creating fifo: " + e.getMessage());
		}
		
		// open the input and output streams
		try 
		{
			// Opening a FIFO for reading blocks until a writer opens the other end, so openCom
			// waits here for the client.
			_in = new FileInputStream(file_req);
			_out = new FileOutputStream(file_res);
		} 
		catch (FileNotFoundException e) 
		{
			logger.severe("New of File Input/Output Stream failed: " + e.getMessage());
		}
		
		
		// Delete the fifos when terminal end
		file_req.deleteOnExit();
		file_res.deleteOnExit();
	}

    @Override
    protected void closeCom()
    {
		try {
			_in.close();
			_out.close();
		} catch (IOException e) {
			logger.info("Exception closing pipe: " + e.getMessage());
		}
    }
}
