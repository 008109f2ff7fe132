/*
 * Runs, on its own thread, the update sequence for one MrxReceiver. It waits, sends the license
 * file and reads the model. If an MRX.ldr file sits beside the code source, that image is loaded
 * into RAM and booted, and the thread stops there. Otherwise it checks, or forces, the flash
 * loader, MRX loader and MRX images, then the FPGA image. Each flash write goes through
 * programFlash, which streams the image into a device buffer, reports progress through
 * upgradeFrame events, then blocks on _waitForAnswer and uses _abort to choose between failing and
 * writing flash. NeedReboot gathers the results so the device is booted once at the end.
 */
package sg.com.pellevio.mrxapi;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import sg.com.pellevio.common.BoolSem;
import sg.com.pellevio.common.Crc32;
import sg.com.pellevio.common.Utils;
import sg.com.pellevio.mrxapi.frames.FirmwareUpgradeFrame;

public class UpdateFirmware extends Thread {
	private static Logger logger = Logger.getLogger("sg.venture.com.mrxapi.UpdateFpga");

	public static final int FIRMWARE_ABORT = 0;
	public static final int FIRMWARE_WAIT_FOR_ANSWER = 1;
	public static final int FIRMWARE_WRITE_FLASH = 2;
	
	/**
	 * Sent once at the start of run; its result is OR-ed into NeedReboot.
	 */
	LicenseFile _licenseFile;
	private final MrxReceiver _dev;
	/**
	 * Set by a license send or by any completed flash write; when true at the end of run, the
	 * device is booted and a restart event fires.
	 */
	public boolean NeedReboot = false;
	private final FirmwareUpgradeFrame upgradeFrame;
	/**
	 * Checked by run after the forced-load check, and in programFlash both in the read loop and
	 * after the answer wait. run resets it to false before the FPGA stage.
	 */
	public boolean _abort = false;
	/**
	 * programFlash blocks in boolWait on this after an image is loaded. It is cleared at
	 * construction and again before the FPGA stage.
	 */
	public BoolSem _waitForAnswer = new BoolSem();
	/**
	 * Filled from the device in run; it decides whether the flash stage and the FPGA stage run,
	 * and which FPGA file base name is used.
	 */
	String _model = "";
	
	/**
	 * Every field is assigned before start(), so the new thread sees a fully built object.
	 */
	protected UpdateFirmware(final MrxReceiver dev) {
		_dev = dev;
		_licenseFile = new LicenseFile(_dev);
		_waitForAnswer.clear();
		upgradeFrame = new FirmwareUpgradeFrame(_dev.deviceId, 0);
		start();
	}
	
	@Override
	public void run() {
		Thread.currentThread().setName("UpdateFirmware");
		logger.info("Enter UpdateFirmware thread");
		
		Utils.pause(5.0);

		// Because of short-circuit evaluation, the license file is sent only while NeedReboot is
		// still false.
		NeedReboot = NeedReboot || _licenseFile.send();
		
		_model = _dev.command.getModel();

		// A forced load boots a RAM image, so every flash and FPGA step is skipped.
		if (checkForForcedLoad()) {
			MrxReceiver.fireRestartEvent();
			return;
		}

		if (_abort) return;
		
		// W1314A receivers skip the flash stage unless ForceFlashUpdate is set. The normal path
		// updates only images whose file revision is newer. A receiver loaded by K1, or a forced
		// update, first gets the flash loader and then has both images written without any
		// revision check.
		if (!_model.equals("W1314A") || _dev._receiver.ForceFlashUpdate) {
			if (!_dev._receiver.LoadedByK1 && !_dev._receiver.ForceFlashUpdate) {
				programMRXLoader(false); // Check if loader update is needed. 
				programMRX(false, _model);// Check if MRX update is needed.
			} else {
				programFlashLoader(); // Program the loader first. 
				programMRXLoader(true);// Force loader to update. 
				programMRX(true, _model);// Force MRX to update. 
			}

		}
		
		// Resets the semaphore and the abort flag so that an answer or abort from the flash stage
		// does not carry into the FPGA write.
		_waitForAnswer.clear();
		_abort = false;

		if (!_model.contains("MRX3800") || _dev._receiver.ForceFpgaUpdate) {
			updateFpga();
		}
		
		if (NeedReboot) {
			_dev.command.boot();
			MrxReceiver.fireRestartEvent();
		}
	}
	
