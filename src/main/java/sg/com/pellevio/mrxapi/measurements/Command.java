/*
 * Sends commands to a receiver and decodes the replies it gets back. Callers issue commands
 * through ReceiverCom. Packets passed to handlePacket are read by their leading command word, and
 * the decoded value is stored in a field and wrapped in a CommandFrame. For some commands,
 * handlePacket also sets that command's BoolSem. The blocking getters clear their semaphore, send,
 * then wait, returning the stored field or a fallback value when the wait fails. The remaining
 * methods only send, so their results surface only as frames returned from handlePacket.
 */
package sg.com.pellevio.mrxapi.measurements;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import sg.com.pellevio.common.BoolSem;
import sg.com.pellevio.mrxapi.Packet;
import sg.com.pellevio.mrxapi.ReceiverCom;
import sg.com.pellevio.mrxapi.frames.ByteArrayResponse;
import sg.com.pellevio.mrxapi.frames.CommandFrame;
import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.frames.IntegerArrayResponse;
import sg.com.pellevio.mrxapi.frames.IntegerResponse;
import sg.com.pellevio.mrxapi.frames.StringResponse;

public class Command extends Measurement {
		
		private static Logger logger = Logger.getLogger("sg.venture.com.mrxapi.measurement.Command");
		private static Charset charset = Charset.forName("UTF-8");
		/**
		 * One decoder shared by every instance, used for the serial number, model and option
		 * replies.
		 */
		private static CharsetDecoder decoder = charset.newDecoder();
		
		public Command(ReceiverCom receiver, int mainContextNumber) {
			super(receiver, mainContextNumber);
			// Tags this measurement so that command replies are the ones handled here.
			this.measurementId = Packet.COMMAND;
		}
		
