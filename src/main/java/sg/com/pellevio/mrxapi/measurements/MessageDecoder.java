/*
 * Turns a raw device status packet into one line of readable text. decodeMessage reads the type
 * code from the packet's first int, picks a layout for that code, formats fields read at fixed
 * byte offsets, and records the code in the MessageType field. messageType maps a code to a short
 * label on its own, without needing a decoded packet. Crash dumps go through DecodeCrashDump,
 * which walks the buffer with relative reads instead of absolute offsets.
 */
package sg.com.pellevio.mrxapi.measurements;

import java.nio.ByteBuffer;
import java.util.Date;

import sg.com.pellevio.mrxapi.Packet;

public class MessageDecoder
{
	/**
	 * Holds the code of the packet most recently passed to decodeMessage, set to UNKNOWN when the
	 * default branch runs; it is never reset between calls, so it reflects only the last decode.
	 */
	protected int MessageType;
			
	/**
	 * Codes compared against the int at offset 0 of a packet; 16 and 17 have no constant, and
	 * Cal_Debug has no case in decodeMessage, so a packet carrying 19 falls to the hex dump in the
	 * default branch.
	 */
	public class MessageTypes
	{
		protected static final int UNKNOWN = -1;
		protected static final int PPS_STATUS = 0;
		public static final int K2_ERROR = 1;
		protected static final int VDK_ERROR = 2;
		protected static final int TEMP_MESSAGE = 3;
		protected static final int MEM_ALLOC = 4;
		protected static final int AGC_INFO = 5;
		protected static final int STACK_INFO = 6;
		protected static final int SCHED = 7;
		protected static final int MEASUREMENT_STATUS = 8;
		protected static final int UMTS_STATS_LAG = 9;
		protected static final int UMTS_STATS_GROUP = 10;
		protected static final int MEAS_SIZE = 11;
		protected static final int FREQ_LOCK = 12;
		protected static final int SEND_DATA = 13;
		protected static final int FREQ_LOCK_STATUS = 14;
		protected static final int MSG_CRASH_DUMP = 15;
		protected static final int LTE_Debug = 18;
		protected static final int Cal_Debug = 19;	// This does not have a message type!
		protected static final int DateTimeCode = 20;
		protected static final int BadCalData = 21;
		protected static final int OldCalData = 22;
		protected static final int GSM_DEBUG = 23;
		protected static final int FE_TEMP_MESSAGE = 24;
		
	}

