/*
 * Packet carries one link-layer frame: a sequence number, an Arg code, two flags and an optional
 * payload. ToString turns the frame into a one-line log description, choosing a decoder for the
 * payload from Arg and reading fixed word offsets from the buffer. getCommandStr supplies the
 * command names that decoding uses. equals and hashCode use only Sequence, so frames are matched
 * by sequence number alone, and Packeter relies on that number to track acknowledgements.
 */
package sg.com.pellevio.mrxapi;

import java.nio.ByteBuffer;

import sg.com.pellevio.common.BoolSem;
import sg.com.pellevio.mrxapi.measurements.K2ErrorDefs;
import sg.com.pellevio.mrxapi.measurements.MessageDecoder;

public class Packet {

	/**
	 * WAIT makes Packeter.sendCommand set AckMe and block until the frame is acknowledged,
	 * resending stops, or shutdown releases it; NO_WAIT returns right after the first write.
	 */
	public enum WaitFlag {
		NO_WAIT,
		WAIT
	}
	
	// Packet Numbers for Packet Layer
	public static final int RESET_SEQUENCE     = 0;
	/**
	 * These codes are read from Arg only when PacketLayer is set.
	 */
	public static final int ACKNOWLEDGE_TO     = 1;
	public static final int ACK_TO_AND_RESEND_FROM = 2;
	
	/**
	 * Destination codes sit at 0xF00 and above; ToString treats any non-packet-layer Arg below
	 * MEASEND as measurement result data.
	 */
	public static final int MEASEND = 0xF00;
	public static final int GPS = 0xF01;
	public static final int WATCHDOG = 0xF02;
	public static final int MESSAGES = 0xF03;
	public static final int MEASUREMENTMGR = 0xF04;
	public static final int COMMANAGER = 0xF05;
	public static final int COMMAND = 0xF06;
	
	//	Command codes
	protected static final int CREATE_MEASUREMENT = 0x00;
	protected static final int START_MEASUREMENT = 0x01;
	protected static final int STOP_MEASUREMENT = 0x02;
	protected static final int SET_MEASUREMENT_PARAMETER = 0x03;
	protected static final int PAUSE_MEASUREMENT = 0x04;
	protected static final int SINGLE_STEP_MEASUREMENT = 0x05;
	protected static final int DESTROY_MEASUREMENT = 0x06;
	protected static final int STOP_ALL = 0x07;
	protected static final int SET_FRAME_MASK = 0x08;
	
	protected static final int SET_GPS_BAUD_RATE = 0x09;
	protected static final int SET_GPS_PARITY = 0x0A;
	protected static final int SET_GPS_FLOWCONTROL = 0x0B;
	protected static final int SET_GPS_START = 0x0C;
	protected static final int SET_GPS_STOP = 0x0D;
	protected static final int SEND_GPS_COMMAND = 0x0E;
	
	protected static final int SET_DRIVER_PARAMETER = 0x0F;
	public    static final int BOOT = 0x10;
	public    static final int ACK = 0x11;
	
	protected static final int SEND_ONE_PPS_TIME  = 18;
	protected static final int SET_FLASH_PERIOD = 19;
	protected static final int PROGRAM_DAC_VALUE = 20;
	public    static final int GET_SERIAL_NUMBER = 21;
	public    static final int GET_DATE_CODE = 22;
	public    static final int STACK_REPORT = 23;
	public    static final int GET_MODEL    = 24;
	public    static final int GET_OPTION   = 25;
	public    static final int SET_DAC_USE_VALUE = 26;
	protected static final int SEND_LOCK_CONTROL = 27;
	public    static final int GET_MAX_PACKET_SIZE = 28;
	public    static final int READ_FLASH = 29;
	public 	  static final int ERASE_FLASH_BLOCK = 30;
	public 	  static final int PROGRAM_FLASH_DATA = 31;
	public 	  static final int PROGRAM_K1_FLASH_CHECKSUM = 32;
	public 	  static final int WRITE_IFS_FILE = 33;
	public 	  static final int READ_IFS_FILE = 34;
	public 	  static final int GET_FPGA_REVISION = 35;
	public 	  static final int GET_BANDS = 36;
	public 	  static final int GET_RUN_TYPE = 37;
	public 	  static final int GET_LDR_DATE_CODE = 38;
	