		@Override
		public List<FrameBase> handlePacket(Packet packet) {
			CommandFrame frame = null;
			// Example of the decoding below: Arg 0x0F23 has all of bits 0xF00 set and stays
			// 0x0F23, while Arg 0x0123 becomes 0x12.
			int mid;
			
			// arguments in the 0xF00 range carry the id directly, others are shifted
			if (((packet.Arg ) & 0x00000F00) == 0x00000F00)
				mid = packet.Arg;
			else
				mid = packet.Arg >>> 4;

			// The first int of the payload is the command code, and later reads continue from the
			// buffer's current position.
			int cmd = packet.Data.getInt();
			
			StringResponse mr = null;
			// ACK, GET_RUN_TYPE, GET_REBOOT_REQUIRED and unknown codes leave frame null, so the
			// returned list then holds a single null.
			switch (cmd) {
			case Packet.ACK:
				break;
			case Packet.GET_DATE_CODE: { 
				dateCode = packet.Data.getInt();
				String strDateCode = String.format("%d", dateCode);
				logger.info("Date Code: " + strDateCode);
				mr = new StringResponse(strDateCode);
				frame = new CommandFrame(_receiver._deviceId, mid, mr);
				frame.Command = cmd;
				// The field is written before set() so that the thread woken in getDateCode reads
				// the new value.
				waitForDateCode.set();
			} break;
			case Packet.GET_SERIAL_NUMBER: { 
				// Reset first so that a decode failure yields an empty string rather than an
				// earlier serial number.
				serialNumber = null;
				try {
					serialNumber = decoder.decode(packet.Data).toString().trim();
				} catch (CharacterCodingException e) {
				}
				if (serialNumber == null)
					serialNumber = "";
				mr = new StringResponse(serialNumber);
				frame = new CommandFrame(_receiver._deviceId, mid, mr);
				frame.Command = cmd;
				waitForSerialNumber.set();
			} break;
			case Packet.GET_MODEL: { 
				// Unlike the serial number, model is not cleared first, so on a decode failure it
				// keeps its previous value, and only a never-assigned null becomes empty.
				try {
					model = decoder.decode(packet.Data).toString();
					model = model.trim();
				} catch (CharacterCodingException e) {
				}
				if (model == null)
					model = "";
				mr = new StringResponse(model);
				frame = new CommandFrame(_receiver._deviceId, mid, mr);
				frame.Command = cmd;
				waitForModel.set();
			} break;
			// No semaphore is set here, because getOption does not wait and the text reaches
			// callers only through the frame.
			case Packet.GET_OPTION: { // option
				String str = null;
				try {
					str = decoder.decode(packet.Data).toString();
					str = str.trim();
				} catch (CharacterCodingException e) {
				}
				if (str == null)
					str = "";
				mr = new StringResponse(str);
				frame = new CommandFrame(_receiver._deviceId, mid, mr);
				frame.Command = cmd;
			} break;
			case Packet.GET_MAX_PACKET_SIZE: { 
				packetSize = packet.Data.getInt();
				frame = new CommandFrame(_receiver._deviceId, mid, new IntegerResponse(packetSize));
				frame.Command = cmd;
				waitForPacketSize.set();
			} break;
			case Packet.READ_FLASH:
			case Packet.ERASE_FLASH_BLOCK:
			case Packet.PROGRAM_FLASH_DATA:
			case Packet.PROGRAM_K1_FLASH_CHECKSUM:
			case Packet.WRITE_IFS_FILE:
			case Packet.READ_IFS_FILE:
			case Packet.READ_EE_PROM:
			case Packet.WRITE_EE_PROM: {
				// One int per four remaining bytes: a 12-byte payload gives an array of 3.
				int [] response = new int[packet.Data.remaining() / 4];
				
				int i = 0;
				while (packet.Data.hasRemaining()) {	
					response[i++] = packet.Data.getInt();
				}
				frame = new CommandFrame(_receiver._deviceId, mid, new IntegerArrayResponse(response));
				frame.Command = cmd;
			} break;
			case Packet.GET_FPGA_REVISION: {
				// The first word forms the upper half. For example, words 2 and 5 give 0x20005.
				int bigFpga = packet.Data.getInt() << 16;
				fpgaRevision = packet.Data.getInt();
				fpgaRevision = fpgaRevision | bigFpga;
				frame = new CommandFrame(_receiver._deviceId, mid, new IntegerResponse(fpgaRevision));
				frame.Command = cmd;
				waitForFpgaRevision.set();
			} break;
			case Packet.GET_BANDS: { // bands
				StringBuilder sb = new StringBuilder(100);
				// Reads 32 floats in all, scaling each by one million and printing it to one
				// decimal place, for example 2400000000 becomes "2400.0". The last value is
				// appended after the loop so that the string has no trailing comma.
				for(int i = 0; i < 31; ++i) {
					sb.append(String.format("%.1f,", packet.Data.getFloat() / 1e6f));
				}
				sb.append(String.format("%.1f", packet.Data.getFloat() / 1e6f));
				frame = new CommandFrame(_receiver._deviceId, mid, new StringResponse(sb.toString()));
				frame.Command = cmd;
			} break;
			case Packet.GET_RUN_TYPE: {
				// Only the field and the semaphore are updated, and no frame is produced for this
				// reply.
				runType = packet.Data.getInt();
				waitForRunType.set();
			} break;
			case Packet.GET_LDR_DATE_CODE: {
				ldrDateCode = packet.Data.getInt();
				String strLdrDateCode = String.format("%d", ldrDateCode);
				mr = new StringResponse(strLdrDateCode);
				frame = new CommandFrame(_receiver._deviceId, mid, mr);
				frame.Command = cmd;
				waitForLdrDateCode.set();
			} break;
			case Packet.GET_REBOOT_REQUIRED: 
				// Any nonzero word means true.
				rebootRequired = packet.Data.getInt() != 0; 
				waitForRebootRequired.set();
				break;
			case Packet.OPEN_BUFFER: // open buffer
				buffer = packet.Data.getInt();
				frame = new CommandFrame(_receiver._deviceId, mid, new IntegerResponse(buffer));
				frame.Command = cmd;
				waitForOpenBuffer.set();
				break;
			case Packet.GET_FRONT_REVISION: // front revision
			case Packet.GET_BACK_REVISION: // back revision
			// These three replies each carry a single int that is forwarded as a frame without
			// being stored.
			case Packet.WRITE_BUFFER: // write to buffer
				{
					int ret = packet.Data.getInt();
					frame = new CommandFrame(_receiver._deviceId, mid, new IntegerResponse(ret));
					frame.Command = cmd;
				}
				break;
			case Packet.CHECKSUM_BUFFER: // checksum
				_checksum = packet.Data.getInt();
				frame = new CommandFrame(_receiver._deviceId, mid, new IntegerResponse(_checksum));
				frame.Command = cmd;
				waitForChecksum.set();
				break;
			case Packet.PROGRAM_FLASH_FROM_BUFFER: // program flash from buffer
			case Packet.PROGRAM_FLASH_FROM_BUFFER_EX:
				{
					// The first word is discarded and the second is the programming result.
					packet.Data.getInt();
					pgmRetValue = packet.Data.getInt();
					frame = new CommandFrame(_receiver._deviceId, mid, new IntegerResponse(pgmRetValue));
					frame.Command = cmd;
					waitForProgram.set();
				}
				break;
			case Packet.SEND_FE_COMMAND: {
				// skip the leading command word
				packet.Data.position(4);
				// position is absolute, so the response covers bytes from offset 4 up to the
				// buffer's limit.
				frame = new CommandFrame(_receiver._deviceId, mid, new ByteArrayResponse(packet.Data));
				frame.Command = cmd;
			} break;
			default: logger.severe("Unrecognized command found: " + cmd); 
			}
			List<FrameBase> ret = new ArrayList<FrameBase>(1);
			ret.add(frame);
			return ret;
		}

