/*
 * Runs the link over a pair of named pipes, one for requests read in and one for responses written
 * out. On Windows these are named pipes; elsewhere they are FIFOs in /tmp made with mkfifo. Read
 * failures are logged and reported as zero bytes, so the session keeps reading.
 */
package sg.com.pellevio.MrxMain;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoPipe extends Io {
   
    InputStream _in;
    OutputStream _out;
	
    public IoPipe(){
		super.start();
    }
    
	@Override
	//Reads available data, returns bytes read.
	protected int read(byte[] b, int len){
	       try {
			return _in.read(b, 0, len);
		} catch (IOException e) {
		     logger.severe("Failed to read from pipe: " + e.getMessage());
		}
	       // Zero is taken as no data rather than end of input, so ReadData stays in its loop.
	       return 0;
	}
	
	@Override
	protected void write(byte[] b, int len) {
		try {
			_out.write(b, 0, len);
			// Flushed after each block so the peer sees each reply without waiting for a buffer to
			// fill.
			_out.flush();
		} catch (IOException e) {
		     logger.severe("Failed write to pipe: " + e.getMessage());
		}
	}
	
	@Override
	protected void openCom() throws IOException {
		logger.info("openCom entered.");
		String os = System.getProperty("os.name");

		//Windows pipes.
		if(os.contains("Win")){
			try {
				//Create io stream for mrx and utils for windows system
				_in = new FileInputStream("\\\\.\\pipe\\MRXCom_req");   
				_out = new FileOutputStream("\\\\.\\pipe\\MRXCom_res");  
			}
			catch(FileNotFoundException e){
				logger.severe("New of File Input/Output Stream failed: " + e.getMessage());
				throw e;
			}
		}
		
		//Linux pipes
		else {
			File file_req = new File("/tmp/MRXCom_req");
			File file_res = new File("/tmp/MRXCom_res");
			Process p;
			Runtime r = Runtime.getRuntime();
			try {
				// Failures to create the FIFOs are only logged, so an existing FIFO is still
				// opened below.
				p = r.exec("mkfifo "+file_req.toString());
				p.waitFor();

				p = r.exec("mkfifo "+file_res.toString());
				p.waitFor();
			} catch (IOException | InterruptedException e) {
				logger.severe("Failed creating fifo: " + e.getMessage());
			}

			//Create io stream for mrx and utils for linux OS
			try {
				// Opening a FIFO blocks until the peer opens the other end, so the peer must open
				// the two pipes in the same order: request first, then response.
				_in = new FileInputStream(file_req);   
				_out = new FileOutputStream(file_res);  
			}
			catch(FileNotFoundException e){
				logger.severe("New of File Input/Output Stream failed: " + e.getMessage());
				throw e;
			}
			// Both FIFO files are removed when the JVM exits.
			file_req.deleteOnExit();
			file_res.deleteOnExit();
		}
	}
	
	@Override
	protected void closeCom() {
		try {
			_in.close();
			_out.close();
		} catch (IOException e) {
			logger.info("Exception closing pipe: " + e.getMessage());
		}
	}
}