	/**
	 * decodeMessage does not look VDK_ERROR codes up in this table; it prints the raw int as
	 * signed decimal, so a code of 0x80000001 appears as -2147483647.
	 */
	public class VdkErrorCodes
	{
		protected static final int kUnknownThreadType = (int)0x80000000;
		protected static final int kUnknownThread = (int)0x80000001;
		protected static final int kInvalidThread = (int)0x80000002;
		protected static final int kThreadCreationFailure = (int)0x80000003;
		protected static final int kUnknownSemaphore = (int)0x80000004;
		protected static final int kUnknownEventBit = (int)0x80000005;
		protected static final int kUnknownEvent = (int)0x80000006;
		protected static final int kInvalidPriority = (int)0x08000007;
		protected static final int kInvalidDelay = (int)0x80000008;
		protected static final int kSemaphoreTimeout = (int)0x80000009;
		protected static final int kEventTimeout = (int)0x8000000A;
		protected static final int kBlockInInvalidRegion = (int)0x8000000B;
		protected static final int kDbgPossibleBlockInRegion = (int)0x8000000C;
		protected static final int kInvalidPeriod = (int)0x8000000D;
		protected static final int kAlreadyPeriodic = (int)0x8000000E;
		protected static final int kNonperiodicSemaphore = (int)0x8000000F;
		protected static final int kDbgPopUnderflow = (int)0x80000010;
		protected static final int kBadIoId = (int)0x80000011;
		protected static final int kBadDeviceDescriptor = (int)0x80000012;
		protected static final int kOpenFailure = (int)0x80000013;
		protected static final int kCloseFailure = (int)0x80000014;
		protected static final int kReadFailure = (int)0x80000015;
		protected static final int kWriteFailure = (int)0x80000016;
		protected static final int kIoCtlFailure = (int)0x80000017;
		protected static final int kBadIoTemplateId = (int)0x80000018;
		protected static final int kInvalidDeviceFlag = (int)0x80000019;
		protected static final int kDeviceTimeout = (int)0x8000001A;
		protected static final int kDeviceFlagCreationFailure = (int)0x8000001B;
		protected static final int kMaxCountExceeded = (int)0x8000001C;
		protected static final int kSemaphoreCreationFailure = (int)0x8000001D;
		protected static final int kSemaphoreDestructionFailure = (int)0x8000001E;
		protected static final int kPoolCreationFailure = (int)0x8000001F;
		protected static final int kInvalidBlockPointer = (int)0x80000020;
		protected static final int kInvalidPoolParms = (int)0x80000021;
		protected static final int kInvalidPoolId = (int)0x80000022;
		protected static final int kErrorPoolNotEmpty = (int)0x80000023;
		protected static final int kErrorMallocBlock = (int)0x80000024;
		protected static final int kMessageCreationFailure = (int)0x80000025;
		protected static final int kInvalidMessageId = (int)0x80000026;
		protected static final int kInvalidMessageOwner = (int)0x80000027;
		protected static final int kInvalidMessageChannel = (int)0x80000028;
		protected static final int kInvalidMessageRecipient = (int)0x80000029;
		protected static final int kMessageTimeout = (int)0x8000002A;
		protected static final int kMessageInQueue = (int)0x8000002B;
		protected static final int kInvalidTimeout = (int)0x8000002C;
		protected static final int kInvalidTargetDsp = (int)0x8000002D;
		protected static final int kIoCreateFailure = (int)0x8000002E;
		protected static final int kHeapInitialisationFailure = (int)0x8000002F;
		protected static final int kInvalidHeapId = (int)0x80000030;
		protected static final int kNewFailure = (int)0x80000031;
		protected static final int kInvalidMarshalledType = (int)0x80000032;
		protected static final int kUncaughtException = (int)0x80000033;
		protected static final int kAbort = (int)0x80000034;
		protected static final int kInvalidMaskBit = (int)0x80000035;
		protected static final int kInvalidThreadStatus = (int)0x80000036;
		protected static final int kThreadStackOverflow = (int)0x80000037;
		protected static final int kMaxIdExceeded = (int)0x80000038;
		protected static final int kThreadDestroyedInInvalidRegion = (int)0x80000039;
		protected static final int kNotMutexOwner = (int)0x8000003A;
		protected static final int kMutexNotOwned = (int)0x8000003B;
		protected static final int kMutexCreationFailure = (int)0x8000003C;
		protected static final int kMutexDestructionFailure = (int)0x8000003D;
		protected static final int kMutexSpaceTooSmall = (int)0x8000003E;
		protected static final int kInvalidMutexId = (int)0x8000003F;
		protected static final int kInvalidMutexOwner = (int)0x80000040;
		protected static final int kApiUsedfromIsr = (int)0x80000041;
		protected static final int kMaxHistoryEventExceeded = (int)0x80000042;
		protected static final int kInvalidPointer = (int)0x80000043;
		protected static final int kIntsAreDisabled = (int)0x80000044;
		protected static final int kRescheduleIntIsMasked = (int)0x80000045;
		protected static final int kNoError = (int)0x80000046;
		protected static final int kFirstUserError = (int)0x80000047;
		protected static final int kLastUserError = (int)0x80000048;
	}
	
