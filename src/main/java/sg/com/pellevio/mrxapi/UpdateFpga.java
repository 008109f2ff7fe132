package sg.com.pellevio.mrxapi;

import static sg.com.pellevio.mrxapi.frames.FpgaUpgradeFrame.FPGA_LOAD_COMPLETE;
import static sg.com.pellevio.mrxapi.frames.FpgaUpgradeFrame.FPGA_LOAD_PROGRESS;
import static sg.com.pellevio.mrxapi.frames.FpgaUpgradeFrame.FPGA_NEEDS_UPGRADE;
import static sg.com.pellevio.mrxapi.frames.FpgaUpgradeFrame.FPGA_UPGRADE_COMPLETE;
import static sg.com.pellevio.mrxapi.frames.FpgaUpgradeFrame.FPGA_UPGRADE_FAILED;
import static sg.com.pellevio.mrxapi.frames.FpgaUpgradeFrame.FPGA_WRITING_FLASH;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.logging.Logger;

import sg.com.pellevio.common.BoolSem;
import sg.com.pellevio.common.Crc32;
import sg.com.pellevio.mrxapi.frames.CommandFrame;
import sg.com.pellevio.mrxapi.frames.FpgaUpgradeFrame;
import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.frames.IntegerResponse;

/**
 * Thread that updates the receiver FPGA. The constructor compares the receiver revision with the
 * one in the revision text file and starts the thread only when the file is newer. run() then
 * uploads the .bin image, checks it by CRC, waits on _waitForAnswer and writes it to flash.
 */
public class UpdateFpga extends Thread implements SetFrameEvent {

	private static Logger logger = Logger.getLogger("sg.venture.com.mrxapi.UpdateFpga"); //$NON-NLS-1$
	public static final int FPGA_ABORT = 0;
	public static final int FPGA_WAIT_FOR_ANSWER = 1;
	public static final int FPGA_WRITE_FLASH = 2;
	
	/** Reference to receiver we are connected to */
	private MrxReceiver _dev;
	/** Name of binary file to read data from */
	private Path _binFilePath;
	/** Used to signal when PC receives a frame from the receiver */
	private BoolSem _commandWait = new BoolSem();
	/** Maximum packet size so we can break up the firmware data as needed */
	private int _maxPacket = 0;
	/** Did we upgrade any firmware that requires a reboot of the receiver to activate? */
	public boolean NeedReboot;
	
	private FpgaUpgradeFrame upgradeFrame;

	private int _bufferId;
	private int _rxCrc;
	/** Status of last write command sent to the receiver */
	private boolean _writeOk = false;
	private int _fpgaRev;
	/** True if firmware upgrade was aborted */
	protected boolean _abort = false;

	BoolSem _waitForAnswer = new BoolSem();