	protected static final int SEND_DATA_HEADER = 40;
	protected static final int SEND_DATA = 41;
	protected static final int SEND_DATA_END = 42;
	
	public    static final int SET_FE_BITS = 50;
	protected static final int SET_STATUS_LED = 51;
	protected static final int SET_TEMP_LED = 52;
	public    static final int READ_EE_PROM = 53;
	public    static final int WRITE_EE_PROM = 54;
	protected static final int SET_DAC_VALUE = 55;
	public    static final int SET_PLL_BITS = 56;
	protected static final int SEND_TIGER = 57;
	public 	  static final int SET_BE_STEP_GAIN = 58;
	public 	  static final int GET_FRONT_REVISION = 59;
	public 	  static final int GET_BACK_REVISION = 60;
	public 	  static final int GET_API_VERSION = 61;

    public    static final int OPEN_BUFFER                 = 70;
    public    static final int WRITE_BUFFER                = 71;
    public    static final int PROGRAM_FLASH_FROM_BUFFER   = 72;
    public    static final int CLOSE_BUFFER                = 73;
    public    static final int CHECKSUM_BUFFER             = 74;
    public    static final int GET_PORTS                   = 75;
    public    static final int PROCESS_IMAGE_BOOT          = 76;
    public    static final int PROGRAM_FLASH_FROM_BUFFER_EX = 77;
    public    static final int SEND_LICENSES = 90;
    public    static final int GET_REBOOT_REQUIRED = 91;
    public 	  static final int SEND_FE_COMMAND = 92;
	
	/**
	 * Assigned by Packeter.send from a 16-bit wrapping counter, so it stays in 0..65535.
	 */
	protected int          Sequence;
	/**
	 * Destination or packet-layer code; Packeter.reSend shifts it into bits 16 and up of the
	 * header word.
	 */
	public int			       Arg;
	protected boolean      PacketLayer;
	/**
	 * Sets bit 31 of the header word and marks a sender that waits on AckSem.
	 */
	protected boolean      AckMe;
	/**
	 * Packeter reads the payload from position 0 to its limit, whatever its position was before.
	 */
	public ByteBuffer	     Data;
	
	/**
	 * Set by Packeter when the frame is acknowledged or the link shuts down; it stays null for
	 * reset-sequence frames.
	 */
	protected BoolSem      AckSem;
	
	// Parameter value types
	protected static final int INTEGER = 0;
	protected static final int FLOAT32 = 1;
	protected static final int FLOAT64 = 2;
	
