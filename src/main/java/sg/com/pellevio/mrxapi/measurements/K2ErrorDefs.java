/*
 * Turns a numeric device error code into readable text and keeps no state. Codes come in blocks
 * per subsystem, such as 10 to 13 for I2C, 90 to 97 for the packet layer and 150 to 159 for IBC.
 */
package sg.com.pellevio.mrxapi.measurements;

public class K2ErrorDefs
{
	/**
	 * Code 0 returns "No Error" rather than an empty string, so callers cannot treat any non-empty
	 * result as a failure. Codes in the gaps between blocks, such as 2 to 9 or 109 to 149, and any
	 * negative code fall to the default and return an empty string, which is how an unknown code
	 * can be told apart.
	 */
	public static String message(int id)
	{
		 switch (id)
		 {
			 case 0: return "No Error";	
			 case 1: return "Unspecified Error"; 
			 case 10: return "I2C: Bus Busy";
			 case 11: return "I2C: Start Unsucessful";
			 case 12: return "I2C: No Acknowledge Received";
			 case 13: return "I2C: Write Truncated";
			 case 20: return "AT24Cxx: Invalid Page Size";
			 case 30: return "Thread: Thread Already Running";
			 case 31: return "Thread: Too Many Threads";
			 case 32: return "Thread: Could Not Start Thread";
			 case 33: return "Thread: Thread Failed";
			 case 34: return "Thread: Thread Wasn't Started";
			 case 40: return "Memory: The Bank Specification Could Not Be Used";
			 case 41: return "Memory: Found Matching Shared Memory But It Was Too Small";
			 case 42: return "Memory: The Free Block Table Overflowed";
			 case 43: return "Memory: The Used Block Table Overflowed";
			 case 50: return "Flash: Failure checking flash checksum";
			 case 51: return "Flash: Not a valid Flash address";
			 case 60: return "FPGA: No FPGA configuration done indication";
			 case 70: return "FECntl: Preselector Number Is Not Valid";
			 case 71: return "FECntl: Center Frequency Is Not In The Preselectors Range";
			 case 80: return "MeasBase: Measurement Not Started";
			 case 81: return "MeasBase: Property Not Defined For Measurement";
			 case 90: return "Packeter: Packet ack not supported for now";
			 case 91: return "Packeter: Timeout Sending A Packet";
			 case 92: return "Packeter: Received Sequence Number Out Of Order";
			 case 93: return "Packeter: Parsing Packet And Found Start Before The End";
			 case 94: return "Packeter: Parsing Packet And Found Packet With Odd Number Of Bytes";
			 case 95: return "Packeter: Parsing Packet, Overflowed Max Packet";
			 case 96: return "Packeter: Parsing Packet, Found End Before Checksum";
			 case 97: return "Packeter: Parsing Packet, Invalid Checksum";
			 case 100: return "Serial: Invalid Port";
			 case 101: return "Serial: Invalid Baud Rate";
			 case 102: return "Serial: Invalid Number of Bits";
			 case 103: return "Serial: Invalid Parity";
			 case 104: return "Serial: Invalid Number of Stop Bits";
			 case 105: return "Serial: Invalid Control Flow";
			 case 106: return "Serial: UART Overrun";
			 case 107: return "Serial: Parity Error From UART";
			 case 108: return "Serial: UART Framing Error";
			 case 150: return "IBC: Timeout";
			 case 151: return "Serial: IBC I/O Error";
			 case 152: return "Serial: IBC Try Again"; 
			 case 153: return "Serial: IBC Out of Memory";
			 case 154: return "Serial: IBC Bad Address";
			 case 155: return "Serial: IBC No Such Device";
			 case 156: return "Serial: IBC Invalid Argument";
			 case 157: return "Serial: IBC Connection Timeout"; 
			 case 158: return "IBC: Checksum Error";
			 case 159: return "IBC: Length Error";
			 // This is an empty string, not null, so the result can be concatenated or compared
			 // without a null check.
			 default: return "";
		 }			
	}
};
