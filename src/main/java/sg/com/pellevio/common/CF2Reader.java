package sg.com.pellevio.common;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Logger;

/**
 * Reads a file made of a four-byte identifier followed by sections. Each section is a 12-byte
 * header (int id, then long data size, both big-endian as RandomAccessFile reads them) followed by
 * its data.
 */
public class CF2Reader {
	private static Logger logger = Logger.getLogger("sg.venture.com.mrxapi.CF2Reader");

	public RandomAccessFile raf;

	int sectionId = 0;
	long sectionSize = 0;
	long sectionDataStart = 0;
	
	public CF2Reader() {
	}

	/**
	 * Open the specified CF2 file
	 * @param fileName
	 * @return true if the file starts with the CF2 file identifier
	 */
	public boolean open(String fileName) {
		try {
			raf = new RandomAccessFile(fileName,"r");
			int id = raf.readInt();
			// The first four bytes, read as a big-endian int, must equal this constant. A file
			// shorter than four bytes raises EOFException and returns false.
			if (id == -1376249713) {
				return true;
			}
			else {
				return false;
			}
		}
		catch (IOException e) {
			logger.severe("IO Error: "+e.getMessage());
			return false;
		}
	}

	/**
	 * Close the currently open CF2 file
	 */
	public void close() {
		try {
			if (raf == null) return;
			raf.close();
		}	
		catch (IOException e) {
			logger.severe("IO Error on close: "+e.getMessage());
		}
		// Cleared even when close throws, so a second call returns at once.
		raf = null;
	}

	/**
	 * Read the next section of the open CF2 file.

	 * @return true if a section was read.
	 */
	public boolean getSection()
	{
		// sectionDataStart stays 0 until a header has been read, and after one it is at least 16,
		// so non-zero marks a current section. The next call skips past that section's data
		// wherever the read position is.
		try {
			// If we previously read a section, seek to the end of it
			if (sectionDataStart != 0) {
				// Move pointer to position beyond the end of the previously read section
				raf.seek(sectionDataStart + sectionSize);
				// Reset data ready for the new section
				sectionId = 0;
				sectionSize = 0;
				sectionDataStart = 0;
			}

			//  See if there is enough remaining bytes for another section header
			if (raf.length() - raf.getFilePointer() < 12) {
				return false;
			}
			// Read the section id and size
			sectionId = raf.readInt();
			sectionSize = raf.readLong(); 
			// Remember where the section data starts
			sectionDataStart = raf.getFilePointer();
			// make sure the current section is entirely inside the actual file.
			if (raf.length() < (sectionDataStart+sectionSize)) {
				// A size running past end of file is cut to what is left, e.g. data starting at
				// 116 with size 1000 in a 600-byte file becomes 484.
				sectionSize = raf.length() - sectionDataStart;
			}
		}
		catch (IOException e) {
			logger.severe("IOException: "+e.getMessage());
		}
		return true;
	}

	/**
	 * Return the section identifier of the current section
	 */
	public int sectionId() {
		return sectionId;
	}

	/**
	 * Return the size of the current section data
	 */
	public long sectionSize() {
		return sectionSize;
	}
	

	/**
	 * Return the position within file where data in the current section starts
	 */
	public long sectionDataStart() {
		return sectionDataStart;
	}
	
	/**
	 * @return The number of bytes remaining to read from the current section.
	 */
	public long sectionDataRemaining()
	{
		try {
			// Example: size 100 with the pointer at start+30 gives 70. Reading beyond the section
			// makes this negative.
			return sectionSize - (raf.getFilePointer()-sectionDataStart);
		}
		catch (IOException e) {
			logger.severe("IOException: "+e.getMessage());
			return 0;
		}
	}
	
	/**
	 * Get the current position within the current section.
	 * @return The position within the section.
	 */
	public long sectionDataPosition() {
		try {
			return raf.getFilePointer() - sectionDataStart;
		}
		catch (IOException e) {
			logger.severe("IOException: "+e.getMessage());
		}
		return 0;
	}
	
	/**
	 * Set the current position within the current section.
	 * @param position The position within the current section.
	 */
	public void sectionDataPosition(long position) {
		try {
			raf.seek(sectionDataStart + position);
		}
		catch (IOException e) {
			logger.severe("IOException: "+e.getMessage());
		}
	}
	
	/**
	 * Get the current file position.
	 * @return file position
	 */
	public long position() {
		try {
			return raf.getFilePointer();
		}
		catch (IOException e) {
			logger.severe("IOException: "+e.getMessage());
		}
		return 0;
	}
 
	/**
	 * Set the current file position.
	 * @param pos file position
	 */
	public void position(long pos) {
		try {
			raf.seek(pos);
		}
		catch (IOException e) {
			logger.severe("IOException: "+e.getMessage());
		}
	}
	
	/**
	 * Read a string from the current position
	 * @param len The length of the string to read
	 * @return the read string
	 */
	public String readStr(int len) {
		byte[] buffer = new byte[len];
		try {
			raf.read(buffer);
		}
		catch (IOException e) {
			logger.severe("IOException: "+e.getMessage());
		}
		// Decoded with the platform default charset, using all len bytes including any trailing
		// zeros.
		return new String(buffer);
		
	}
}