	/**
	 * Reads offsets as absolute byte positions (0 is the type, payload starts at 4), so the
	 * buffer's position is left alone except in the crash-dump case; a packet shorter than a
	 * layout needs throws from the ByteBuffer get.
	 */
	public String decodeMessage(Packet packet)
	{
		int messageType = packet.Data.getInt(0);
		// Shared only by the STACK_INFO and default branches; the other branches build their own
		// strings.
		StringBuffer sb = new StringBuffer(100);
		switch(messageType)
		{
		case MessageTypes.MEASUREMENT_STATUS:
			MessageType = MessageTypes.MEASUREMENT_STATUS;
			return String.format("Measurement: %d Stopped. ", packet.Data.getInt(8));

		case MessageTypes.AGC_INFO:
			{
				MessageType = MessageTypes.AGC_INFO;
				int iState = packet.Data.getInt(4);
				int fState = packet.Data.getInt(8);
				float fPercent = packet.Data.getFloat(12);
				int overrecol = packet.Data.getInt(16);
				int unrecol = packet.Data.getInt(20);
				float agcFreq = 0;
				float agcBw = 0;
				int agcOverload = 0;
				
				// Frequency, bandwidth and overload are read only when the packet holds them, up to
				// offset 36; otherwise they print as 0.
				if (packet.Data.limit() >= 36)
				{
					// Longer packets also carry frequency, bandwidth and overload bits.
					agcFreq = packet.Data.getFloat(24);
					agcBw = packet.Data.getFloat(28);
					agcOverload = packet.Data.getInt(32);
				}
				
				StringBuilder sb1 = new StringBuilder("AGC: Freq: ");
				// Frequency and bandwidth are divided by one million and printed with one decimal,
				// so a raw 2.1e9 prints as 2100.0.
				sb1.append(String.format("%.1f", agcFreq / 1000000));
				sb1.append(" Bw: ");
				sb1.append(String.format("%.1f", agcBw / 1000000));
				// Each state word is split into halves: the high half by an arithmetic shift, so
				// it keeps its sign, and the low half unsigned, so 0x00030005 prints as "3,5".
				sb1.append(" I_State: ").append(iState >> 16).append(",").append(iState & 0xFFFF);
				sb1.append(" F_State: ").append(fState >> 16).append(",").append(fState & 0xFFFF);
				sb1.append(" F_Adc %: ");
				// The fraction is shown as a percentage, so 0.25 prints as 25.0.
				sb1.append(String.format("%.1f", fPercent * 100));
				sb1.append(" Ov: ").append(agcOverload);
				sb1.append(" OvRecol: ").append(overrecol);
				sb1.append(" UnRecol: ").append(unrecol);

				return sb1.toString();
			}
		case MessageTypes.FE_TEMP_MESSAGE:
		case MessageTypes.TEMP_MESSAGE:
			// Both temperature codes share this branch, and the field is set from the actual code
			// so the two stay distinct.
			MessageType = messageType;
			// Plain %f prints six decimals, e.g. 41.5 becomes 41.500000.
			return String.format("%f", packet.Data.getFloat(4));

		case MessageTypes.PPS_STATUS:
			MessageType = MessageTypes.PPS_STATUS;
			StringBuilder pps = new StringBuilder(100);
			// Fixed-width padding lines successive PPS lines up into columns: five ints at offsets
			// 4 to 20, two floats at 24 and 28, then a final int at 32.
			pps.append(String.format("%5d  ", packet.Data.getInt(4)));
			pps.append(String.format("%2d  ", packet.Data.getInt(8)));
			pps.append(String.format("%5d  ", packet.Data.getInt(12)));
			pps.append(String.format("%5d  ", packet.Data.getInt(16)));
			pps.append(String.format("%5d  ", packet.Data.getInt(20)));
			pps.append(String.format("%5f  ", packet.Data.getFloat(24)));
			pps.append(String.format("%5f  ", packet.Data.getFloat(28)));
			pps.append(String.format("%d", packet.Data.getInt(32)));
			return pps.toString();

		case MessageTypes.MEAS_SIZE:
			MessageType = MessageTypes.MEAS_SIZE;
			return "Measurement Type: " + packet.Data.getInt(4) + ", Size: " + packet.Data.getInt(8);

		case MessageTypes.SEND_DATA:
			MessageType = MessageTypes.SEND_DATA;
			return "Measurement: " + packet.Data.getInt(4) + " Collect: " + packet.Data.getInt(8) + " requests " + packet.Data.getInt(12) + " samples."; //NON-NLS
			
		case MessageTypes.MEM_ALLOC:
			MessageType = MessageTypes.MEM_ALLOC;
			// %08X prints the two's-complement bits zero-padded, so -1 shows as FFFFFFFF and 4096
			// as 00001000.
			return "Memory Alloc - Start: " + String.format("%08X", packet.Data.getInt(4)) + " Length: " + String.format("%08X", packet.Data.getInt(8));

		case MessageTypes.STACK_INFO:
			MessageType = MessageTypes.STACK_INFO;
			// Decodes the whole backing array with the platform default charset, so characters 8
			// to 23 correspond to the 16 name bytes only under a single-byte encoding; trim drops
			// the padding around the name.
			String threadName = new String(packet.Data.array());
			sb.append("Thread: ").append(threadName.substring(8,24).trim());
			sb.append(" Size1: ").append(packet.Data.getInt(28));
			sb.append(" Max1: ").append(packet.Data.getInt(32));
			sb.append(" Size2: ").append(packet.Data.getInt(36));
			// The second maximum is read only when the packet reaches offset 44; shorter packets
			// end the text after Size2.
			if (packet.Data.limit() >= 44)
			{
				sb.append(" Max2: ").append(packet.Data.getInt(40));
			}
			return sb.toString();

		case MessageTypes.VDK_ERROR:
			MessageType = MessageTypes.VDK_ERROR;
			return "VDK Error: " + String.format("%d", packet.Data.getInt(4));

		case MessageTypes.K2_ERROR:
			MessageType = MessageTypes.K2_ERROR;
			// What follows offset 4 depends on the text returned for the code: matching phrases
			// decide whether one or two more ints are appended, and any other message is returned
			// with no extra fields.
			String msg = K2ErrorDefs.message(packet.Data.getInt(4));
			
			if (msg.contains("Not Started"))
				msg += ": Measurement Id: " + packet.Data.getInt(8);
			else if (msg.contains("IBC: "))
				msg += ": command: " + packet.Data.getInt(8) + ": Argument: " + packet.Data.getInt(12);
			else if (msg.contains("Out Of Order"))
				msg += ": Got: " + packet.Data.getInt(8) + ": Expected: " + packet.Data.getInt(12);
			
			return "K2 Error: " + msg;		
		
		case MessageTypes.SCHED:
			MessageType = MessageTypes.SCHED;
			// Any nonzero flag at offset 8 counts as an overrun, not just 1.
			return "Measurement: " + packet.Data.getInt(4) + " Overrun? " + (packet.Data.getInt(8) == 0 ? "False" : "True");

		case MessageTypes.UMTS_STATS_GROUP:
			MessageType = MessageTypes.UMTS_STATS_LAG;
			return "Umts Group Stats: 0: " + packet.Data.getInt(4) + ", 1: " + packet.Data.getInt(8) + ", 2: " + packet.Data.getInt(12) + ", 3: " + packet.Data.getInt(16) +  ", 4: " + packet.Data.getInt(20);

		case MessageTypes.UMTS_STATS_LAG:
			MessageType = MessageTypes.UMTS_STATS_LAG;
			return "Umts Lag Stats: 0: " + packet.Data.getInt(4) + ", 1: " + packet.Data.getInt(8) + ", 2: " + packet.Data.getInt(12);

		case MessageTypes.FREQ_LOCK:
			MessageType = MessageTypes.FREQ_LOCK;
			return String.format("%d", packet.Data.getInt(4));

		case MessageTypes.FREQ_LOCK_STATUS:
			MessageType = MessageTypes.FREQ_LOCK_STATUS;
			StringBuilder lockStatus = new StringBuilder(100);
			// Twelve floats from offsets 4 to 48: the first three and last two are rounded to
			// whole numbers, five get three decimals and two get two.
			lockStatus.append(String.format("%.0f  ", packet.Data.getFloat(4)));
			lockStatus.append(String.format("%.0f  ", packet.Data.getFloat(8)));
			lockStatus.append(String.format("%.0f  ", packet.Data.getFloat(12)));
			lockStatus.append(String.format("%.3f  ", packet.Data.getFloat(16)));
			lockStatus.append(String.format("%.3f  ", packet.Data.getFloat(20)));
			lockStatus.append(String.format("%.3f  ", packet.Data.getFloat(24)));
			lockStatus.append(String.format("%.3f  ", packet.Data.getFloat(28)));
			lockStatus.append(String.format("%.3f  ", packet.Data.getFloat(32)));
			lockStatus.append(String.format("%.2f  ", packet.Data.getFloat(36)));
			lockStatus.append(String.format("%.2f  ", packet.Data.getFloat(40)));
			lockStatus.append(String.format("%.0f  ", packet.Data.getFloat(44)));
			lockStatus.append(String.format("%.0f  ", packet.Data.getFloat(48)));
			return lockStatus.toString();
			
		case MessageTypes.MSG_CRASH_DUMP:
			MessageType = MessageTypes.MSG_CRASH_DUMP;
			return DecodeCrashDump(packet);
			
		case MessageTypes.LTE_Debug:
			int state = packet.Data.getInt(12);
			// States 0 to 9 get names; any other value, such as 12, is printed as its plain
			// number.
			String eventState = //NON-NLS
				state == 0 ? "Missing" : //NON-NLS
				state == 1 ? "SeenByVerify" : //NON-NLS
				state == 2 ? "SeenByTopn" : //NON-NLS
				state == 3 ? "DuplicateRemoved" : //NON-NLS
				state == 4 ? "DelayOutsideWindow" : //NON-NLS
				state == 5 ? "DelayBumped" : //NON-NLS
				state == 6 ? "FirstSeenValid" : //NON-NLS
				state == 7 ? "FirstSeenInvalid" : //NON-NLS
				state == 8 ? "PassedSecondValidate" : //NON-NLS
				state == 9 ? "FailedSecondValidate" : //NON-NLS
				String.format("%d", packet.Data.getInt(12));
								
			MessageType = MessageTypes.LTE_Debug;
			
			return "Lte Debug " + packet.Data.getInt(4) + " " + packet.Data.getInt(8) + " " + eventState + " " + packet.Data.getFloat(16);
			
		case MessageTypes.DateTimeCode:
			MessageType = MessageTypes.DateTimeCode;
			// Both words are printed in unpadded hex, so 0x0000ABCD shows as ABCD.
			return "Date Code: " + String.format("%X", packet.Data.getInt(4)) + "  " + String.format("%X", packet.Data.getInt(8));

		case MessageTypes.BadCalData:
			MessageType = MessageTypes.BadCalData;
			return "Bad calibration data found, not running measuremets.";
			
		case MessageTypes.OldCalData:
			MessageType = MessageTypes.OldCalData;
			return "Old calibration data being used for measuremets.";
			
		default:
			sb.append("Unknown Type: ");
			// Dumps every whole 4-byte word up to the limit, including the type word at offset 0;
			// a trailing partial word is skipped, so a limit of 10 prints two words.
			for (int i = 0; i < (packet.Data.limit() / 4); i++)
			{
				sb.append(", 0x").append(String.format("%X", packet.Data.getInt(i * 4)));
			}
			MessageType = MessageTypes.UNKNOWN;
			return sb.toString();
		}
	}
	