	/**
	 * The header is always printed, then at most one payload decoder runs; every payload read uses
	 * absolute indexes, except in two GPS cases, and so assumes the payload is long enough for its
	 * fixed offsets.
	 */
	protected String ToString() {
		StringBuilder retValue;
		retValue = new StringBuilder(512);
		// Example: Sequence 5, AckMe set, Arg 0xF06 and a payload of capacity 8 give "(#5 A
		// f06)[8]".
		retValue.append("(#").append(Sequence).append(" ");
		retValue.append(AckMe ? "A" : "_").append(" ");
		retValue.append(String.format("%3x", Arg)).append(")[");
		retValue.append(Data != null ? Data.capacity() : 0).append("]");
		
		if (PacketLayer) {
			retValue.append(" ").append(Arg == ACKNOWLEDGE_TO ? "AckTo" : 
				(Arg == RESET_SEQUENCE ? "Reset" : "AckToResendFrom"));
			if (Arg == ACKNOWLEDGE_TO || Arg == ACK_TO_AND_RESEND_FROM)
			{
				// Both codes carry the acknowledged sequence number in the first payload word, so
				// Data must be set here; the null check further down does not cover this branch.
				retValue.append(": ").append(Data.getInt(0));
			}
		} else if (Arg < MEASEND) {
			// Example: Arg 0x235 gives measurement id 0x23 (35) and result type 5.
			int resultType = Arg & 0x0F;
			int measId = Arg >> 4;
			
			retValue.append(" Measurement data for meas Id: ").append(measId);
			retValue.append(" Type: ").append(resultType);
		} else if (Data == null || Data.limit() < 4) {
			// Too short to hold a type or command word; only the header is shown.
		} else if (Arg == MESSAGES) {
			String type = MessageDecoder.messageType(Data.getInt(0));
			retValue.append(" Message: ").append(type);
			//  Check for processing error
			if (Data.getInt(0) == 1) {
				// For a processing error, the second word holds the error code, which K2ErrorDefs
				// turns into text.
				retValue.append(": ").append(K2ErrorDefs.message(Data.getInt(4)));
			}
		} else if (Arg == COMMAND) {
			retValue.append(" Command: ").append(getCommandStr(Data.getInt(0)));
			int dataCounter = 0;
			// The test runs before each byte, so at most 21 bytes after the command word are
			// dumped; a 30-byte tail prints only 21.
			for (int i = 4; i < Data.limit() && dataCounter++ <= 20; ++i) {
				retValue.append(String.format("%02X ", Data.get(i)));
			}
		} else if (Arg == GPS) {
			retValue.append(" GPS ");
			// GPS payloads hold the command word at offset 0 and, for the three setting commands,
			// an int value at offset 4.
			int cmd = Data.getInt(0);
			switch (cmd) {
			case SET_GPS_BAUD_RATE:
				int value = Data.getInt(4);
				retValue.append("Set Baud Rate: ").append(value);
				break;
				
			case SET_GPS_PARITY:
				int parityValue = Data.getInt(4);
				retValue.append("Set parity: ").append(parityValue);
				break;
				
			case SET_GPS_FLOWCONTROL:
				int flowValue = Data.getInt(4);
				retValue.append("Set flow control: ").append(flowValue);
				break;
				
			case SET_GPS_START:
				retValue.append("Start Gps.");
				break;
				
			case SET_GPS_STOP:
				retValue.append("Stop Gps.");
				break;
				
			case SEND_GPS_COMMAND:
				retValue.append("Command: ");
				// This case reads relative from offset 8, so it moves the buffer position as it
				// dumps at most 21 bytes.
				Data.position(8);
				int dataCounter = 0;
				while (Data.hasRemaining() && dataCounter++ <= 20) {
					retValue.append(String.format("%02X ", Data.get()));
				}
				break;
			default:
				// Unlisted GPS commands are read from the current position as a timestamp word, a
				// length word and then up to length bytes; with fewer than 8 bytes left, only "
				// GPS " is printed.
				int limit = Data.limit();
				int pos = Data.position();
				if (limit - pos < 8)
					break;
				int timeStamp = Data.getInt();
				int length = Data.getInt();
				
				retValue.append("Time: ").append(timeStamp);
				retValue.append(" Len: ").append(length).append(": ");
				
				while (Data.hasRemaining() && length-- > 0) {
					retValue.append(String.format("%02X ", Data.get()));
				}
				// Limit and position are put back so the relative reads above do not change the
				// buffer.
				Data.limit(limit);
				Data.position(pos);
			}
		} else if (Arg == MEASUREMENTMGR) {
			// Layout: measurement id at 0, command at 4, then command-specific words from offset
			// 8.
			int measId = Data.getInt(0);
			int cmd = Data.getInt(4);
			
			retValue.append(" Meas ").append(measId).append(": ");
			if (cmd == SET_MEASUREMENT_PARAMETER) {
				int parmId = Data.getInt(8);
				int index = Data.getInt(12);
				int type = Data.getInt(16);
				
				retValue.append("Set Parameter ").append(parmId).append("(").append(index).append(") ").append(": ");
				// The value at offset 20 is 4 bytes for INTEGER and FLOAT32 and 8 bytes for
				// FLOAT64; any other type prints nothing after the colon.
				switch(type) {
				case INTEGER:
					int i = Data.getInt(20);
					retValue.append(i);
					break;
					
				case FLOAT32:
					float f = Data.getFloat(20);
					retValue.append(f);
					break;
					
				case FLOAT64:
					double d = Data.getDouble(20);
					retValue.append(d);
					break;
				default:
					break;
				}

			} else {
				// Only SET_FRAME_MASK (shown in hex) and CREATE_MEASUREMENT print the word at
				// offset 8; the other commands print just their name.
				retValue.append(getCommandStr(cmd));
				if (cmd == SET_FRAME_MASK)
					retValue.append(": ").append(String.format("0x%X", Data.getInt(8)));
				else if (cmd == CREATE_MEASUREMENT)
					retValue.append(": ").append(Data.getInt(8));
			}
		} else if (Arg == COMMANAGER) {
			retValue.append(" COM: ");
			// Commands not listed below add nothing after " COM: ".
			int cmd = Data.getInt(0);

			switch (cmd) {			
			case SET_DRIVER_PARAMETER:
				// The driver parameter id at offset 4 selects how the value at offset 8 is read: a
				// double for the offset, a float for speed, an int for the rest.
				int parmId = Data.getInt(4);
				
				retValue.append("Set Device Parameter ");
				switch (parmId) {
				case 263:
					double offset = Data.getDouble(8);
					retValue.append("Offset: ").append(offset);
					break;
				case 636:
					retValue.append("Even Second: ");
					int evenSecond = Data.getInt(8);
					retValue.append(evenSecond == 0 ? "False" : "True");
					break;
				case 637:
					retValue.append("Pulse Source: ");
					int pulseSource = Data.getInt(8);
					// A pulse source value outside 0..4 leaves the text ending at "Pulse Source:
					// ".
					switch (pulseSource) {
					case 0:
						retValue.append("Auto");
						break;
					case 1:
						retValue.append("Internal No Output");
						break;
					case 2:
						retValue.append("Internal Output");
						break;
					case 3:
						retValue.append("External");
						break;
					case 4:
						retValue.append("Internal Distance Pulse");
						break;
					}
					break;
				case 640:
					retValue.append("Environment: ");
					int environment = Data.getInt(8);
					retValue.append(environment == 1 ? "Indoor" : "Outdoor");
					break;
				case 1000:
					retValue.append("Speed: ");
					float speed = Data.getFloat(8);
					retValue.append(speed);
					break;
				case 602:
					retValue.append("Polarity: ");
					int polarity = Data.getInt(8);
					retValue.append(polarity == 0 ? "Positive" : "Negative");
					break;
				default:		
					break;
				}
				break;
			case SEND_ONE_PPS_TIME:
				// Layout: an int at offset 4 followed by a double at offset 8.
				retValue.append("Set 1 PPS Time: ").append(Data.getInt(4)).append(" Time: ").append(Data.getDouble(8));
				break;
			case SEND_LOCK_CONTROL:
				retValue.append("Set Lock Control: ").append(Data.getInt(4));
				break;
			case SET_FLASH_PERIOD:
				retValue.append("Set Flash Period: ").append(Data.getFloat(4));
				break;
			// Matched only so that it appends nothing.
			case PROGRAM_DAC_VALUE:
				break;
			case SET_DAC_USE_VALUE:
				retValue.append("Set DAC Value: ").append(Data.getInt(4));
				break;
			case BOOT:
				retValue.append("Boot");
				break;
			}
		} else {
			// With a payload of 4 or more bytes, an Arg this chain does not know is printed in
			// decimal.
			retValue.append(" ").append(Arg);
		}

		return retValue.toString();
	}
	
