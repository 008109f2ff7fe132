/*
 * Defines integer status codes for malformed or unmatched protocol messages and for receiver
 * connection problems, and turns each code into readable text. Codes for one message type share a
 * multiple of ten as base, and that base always marks an invalid length, for example 20 for Add
 * Measurement. Codes from 1000 cover finding and talking to the receiver. getMessage is a pure
 * lookup that keeps no state.
 */
package sg.com.pellevio.mrxapi;

public class Errors {
	
	/**
	 * Zero means success, reported as "No Error.".
	 */
	public static final int NO_ERROR = 0;

	/**
	 * Device add uses 10 and 11 and device delete uses 70 and 71, though the measurement codes sit
	 * between them in the list.
	 */
	public static final int ADD_DEVICE_LENGTH = 10;
	public static final int ADD_DEVICE_DUPLICATE_ID = 11;
	public static final int DELETE_DEVICE_LENGTH = 70;
	public static final int DELETE_DEVICE_ID = 71;
	public static final int ADD_MEAS_LENGTH = 20;
	public static final int ADD_MEAS_DEVICE = 21;
	public static final int ADD_MEAS_DUPLCATE_ID = 22;
	public static final int DELETE_MEAS_LENGTH = 30;
	public static final int DELETE_MEAS_DEVICE = 31;	
	public static final int DELETE_MEAS_ID = 32;
	public static final int START_MEAS_LENGTH = 40;
	public static final int START_MEAS_DEVICE = 41;
	public static final int STOP_MEAS_LENGTH = 50;
	public static final int STOP_MEAS_DEVICE = 51;
	public static final int SET_DEVICE_PARM_LENGTH = 60;
	public static final int SET_DEVICE_PARM_DEVICE = 61;
	/**
	 * Measurement commands take bases 100, 110 and 120. Code 121 is the second length error for
	 * parameter payloads that are not a multiple of 8 bytes.
	 */
	public static final int MEAS_COMMAND_LENGTH = 100;
	public static final int MEAS_COMMAND_DEVICE = 101;
	public static final int MEAS_COMMAND_MEAS = 102;
	public static final int MEAS_COMMAND_MASK_LENGTH  = 110;
	public static final int MEAS_COMMAND_SET_LENGTH = 120;
	public static final int MEAS_COMMAND_SET_LENGTH2 = 121;

	/**
	 * Code 1000 means the port search goes on, while 1001 means it has stopped.
	 */
	public static final int NO_RECEIVER_FOUND_TRYING = 1000;
	public static final int NO_RECEIVER_FOUND = 1001;
	public static final int RECEIVER_INTERRUPTED = 1002;

	/**
	 * Every constant above has its own case, and each case returns, so their order has no effect.
	 * Any other value, such as 5 or 1003, leaves the switch through default and gets "Undefined
	 * error.".
	 */
	public static String getMessage(int error) {
		
		switch (error) {

		case NO_ERROR:
			return "No Error.";
		case ADD_DEVICE_LENGTH:
			return "Invalid length on Add Device message.";
		case ADD_DEVICE_DUPLICATE_ID:
			return "Invalid Device Id, duplicate.";
		case ADD_MEAS_LENGTH:
			return "Invalid length on Add Measurement message.";
		case ADD_MEAS_DEVICE:
			return "Invalid Device Id on Add Measurement message, not found.";
		case ADD_MEAS_DUPLCATE_ID:
			return "Invalid Measurement Id on Add Measurement message, duplicate.";
		case DELETE_MEAS_LENGTH:
			return "Invalid length on Delete Measurement message.";
		case DELETE_MEAS_DEVICE:
			return "Invalid Device Id on Delete Measurement message, not found.";
		case DELETE_MEAS_ID:
			return "Invalid Measurement Id on Delete Measurement message, not found.";
		case START_MEAS_LENGTH:
			return "Invalid length on Start Measurement message.";
		case START_MEAS_DEVICE:
			return "Invalid Device Id on Start Measurement message, not found.";
		case STOP_MEAS_LENGTH:
			return "Invalid length on Stop Measurement message.";
		case STOP_MEAS_DEVICE:
			return "Invalid Device Id on Stop Measurement message, not found.";
		case SET_DEVICE_PARM_LENGTH:
			return "Invalid lenght for Set Device Parameter message.";
		case SET_DEVICE_PARM_DEVICE:
			return "Invalid Device Id on Set Device Parameter message, not found.";
		case DELETE_DEVICE_LENGTH:
			return "Invalid length on Delete Device message.";
		case DELETE_DEVICE_ID:
			return "Invalid Device Id, not found.";
		case MEAS_COMMAND_LENGTH:
			return "Invalid lenght on Measurement Command message.";
		case MEAS_COMMAND_DEVICE:
			return "Invalid Device Id on Measurement command message, not found.";
		case MEAS_COMMAND_MEAS:
			return "Invalid Measurement Id on Measurement command message, not found.";
		case MEAS_COMMAND_MASK_LENGTH:
			return "Invalid length on Set Result Mast message.";
		case MEAS_COMMAND_SET_LENGTH:
			return "Invalid length on Set Measurement Parameter message.";
		case MEAS_COMMAND_SET_LENGTH2:
			return "Invalid length on Set Measurement Parameter message, not a multiple of 8 bytes.";
		case NO_RECEIVER_FOUND:
			return "No port for receiver found, giving up.";
		case NO_RECEIVER_FOUND_TRYING:
			return "No port for a receiver found, will keep trying for 60 seconds.";
		case RECEIVER_INTERRUPTED:
			return "Communication with receiver interrupted.";
		default:
			break;
		}
		
		return "Undefined error.";
	}
}