	/**
	 * Covers fewer codes than decodeMessage handles; FE_TEMP_MESSAGE, BadCalData, OldCalData and
	 * any undefined code all return "default".
	 */
	public static String messageType(int messageType)
	{
		switch(messageType)
		{
		case MessageTypes.PPS_STATUS:
			return "PPS Status";

		case MessageTypes.MEAS_SIZE:
			return  "Measurement Size";

		case MessageTypes.SEND_DATA:
			return  "Send Data"; //NON-NLS
			
		case MessageTypes.MEM_ALLOC:
			return "Memory Alloc";

		case MessageTypes.STACK_INFO:
			return "Stack Info";

		case MessageTypes.VDK_ERROR:
			return "VDK Error";

		case MessageTypes.K2_ERROR:
			return "K2 Error";		
		
		case MessageTypes.SCHED:
			return "Sched";

		case MessageTypes.MEASUREMENT_STATUS:
			return "Measurement Status";

		case MessageTypes.UMTS_STATS_GROUP:
			return "Umts Group Stats";

		case MessageTypes.UMTS_STATS_LAG:
			return "Umts Lag Stats";

		case MessageTypes.FREQ_LOCK:
			return "Freq Lock";

		case MessageTypes.FREQ_LOCK_STATUS:
			return "Frequency Lock Status";
			
		case MessageTypes.MSG_CRASH_DUMP:
			return "Crash Dump";
			
		case MessageTypes.LTE_Debug:
			return "Lte Debug";
						
		case MessageTypes.DateTimeCode:
			return "Date Code";

		case MessageTypes.AGC_INFO:
			return "AGC";

		case MessageTypes.TEMP_MESSAGE:
			return "Temperature";

		default:
			return "default"; //NON-NLS
		}
	}
	