	protected UpdateFpga(MrxReceiver dev) {
		MrxReceiver.addSetFrameListener(this);
		_dev = dev;
		NeedReboot = false;
		_commandWait.clear();
		//Get current FPGA rev from the receiver
		_dev.command.getFpgaRevision();
		// If no revision reply arrives within the wait, the constructor returns and the upload
		// thread is never started.
		if(!_commandWait.boolWait(10000)) {
			logger.info("Failed to get FPGA revision."); //$NON-NLS-1$
			return;
		}
		//Log the FPGA revision of the receiver
		logger.info(String.format("Receiver FPGA revision code: %05X", _fpgaRev)); //$NON-NLS-1$
		//Get the path to our receiver VDK. We need this to find the FPGA file we need as well.
		if(_fpgaRev==-1)
			return;
		// For example, _fpgaRev 0x10023 gives size 1 (FPGA_SX35) and revision 0x0023. The unsigned
		// shift keeps the size code from taking on the sign bit.
		int size = _fpgaRev >>> 16; //The high word of the _fpgaRev contains the FPGA size code
		int fpgaRev = _fpgaRev & 0x0000FFFF; //The low word is the revision, taken as a 16 bit unsigned int
		logger.info(String.format("Receiver FPGA size: %04X", size)); //$NON-NLS-1$
		logger.info(String.format("Receiver FPGA Rev: %04X", fpgaRev)); //$NON-NLS-1$
		Path path = dev._receiver.vdkFilePath;
		//Create the name of the text file containing the FPGA revision
		String baseName = (size==0) ? "FPGA_LX25" : (size==1 ? "FPGA_SX35" : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		logger.info("FPGA file base name: " + baseName); //$NON-NLS-1$
		//If we don't have a file associated with our FPGA size just bail!
		if(baseName.length()==0)
			return;
		// Both files sit next to the VDK file, e.g. FPGA_LX25_Rev.txt and FPGA_LX25.bin.
		Path revFilePath = path.resolveSibling(baseName + "_Rev.txt"); //$NON-NLS-1$
		_binFilePath = path.resolveSibling(baseName + ".bin"); //$NON-NLS-1$
		//Attempt to find text file containing the FPGA revision
		int fileRev = 0;
		try {
			//Read the text file to get the current FPGA revision
			logger.info("Looking for FPGA file: " + revFilePath.toFile().toString()); //$NON-NLS-1$
			FileReader fr = new FileReader(revFilePath.toFile());
			BufferedReader reader = new BufferedReader(fr);
			String revStr = reader.readLine().trim();
			reader.close();
			// Integer.decode takes decimal or 0x hex, so "0x0024" and "36" give the same revision.
			fileRev = Integer.decode(revStr);
		} catch (IOException e) {
			//Couldn't read text file, assume it doesn't exist
			//If the file with our FPGA bin does not exist, then we just assume there can be nothing to load.
			logger.info("Didn't find FPGA revision file. Aborting upgrade"); //$NON-NLS-1$
			return;
		}
		logger.info(String.format("FPGA file Rev: %04X", fileRev)); //$NON-NLS-1$
		//If the current FPGA Rev is equal to or above the file rev then it's ok and we finish
		if(fpgaRev >= fileRev)
			return;
		logger.info("Loading FPGA image from: " + _binFilePath); //$NON-NLS-1$
		//Upgrade frame created and sent to UI
		upgradeFrame = new FpgaUpgradeFrame(dev.deviceId, 0);
		upgradeFrame.UpgradeState = FPGA_NEEDS_UPGRADE;
		upgradeFrame.Progress = 0;
		MrxReceiver.fireSetFrameEvent(upgradeFrame);
		_waitForAnswer.set();
		this.start();
	}

	@Override
	public void run() {
		Thread.currentThread().setName("UpdateFpga"); //$NON-NLS-1$
		//Attempt to open the binary file containing the FPGA image
		File f = _binFilePath.toFile();
		if(!f.exists()) {
			logger.severe("FPGA image does not exist: " + _binFilePath.toString()); //$NON-NLS-1$
			return;
		}
		logger.info("Loading FPGA image from file: " + _binFilePath.toString()); //$NON-NLS-1$
		FileInputStream fs;
		try {
			fs = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			logger.severe("File not found: " + _binFilePath.toString()); //$NON-NLS-1$
			return;
		}
		//Get length of binary file
		long binFileSize = f.length();
		//Get the maximum packet size the receiver will process
		_commandWait.clear();
		_dev._receiver.sendCommand(Packet.GET_MAX_PACKET_SIZE);
		// The reply handler stores the packet size in 32-bit words, e.g. 256 words become 1024
		// bytes below.
		_commandWait.boolWait();
		//Convert max packet size from 32-bit words to bytes
		_maxPacket*=4;
		//Allocate a buf for sending the data in packets
		ByteBuffer data = ByteBuffer.allocate(_maxPacket);
		data.order(ByteOrder.LITTLE_ENDIAN);
		//If it fails, we try again
		boolean match = false;
		// The image is uploaded at most twice. The second pass runs only after a CRC mismatch.
		for(int iter=0; iter<2; ++iter) {
			logger.info(String.format("Sending FPGA data to receiver (iteration %d )", iter)); //$NON-NLS-1$
			//Reset a buffer in the receiver so we can upload data into it
			_commandWait.clear();
			// The buffer size is sent in 32-bit words plus 16 spare, e.g. a 1,000,000-byte file
			// asks for 250016.
			_dev._receiver.sendCommand(Packet.OPEN_BUFFER, (int)((binFileSize/4)+16));
			_commandWait.boolWait();
			// The denominator scales with the pass, so progress runs from 0 towards 1 on the first
			// pass and from 0.5 towards 1 on a retry.
			int progressSize = (int)(binFileSize*(iter+1));
			int remainingSize = (int)binFileSize;
			try {
				// Rewind so a retry re-reads the image from the start. A fresh CRC is built for
				// each pass.
				fs.getChannel().position(0);
			} catch (IOException e1) {
				e1.printStackTrace();
				return;
			}
			Crc32 myCrc = new Crc32();
			while(!_abort && remainingSize>0) {
				upgradeFrame.UpgradeState = FPGA_LOAD_PROGRESS;
				upgradeFrame.Progress = 1.0f - (float)remainingSize/progressSize;
				MrxReceiver.fireSetFrameEvent(upgradeFrame);
				//Upload in packets. Don't upload more data than we have or send more than _maxPacket on the wire
				int sendSize = Math.min(remainingSize, _maxPacket-32);
				data.clear();
				//Set the limit on the buffer to being as big as the data we're going to send
				data.limit(sendSize+4);
				//Write the buffer id to be uploaded to
				data.putInt(_bufferId);
				try {
					fs.getChannel().read(data);
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				//Add to the CRC32 we compute to check the data we uploaded
				myCrc.Add(data,4);
				//Flip the buf so we can send it
				data.flip();
				//Send data to receiver
				_dev._receiver.sendCommand(Packet.WRITE_BUFFER, data);
				//Reduce our remaining data size by the amount sent
				remainingSize-=sendSize;
			}
			if(_abort)
				break;
			logger.info("Checking data checksum on receiver"); //$NON-NLS-1$
			_commandWait.clear();
			_dev._receiver.sendCommand(Packet.CHECKSUM_BUFFER, _bufferId);
			_commandWait.boolWait();
			//If data uploaded is OK, break out of our loop
			match = (_rxCrc==myCrc.Crc());
			if(match) {
				logger.info("Receiver data checksum good"); //$NON-NLS-1$
				break;
			}
			logger.severe(String.format("Checksum on receiver (%08X) doesn't match checksum on PC (%08X)", _rxCrc, myCrc.Crc())); //$NON-NLS-1$
			// Free the failed buffer. The next pass asks for a new one with OPEN_BUFFER.
			_dev._receiver.sendCommand(Packet.CLOSE_BUFFER, _bufferId);
		}
		try {
			fs.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(match) {
			upgradeFrame.UpgradeState = FPGA_LOAD_COMPLETE;
			upgradeFrame.Progress = 1;
			MrxReceiver.fireSetFrameEvent(upgradeFrame);
			// _abort is checked after this wait, so an abort during the wait skips the flash
			// write.
			_waitForAnswer.boolWait();
			if(!_abort) {
				upgradeFrame.UpgradeState = FPGA_WRITING_FLASH;
				MrxReceiver.fireSetFrameEvent(upgradeFrame);
				_writeOk = !_abort;
				//Only write to flash if we have not aborted the upgrade process
				if(_writeOk==true) {
					//Write buffer down to flash memory
					logger.info("Writing data to flash"); //$NON-NLS-1$
					_commandWait.clear();
					// The reply to PROGRAM_FLASH_FROM_BUFFER sets _writeOk to whether the result equals 1.
					_dev._receiver.sendCommand(Packet.PROGRAM_FLASH_FROM_BUFFER, _bufferId, 1);
					_commandWait.boolWait();
					logger.info("Flash write " + (_writeOk ? "SUCCEEDED" : "FAILED")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				upgradeFrame.UpgradeState = (_writeOk ? FPGA_UPGRADE_COMPLETE : FPGA_UPGRADE_FAILED);
				MrxReceiver.fireSetFrameEvent(upgradeFrame);
			}
		}
		else {
			upgradeFrame.UpgradeState = FPGA_UPGRADE_FAILED;
			MrxReceiver.fireSetFrameEvent(upgradeFrame);
		}
		//Free the receiver buffer so it doesn't keep the data forever
		_dev._receiver.sendCommand(Packet.CLOSE_BUFFER, _bufferId);
	}

	@Override
	public void setFrame(FrameBase frame) {
		//Make sure that update is meant for us
		if(frame._deviceId!=_dev.deviceId)
			return;
		if(frame instanceof CommandFrame) {
			CommandFrame cf = (CommandFrame)frame;
			switch(cf.Command) {
			case Packet.GET_MAX_PACKET_SIZE: { //Maximum upgrade packet size
				IntegerResponse ir = (IntegerResponse) cf.Response;
				_maxPacket = ir.result;
				_commandWait.set();
				break;
			}
			case Packet.OPEN_BUFFER: { //Buffer reset, returns the buffer id
				IntegerResponse ir = (IntegerResponse) cf.Response;
				_bufferId = ir.result;
				_commandWait.set();
				break;
			}
			case Packet.CHECKSUM_BUFFER: { //CRC of the buffer on the receiver
				IntegerResponse ir = (IntegerResponse) cf.Response;
				_rxCrc = ir.result;
				_commandWait.set();
				break;
			}
			case Packet.PROGRAM_FLASH_FROM_BUFFER: { //Result of writing the buffer to flash
				IntegerResponse ir = (IntegerResponse) cf.Response;
				_writeOk = ir.result==1;
				_commandWait.set();
				break;
			}
			case Packet.GET_FPGA_REVISION: { //FPGA revision code
				IntegerResponse ir = (IntegerResponse) cf.Response;
				_fpgaRev = ir.result;
				_commandWait.set();
			}
			}
		}
	}

}