	private boolean checkForForcedLoad() {
		// The code source location is the jar file or class directory. On Windows the URL path
		// starts with a slash before the drive letter, for example "/C:/app/x.jar", which
		// Paths.get would reject.
		String path = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
		String os = System.getProperty("os.name");
		if (os.contains("Win")) { // For windows strip off the initial /
			path = path.substring(1);
		}
		
		// The parent of the code source, resolved against MRX.ldr, names a file beside the jar.
		// Decoding turns URL escapes such as %20 back into spaces.
		Path filePath = Paths.get(path);
		filePath = filePath.getParent();
		filePath = filePath.resolve("MRX.ldr");
		String mrxLoadPath = "";
		try {
			mrxLoadPath = java.net.URLDecoder.decode(filePath.toString(), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			logger.severe("Exception decoding Path: " + ex.getMessage());
			return false;
		}
			
		File f = new File(mrxLoadPath);
		
		if (f.exists() == false) return false;

		InputStream fs;
		try {
			fs = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			logger.severe("File not found!");
			return false;
		}

		BufferedInputStream bs = new BufferedInputStream(fs);
		DataInputStream ds = new DataInputStream(bs);

		// Each chunk holds getMaxPacketSize()*4 - 16 bytes; a value of 256 gives 1008 bytes.
		int sizeToWrite = _dev.command.getMaxPacketSize() * 4 - 16;
		ByteBuffer buffer = ByteBuffer.allocate(sizeToWrite);
		buffer.order(ByteOrder.LITTLE_ENDIAN);	// Data is sent little-endian

		int fileSize;
		try {
			// For a file stream, available() is the whole file length, since nothing has been read
			// yet. loadSize counts 4-byte words, so 10,002 bytes gives 2,500.
			fileSize = ds.available();
		} catch (IOException ex) {
			logger.severe("IO Error getting available: " + ex.getMessage());
			try {
				ds.close();
			} catch (IOException ex1) {
			}
			return false;
		}

		int bufferId;
		int loadSize = fileSize / 4;
		logger.info("loadSize: " + loadSize);
		bufferId = _dev.command.openBuffer(loadSize);

		int readBytes;
		while (true) {	// Loop until EOF is reached.
			readBytes = 0;
			buffer.clear();
			try {
				// If the read fails and the close also fails, the loop goes on with readBytes at
				// 0: an empty buffer is written and the read is tried again.
				readBytes = ds.read(buffer.array(), 0, sizeToWrite);
				if (readBytes <= 0) // if nothing was read
					break;			// then we have reached EOF
			} catch (IOException e) {
				logger.severe("IO Error reading load image!");
				try {
					ds.close();
					return false;
				} catch (IOException ex2) {
					logger.info("Error doing DS close.");  // Still try to continue from here. 
				}
			}

			// clear() left the position at 0, so the limit alone marks the bytes read in this
			// pass.
			buffer.limit(readBytes);
			_dev.command.writeBuffer(bufferId, buffer);
		}
		
		_dev.command.closeBuffer(bufferId);
		// The image is run from the buffer without being written to flash, which is why run
		// returns at once after this.
		_dev.command.processImageAndBoot(bufferId);
		
		try {
			ds.close();
		} catch (IOException e) {
		}
		return true;
	}
		
	private void updateFpga() {
		int fpgaRev = _dev.command.getFpgaRevision();
		logger.info(String.format("Receiver FPGA revision code: %05X", fpgaRev));
		int size;
		// The revision word packs the FPGA size in the high 16 bits and the revision in the low 16
		// bits; 0x00010023 gives size 1, revision 0x23.
		size = fpgaRev >>> 16;
		fpgaRev = fpgaRev & 0xFFFF;
		logger.info(String.format("Receiver FPGA size: %04X", size));
		logger.info(String.format("Receiver FPGA Rev: %04X", fpgaRev));
		
		String baseName;
		// Only a W1314A with size 0 uses the LX25 image; every other case uses SX35.
		if ((size == 0) && _model.equals("W1314A")) {
			baseName = "FPGA_LX25";
		}
		else {
			baseName = "FPGA_SX35";
		}
		
		logger.info("FPGA file base name: " + baseName);
		if (baseName.length() == 0) return;
		
		Package pkg = this.getClass().getPackage();
		ArrayList<File> files = Utils.getFilesForPackage(pkg);
		Iterator<File> i = files.iterator();
		File fpgaFile = null;
		String fname;
		while (i.hasNext()) {
			File f = i.next();
			fname = f.getName();
			// The first matching file wins, in whatever order Utils.getFilesForPackage lists them.
			if (fname.startsWith(baseName) && fname.endsWith(".bin")) {
				fpgaFile = f;
				break;
			}
		}
		
		if(fpgaFile == null) {
			logger.warning("FPGA file does not exist, no update!");
			return;
		}
		String fpgaFileName = fpgaFile.getName();
		// The revision is the hex text between the base name plus one separator and the first dot:
		// "FPGA_SX35_0024.bin" gives 0x24.
		String revText = fpgaFileName.substring(0, fpgaFileName.indexOf("."));
		revText = revText.substring(baseName.length()+1);
		int fileRev = Integer.parseInt(revText, 16);
		// An unread revision (0) is never treated as older, so only a forced update writes in that
		// case.
		if ((fpgaRev != -1 && fpgaRev != 0 && fileRev > fpgaRev) || _dev._receiver.ForceFpgaUpdate) {
			programFlash(fpgaFile, 1, false, false, 0, FirmwareUpgradeFrame.UPGRADE_FPGA);
		}
	}

	private void programFlashLoader() {
		logger.info("Enter programFlashLoader.");
		String path = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
		String os = System.getProperty("os.name");
		if (os.contains("Win")) { // For windows strip off the initial /
			path = path.substring(1);
		}
		
		Path filePath = Paths.get(path);
		filePath = filePath.getParent();
		filePath = filePath.resolve("FlashLoader.ldr");
		String mrxLoadPath = "";
		try {
			mrxLoadPath = java.net.URLDecoder.decode(filePath.toString(), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			logger.severe("Exception decoding Path: " + ex.getMessage());
			return;
		}
			
		File f = new File(mrxLoadPath);
		// The flash loader is written with the extended program command and has no header. If the
		// file is absent, programFlash falls back to the jar resource of the same name.
		programFlash(f, 0x84000000, true, false, 0, FirmwareUpgradeFrame.UPGRADE_FLASH_LOADER);
	}
	
	private void programMRXLoader(final boolean force) {
		logger.info("Enter programMRXLoader, force = " + force);
		int dateCode = _dev.command.getLdrDateCode();
		
		Package pkg = this.getClass().getPackage();
		ArrayList<File> files = Utils.getFilesForPackage(pkg);
		Iterator<File> i = files.iterator();
		File ldrFile = null;
		String fname;
		while (i.hasNext()) {
			File f = i.next();
			fname = f.getName();
			if (fname.startsWith("MRXLoader") && fname.endsWith(".ldr")) {
				ldrFile = f;
				break;
			}
		}
		
		if(ldrFile == null) {
			logger.warning("MRXLoader.ldr does not exist, no update!");
			return;
		}
		
		String ldrFileName = ldrFile.getName();
		String revText = ldrFileName.substring(0, ldrFileName.indexOf("."));
		// revText is a prefix of the file name, so the underscore index is valid in both.
		// "MRXLoader_123.ldr" gives the decimal revision 123.
		revText = revText.substring(ldrFileName.indexOf("_")+1);
		int fileRev = Integer.parseInt(revText);
		if ((dateCode > 0 && fileRev > dateCode) || force) 
			programFlash(ldrFile, 0x84008000, false, true, fileRev, FirmwareUpgradeFrame.UPGRADE_MRX_LOADER);
	}
	
	private void programMRX(boolean force, String model) {
		logger.info("Enter programMRX, force = " + force);
		int dateCode = _dev.command.getDateCode();
		int runType = _dev.command.getRunType();
		
		Package pkg = this.getClass().getPackage();
		ArrayList<File> files = Utils.getFilesForPackage(pkg);
		Iterator<File> i = files.iterator();
		File ldrFile = null;
		String fname;
		String filePrefix = "MRX_";
		
		while (i.hasNext()) {
			File f = i.next();
			fname = f.getName();
			if (fname.startsWith(filePrefix) && fname.endsWith(".ldr")) {
				ldrFile = f;
				break;
			}
		}
		
		if(ldrFile == null) {
			logger.warning("MRX.ldr does not exist, no update!");
			return;
		}
		
		String ldrFileName = ldrFile.getName();
		String revText = ldrFileName.substring(0, ldrFileName.indexOf("."));
		revText = revText.substring(ldrFileName.indexOf("_")+1);
		int fileRev = Integer.parseInt(revText);
		// A nonzero run type alone triggers the write, whatever the date codes say.
		if ((runType != 0) || (dateCode > 0 && fileRev > dateCode) || force)
			programFlash(ldrFile, 0x84030000, false, true, fileRev, FirmwareUpgradeFrame.UPGRADE_MRX);
	}
	
	/**
	 * Streams an image into a device buffer, reporting progress through upgradeFrame, then
	 * programs it at address once an answer arrives. type is one of the frame's UPGRADE_ values.
	 */
	private void programFlash(File f, int address, final boolean extend, final boolean includeHeader, final int dateCode, final int type) {
		logger.info("Enter programFlash for file: " + f.getName());
		upgradeFrame.UpgradeType = type;
		upgradeFrame.UpgradeState = FirmwareUpgradeFrame.FIRMWARE_NEEDS_UPGRADE;
		upgradeFrame.Progress = 0f;
		MrxReceiver.fireSetFrameEvent(upgradeFrame);
		
		InputStream fs;
		if (f.exists() == false) {
			logger.info("Load file does not exist in file system: " + f.getAbsolutePath());
			logger.info("Using version in jar file: " + f.getName());
			// The bare name is resolved against this class's package inside the jar.
			fs = this.getClass().getResourceAsStream(f.getName());
		} else {
			try {
				fs = new FileInputStream(f);
			} catch (FileNotFoundException e) {
				logger.severe("File not found!");
				return;
			}
			logger.info("Loading FlashLoader from file: " + f.getAbsolutePath());
		}

		BufferedInputStream bs = new BufferedInputStream(fs);
		DataInputStream ds = new DataInputStream(bs);

		// These are the same chunk size and word count as in checkForForcedLoad.
		int sizeToWrite = _dev.command.getMaxPacketSize() * 4 - 16;
		ByteBuffer buffer = ByteBuffer.allocate(sizeToWrite);
		buffer.order(ByteOrder.LITTLE_ENDIAN);	// Data is sent little-endian

		int fileSize;
		try {
			fileSize = ds.available();
		} catch (IOException ex) {
			logger.severe("IO Error getting available: " + ex.getMessage());
			return;
		}

		int bufferId;
		int loadSize = fileSize / 4;
		int progress = 0;
		logger.info("loadSize: " + loadSize);
		if (includeHeader) {
			// Four extra words leave room for the 16-byte header that goes ahead of the image.
			bufferId = _dev.command.openBuffer(loadSize+4);
			Crc32 crc = new Crc32();
			int readBytes;
			// This loop runs once, unless closing the stream after a read error fails; then
			// continue repeats the CRC pass. Each 4-byte little-endian word of the image is added
			// to the CRC.
			while (true) {	// Compute the CRC, write the header, then reopen the image.
				try {
					while(true) {
						buffer.clear();
						readBytes = ds.read(buffer.array(), 0, sizeToWrite);
						if (readBytes <= 0) // if nothing was read
							break;
						
						buffer.limit(readBytes);
						while(buffer.hasRemaining()) {
							crc.Add(buffer.getInt());
						}
					}
				} catch (EOFException e) {
				} catch (IOException e) {
					logger.severe("IO Error reading load image for CRC: " + f.getName());
					try {
						ds.close();
						return;
					} catch (IOException ex2) {
						logger.info("Error doing DS close.");  // Still try to continue from here. 
						continue;
					}
				}

				int crcValue = crc.Crc();
				buffer.clear();
				// The header holds the word count, a zero word, the CRC and the date code. flip()
				// limits the write to these 16 bytes.
				buffer.putInt(loadSize); // Load size in words
				buffer.putInt(0x00000000);
				buffer.putInt(crcValue);
				buffer.putInt(dateCode);
				buffer.flip();	// data is ready to be written
				_dev.command.writeBuffer(bufferId, buffer);
				try {
					ds.close();
					// The CRC pass used up the stream, so the image is opened again from the same
					// source for the data pass.
					if (f.exists() == false) 
						fs = this.getClass().getResourceAsStream(f.getName());
					else
						fs = new FileInputStream(f);
					bs = new BufferedInputStream(fs);
					ds = new DataInputStream(bs);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
				break;
			}
		} else 
			bufferId = _dev.command.openBuffer(loadSize);

		int readBytes = 0;
		while (_abort == false) {	// Loop until EOF is reached or aborted.
			readBytes = 0;
			buffer.clear();
			try {
				readBytes = ds.read(buffer.array(), 0, sizeToWrite);
				if (readBytes <= 0) // if nothing was read
					break;
			} catch (IOException e) {
				logger.severe("IO Error reading load image!");
				try {
					ds.close();
					return;
				} catch (IOException ex2) {
					logger.info("Error doing DS close.");  // Still try to continue from here. 
				}
			}

			buffer.limit(readBytes);
			_dev.command.writeBuffer(bufferId, buffer);
			
			upgradeFrame.UpgradeState = FirmwareUpgradeFrame.FIRMWARE_LOAD_PROGRESS;
			// Progress is computed before the chunk is counted, so it lags one chunk. For 3000
			// bytes in 1008-byte chunks it reports 0, 0.336 and 0.672, then 1.0 at completion.
			upgradeFrame.Progress = (float) progress / (float) fileSize;
			MrxReceiver.fireSetFrameEvent(upgradeFrame);
			
			progress = progress + readBytes;
		}

		upgradeFrame.UpgradeState = FirmwareUpgradeFrame.FIRMWARE_LOAD_COMPLETE;
		upgradeFrame.Progress = 1.0f;
		MrxReceiver.fireSetFrameEvent(upgradeFrame);
		
		// Nothing is written to flash until another thread releases this wait.
		_waitForAnswer.boolWait();
		
		if (_abort) {
			upgradeFrame.UpgradeState = FirmwareUpgradeFrame.FIRMWARE_UPGRADE_FAILED;
			MrxReceiver.fireSetFrameEvent(upgradeFrame);
		} else {
			upgradeFrame.UpgradeState = FirmwareUpgradeFrame.FIRMWARE_WRITING_FLASH;
			MrxReceiver.fireSetFrameEvent(upgradeFrame);
			// Restarts are held off only for the length of the flash program call.
			_dev._receiver._receiver._disableRestartWhileFlashing = true;
			if (extend)
				_dev.command.programFlashFromBufferEx(bufferId, address);
			else
				_dev.command.programFlashFromBuffer(bufferId, address);
			NeedReboot = true;
			_dev._receiver._receiver._disableRestartWhileFlashing = false;
			upgradeFrame.UpgradeState = FirmwareUpgradeFrame.FIRMWARE_UPGRADE_COMPLETE;
			MrxReceiver.fireSetFrameEvent(upgradeFrame);
		}
		// The buffer is closed whether flash was written or the upgrade failed.
		_dev.command.closeBuffer(bufferId);
	}
}