	/**
	 * Uses relative reads, so it moves the packet buffer's own position and leaves it wherever
	 * reading stopped.
	 */
	private static String DecodeCrashDump(Packet p)
	{
		StringBuilder sb = new StringBuilder(512);
		sb.append("Crash Dump: ");
		ByteBuffer b = p.Data;

		// Skips the type word; the next int is printed as an eight-digit hex header.
		b.position(4);
		sb.append("0x").append(String.format("%08X", b.getInt()));
		// The high 16 bits choose the handler kind and the low 16 bits count the words that
		// follow, so 0x00020003 reads as KernelPanic with three words.
		int error = b.getInt();
		int length = error & 0xFFFF;
		error = error >>> 16;
		if (error == 1) sb.append(" ErrorHandler ("); //NON-NLS
		else if (error == 2) sb.append(" KernelPanic (");
		else sb.append(" Unknown (");
		
		// Stops at the word count or when the buffer runs out, whichever comes first.
		while(b.hasRemaining() && length-- > 0)
		{
			sb.append("0x").append(String.format("%08x", b.getInt())).append(", ");
		}
		// Removes the trailing ", "; when no words were printed it removes the " (" instead,
		// giving e.g. " KernelPanic)".
		sb.deleteCharAt(sb.length() - 1);
		sb.deleteCharAt(sb.length() - 1);
		sb.append(")");
		
		long fileTime = 0;
		// The time, date code, thread and name trailer is decoded only when at least 20 bytes of
		// capacity remain past the current position.
		if (b.capacity() - b.position() >= 20)
	    {
	        // The low word is masked to unsigned before the high word is added shifted left 32, so
	        // a set top bit in the low word does not make the sum smaller.
	        fileTime = b.getInt() & 0xFFFFFFFFL;
	        fileTime += ((long)b.getInt() << 32);
	        // The 64-bit value is divided by 10000 and then offset by a fixed constant to give the
	        // milliseconds-since-Unix-epoch value that Date takes.
	        fileTime = (long)(fileTime / 10000);
	        fileTime = (long)(fileTime - 62135596800000L);
	        Date date = new Date(fileTime);
	        sb.append(" - ").append(date.toString()).append(" - ");

			sb.append("DateCode: ").append(b.getInt());
			sb.append(" Thread ").append(b.getInt()).append(" (");

			// The name is read from two ints, eight bytes in all, with each int's low byte emitted
			// first.
			for (int ii = 0; ii < 2; ii++)
			{
				int threadName = b.getInt();
				for (int k = 0; k < 4; k++)
				{
					char c = (char)(threadName & 0xFF);
					// Stops appending once the remaining shifted bits are zero, so trailing zero
					// padding in each int is left out.
					if (threadName != 0)
						sb.append(c);
					threadName = threadName >>> 8;
				}
			}
			sb.append(")  Stack:");
			
			// Everything left in the buffer is treated as stack words.
			while (b.hasRemaining())
			{
				sb.append(" 0x").append(String.format("%08x", b.getInt())).append(", ");
			}
			// Drops the final ", " after the last stack word.
			sb.deleteCharAt(sb.length() - 1);
			sb.deleteCharAt(sb.length() - 1);
	    }
	    
		return sb.toString();
	}

}