	/**
	 * Maps a command code to a display name, for example 0x08 to "Set Frame Mask"; an unknown code
	 * such as 99 gives "Not Found: 99".
	 */
	private String getCommandStr(final int cmd) {
		String retStr;
		switch (cmd) {
		// The default sits first but is taken only when no case label matches.
		default:
			retStr = "Not Found: ";
			retStr += cmd;
			break;
			
		case CREATE_MEASUREMENT:
			retStr = "Create Measurement";
			break;
			
		case START_MEASUREMENT:
			retStr = "Start Measurement";
			break;

		case STOP_MEASUREMENT:
			retStr = "Stop Measurement";
			break;
			
		case SET_MEASUREMENT_PARAMETER:
			retStr = "Set Measurement Parameter";
			break;
			
		case PAUSE_MEASUREMENT:
			retStr = "Pause Measurement";
			break;
			
		case SINGLE_STEP_MEASUREMENT:
			retStr = "Single Step Measurement";
			break;
			
		case DESTROY_MEASUREMENT:
			retStr = "Destroy Measurement";
			break;
			
		case STOP_ALL:
			retStr = "Stop All";
			break;
			
		case SET_FRAME_MASK:
			retStr = "Set Frame Mask";
			break;
			
		case SET_GPS_BAUD_RATE:
			retStr = "Set GPS Baud Rate";
			break;
			
		case SET_GPS_PARITY:
			retStr = "Set GPS Parity";
			break;
			
		case SET_GPS_FLOWCONTROL:
			retStr = "Set GPS Flowcontrol";
			break;
			
		case SET_GPS_START:
			retStr = "GPS Start";
			break;
			
		case SET_GPS_STOP:
			retStr = "GPS Stop";
			break;
			
		case SEND_GPS_COMMAND:
			retStr = "Send GPS Command";
			break;
			
		case SET_DRIVER_PARAMETER:
			retStr = "Set Driver Parameter";
			break;
			
		case BOOT:
			retStr = "Boot";
			break;
			
		case ACK:
			retStr = "Ack";
			break;
			
		case SEND_ONE_PPS_TIME:
			retStr = "Send One PPS Time";
			break;
			
		case SET_FLASH_PERIOD:
			retStr = "Set Flass Period";
			break;
			
		case PROGRAM_DAC_VALUE:
			retStr = "Program DAC Value";
			break;
			
		case GET_SERIAL_NUMBER:
			retStr = "Get Serial Number: ";
			break;
			
		case GET_BANDS:
			retStr = "Get Bands: ";
			break;
			
		case GET_RUN_TYPE:
			retStr = "Get run type: ";
			break;
			
		case GET_DATE_CODE:
			retStr = "Get Date Code: ";
			break;
			
		case GET_LDR_DATE_CODE:
			retStr = "Get Loader Date Code: ";
			break;
			
		case GET_FPGA_REVISION:
			retStr = "Get FPGA Revision: ";
			break;
			
		case STACK_REPORT:
			retStr = "Stack Report";
			break;
			
		case GET_MODEL:
			retStr = "Get Model: ";
			break;
			
		case GET_OPTION:
			retStr = "Get Option: ";
			break;
			
		case SET_DAC_USE_VALUE:
			retStr = "Set DAC Use Value";
			break;
			
		case SEND_LOCK_CONTROL:
			retStr = "Send Lock Control";
			break;
			
		case GET_MAX_PACKET_SIZE:
			retStr = "Get Max Packet Size";
			break;
			
		case OPEN_BUFFER:
			retStr = "Open Buffer";
			break;
			
		case WRITE_BUFFER:
			retStr = "Write Buffer";
			break;
			
		case PROGRAM_FLASH_FROM_BUFFER:
			retStr = "Program flash from buffer";
			break;
			
		case CLOSE_BUFFER:
			retStr = "Close Buffer";
			break;
			
		case CHECKSUM_BUFFER:
			retStr = "Checksum Buffer";
			break;
			
		case PROCESS_IMAGE_BOOT:
			retStr = "Process Image and Boot";
			break;
			
		case PROGRAM_FLASH_FROM_BUFFER_EX:
			retStr = "Flash from Buffer Extended";
			break;
			
		case SEND_LICENSES:
			retStr = "Send Licenses";
			break;
			
		case GET_REBOOT_REQUIRED:
			retStr = "Get reboot required";
			break;
		case SEND_FE_COMMAND:
			retStr = "Send FE Command: ";
			break;
		}
		return retStr;
	}
	
	@Override
	public int hashCode() {
		// Consistent with equals, which also compares only Sequence.
		return Sequence;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		
		if (obj == this) {
			return true;
		}
		
		if (!(obj instanceof Packet)) {
			return false;
		}
		
		Packet rhs = (Packet)obj;
		if (Sequence == rhs.Sequence) {
			return true;
		} else {
			return false;
		}
	}
}