		/**
		 * Paired with model: set by handlePacket, cleared and awaited by getModel.
		 */
		private final BoolSem waitForModel = new BoolSem();
		private String model;
		public String getModel() {
			// Clearing before sending matters, because clearing afterwards could erase a fast
			// reply and make the wait fail even though the model arrived.
			waitForModel.clear();
			_receiver.sendCommand(Packet.GET_MODEL);
			return waitForModel.boolWait(2000) ? model : "";
		}
		/**
		 * Fire-and-forget, since the option string only appears as a frame from handlePacket.
		 */
		public void getOption() {
			_receiver.sendCommand(Packet.GET_OPTION);
		}

		private final BoolSem waitForSerialNumber = new BoolSem();
		private String serialNumber;
		public String getSerialNumber() {
			// Pre-set so that a failed wait returns an empty string, because the wait result below
			// is ignored and the field is returned either way.
			serialNumber = "";
			waitForSerialNumber.clear();
			_receiver.sendCommand(Packet.GET_SERIAL_NUMBER);
			waitForSerialNumber.boolWait(2000);
			return serialNumber;
		}
		
		private final BoolSem waitForRebootRequired = new BoolSem();
		private boolean rebootRequired;
		public boolean getRebootRequired() {
			waitForRebootRequired.clear();
			_receiver.sendCommand(Packet.GET_REBOOT_REQUIRED);
			// A failed wait reports false, which cannot be told apart from a device answer of
			// zero.
			return waitForRebootRequired.boolWait(2000) ? rebootRequired : false;
		}
		
		private final BoolSem waitForDateCode = new BoolSem();
		private int dateCode;
		
		private final BoolSem waitForLdrDateCode = new BoolSem();
		private int ldrDateCode;
		
		public int getDateCode() {
			waitForDateCode.clear();
			_receiver.sendCommand(Packet.GET_DATE_CODE);
			// A failed wait returns 0 in place of a date code.
			return waitForDateCode.boolWait(2000) ? dateCode : 0;
		}
		
		public int getLdrDateCode() {
			waitForLdrDateCode.clear();
			_receiver.sendCommand(Packet.GET_LDR_DATE_CODE);
			return waitForLdrDateCode.boolWait(2000) ? ldrDateCode : 0;
		}
		
		private int runType = 0;
		private final BoolSem waitForRunType = new BoolSem();
		public int getRunType() {
			waitForRunType.clear();
			_receiver.sendCommand(Packet.GET_RUN_TYPE);
			// A failed wait returns 0, the same as the field's initial value.
			return waitForRunType.boolWait(2000) ? runType : 0;
		}
		
		private final BoolSem waitForFpgaRevision = new BoolSem();
		private int fpgaRevision = 0;
		public int getFpgaRevision() {
			waitForFpgaRevision.clear();
			_receiver.sendCommand(Packet.GET_FPGA_REVISION);
			return waitForFpgaRevision.boolWait(2000) ? fpgaRevision : 0;
		}
		
		/**
		 * The formatted band list arrives only as a StringResponse frame.
		 */
		public void getBands() {
			_receiver.sendCommand(Packet.GET_BANDS);
		}
		
		/**
		 * handlePacket has no case for STACK_REPORT, so a reply with that code would be logged as
		 * unrecognized.
		 */
		public void getStacks() {
			_receiver.sendCommand(Packet.STACK_REPORT);
		}
		public void getFronRevision() {
			_receiver.sendCommand(Packet.GET_FRONT_REVISION);
		}
		
		public void getBackRevision() {
			_receiver.sendCommand(Packet.GET_BACK_REVISION);
		}
		
		public void setFeBits(int bits) {
			_receiver.sendCommand(Packet.SET_FE_BITS, bits);
		}
		public void setBeStepGain(int bits) {
			_receiver.sendCommand(Packet.SET_BE_STEP_GAIN, bits);
		}
		public void setPllBits(int bits) {
			_receiver.sendCommand(Packet.SET_PLL_BITS, bits);
		}
		public void readIfsFile(int offset, int length) {
			_receiver.sendCommand(Packet.READ_IFS_FILE, offset, length);
		}
		public void writeIfsFile(ByteBuffer bytes) {
			_receiver.sendCommand(Packet.WRITE_IFS_FILE, bytes);
		}
		public void readEeProm(int offset, int length) {
			_receiver.sendCommand(Packet.READ_EE_PROM, offset, length);
		}
		public void writeEeProm(ByteBuffer bytes) {
			_receiver.sendCommand(Packet.WRITE_EE_PROM, bytes);
		}
		
		public void readFlash(ByteBuffer bytes) {
			_receiver.sendCommand(Packet.READ_FLASH, bytes);
		}
		public void eraseFlash(ByteBuffer bytes) {
			_receiver.sendCommand(Packet.ERASE_FLASH_BLOCK, bytes);
		}
		public void programFlash(ByteBuffer bytes) {
			_receiver.sendCommand(Packet.PROGRAM_FLASH_DATA, bytes);
		}
		public void checksumFlash(ByteBuffer bytes) {
			_receiver.sendCommand(Packet.PROGRAM_K1_FLASH_CHECKSUM, bytes);
		}
		
		private final BoolSem waitForPacketSize = new BoolSem();
		private int packetSize;
		public int getMaxPacketSize() {
			waitForPacketSize.clear();
			_receiver.sendCommand(Packet.GET_MAX_PACKET_SIZE);
			// A failed wait falls back to 512 rather than 0, so callers always get a usable size.
			return waitForPacketSize.boolWait(2000) ? packetSize : 512;
		}

		private final BoolSem waitForOpenBuffer = new BoolSem();
		private int buffer;
		public int openBuffer(int size) {
			waitForOpenBuffer.clear();
			_receiver.sendCommand(Packet.OPEN_BUFFER, size);
			// Returns the buffer id reported by the device, or 0 when the wait fails.
			return waitForOpenBuffer.boolWait(2000) ? buffer : 0;
		}
		public void closeBuffer(int id) {
			_receiver.sendCommand(Packet.CLOSE_BUFFER, id);
		}
		public void writeBuffer(int id, ByteBuffer data) {
			_receiver.sendCommand(Packet.WRITE_BUFFER, id, data);
		}
		public void sendFECommand(ByteBuffer data) {
			// The byte count is sent ahead of the payload itself.
			_receiver.sendCommand(Packet.SEND_FE_COMMAND, data.remaining(), data);
		}
		
		private int _checksum = 0;
		private final BoolSem waitForChecksum = new BoolSem();
		public int checksumBuffer(int id) {
			waitForChecksum.clear();
			_receiver.sendCommand(Packet.CHECKSUM_BUFFER, id);
			return waitForChecksum.boolWait(2000) ? _checksum : 0;
		}
		public void processImageAndBoot(int id) {
			// Sent with NO_WAIT, and nothing here waits for a reply.
			_receiver.sendCommand(Packet.PROCESS_IMAGE_BOOT, id, Packet.WaitFlag.NO_WAIT);
		}
		public void boot() {
			// Delegates to ReceiverCom's boot command, with no reply handling in this class.
			_receiver.sendBootCommand();
		}
		
		/**
		 * Shared by both flash-from-buffer calls, since handlePacket stores either reply here and
		 * sets the same semaphore.
		 */
		private int pgmRetValue;
		private final BoolSem waitForProgram = new BoolSem();
		public int programFlashFromBuffer(int id, int address) {
			waitForProgram.clear();
			_receiver.sendCommand(Packet.PROGRAM_FLASH_FROM_BUFFER, id, address);
			// Flash programming gets a 120000 timeout instead of the 2000 used elsewhere, and a
			// failed wait returns 0.
			return waitForProgram.boolWait(120000) ? pgmRetValue : 0;
		}
		
		public int programFlashFromBufferEx(int id, int address) {
			// Uses the same semaphore and result field as programFlashFromBuffer, so the two calls
			// should not overlap.
			waitForProgram.clear(); 
			_receiver.sendCommand(Packet.PROGRAM_FLASH_FROM_BUFFER_EX, id, address);
			return waitForProgram.boolWait(120000) ? pgmRetValue : 0;
		}
}
