/*
 * Routes receiver control and data calls to the K2WinLibrary native driver instead of a device
 * link. The scalar parameter overloads box their value and pass it to private Object-taking
 * methods, which widen Integer, Float and Double to double and map Boolean to 1 or 0 before one
 * native call; any other type returns false. Measurement parameter ids 3063 to 3073, except 3069,
 * are stored on the local data source record and never reach the driver. The acknowledgement,
 * boot, GPS, 1PPS, lock and generic command methods do nothing and report true.
 */
package sg.com.pellevio.mrxapi;

import java.nio.ByteBuffer;
import java.util.Date;

import k2win.K2WinLibrary;

import org.bridj.Pointer;

import sg.com.pellevio.common.Port;

public class ReceiverComLocal extends ReceiverCom {

	protected ReceiverComLocal(String port, int deviceId) {
		super(port, deviceId);
	}

	@Override
	public boolean sendDriverParameter(int parameterId, float dataValue) {
		return sendDriverParameter(parameterId, new Float(dataValue));
	}

	@Override
	public boolean sendDriverParameter(int parameterId, double dataValue) {
		return sendDriverParameter(parameterId, new Double(dataValue));
	}

	@Override
	public boolean sendDriverParameter(int parameterId, int dataValue) {
		return sendDriverParameter(parameterId, new Integer(dataValue));
	}

	@Override
	public boolean sendDriverParameter(int parameterId, boolean dataValue) {
		return sendDriverParameter(parameterId, new Boolean(dataValue));
	}

	/**
	 * Shared by the four public driver overloads; the boxed type picks the conversion, so a
	 * Boolean true is sent as 1.0 and an int 7 as 7.0. The result is whatever
	 * vdSetDriverParameter2 returns.
	 */
	private boolean sendDriverParameter(int parameterId, Object dataValue) {
		double value = 0.0;
		if (dataValue instanceof Double)
			value = (Double) dataValue;
		else if (dataValue instanceof Integer)
			value = (Integer) dataValue;
		else if (dataValue instanceof Float)
			value = (Float) dataValue;
		else if (dataValue instanceof Boolean)
			value = ((Boolean) dataValue) ? 1 : 0;
		else
			return false;
		return K2WinLibrary.vdSetDriverParameter2(parameterId, value);
	}

	@Override
	public boolean sendParameter(int measurementId, int parameterId, int index, double dataValue) {
		// Data source parameters are kept locally, all others go to the driver.
		switch(parameterId) {
		// FileType and DataSetIndex take the value through an int cast, so 2.9 is stored as 2; the
		// other fields keep the full double.
		case 3063:
			getDataSource(measurementId).FileType = (int) dataValue;
			return true;
		case 3064:
			getDataSource(measurementId).DataSetIndex = (int) dataValue;
			return true;
		case 3065:
			getDataSource(measurementId).Frequency = dataValue;
			return true;
		case 3066:
			getDataSource(measurementId).SamplingRate = dataValue;
			return true;
		case 3067:
			getDataSource(measurementId).Gain = dataValue;
			return true;
		case 3068:
			getDataSource(measurementId).Timestamp = dataValue;
			return true;
		case 3070:
			getDataSource(measurementId).Frequency2 = dataValue;
			return true;
		case 3071:
			getDataSource(measurementId).SamplingRate2 = dataValue;
			return true;
		case 3072:
			getDataSource(measurementId).Gain2 = dataValue;
			return true;
		case 3073:
			getDataSource(measurementId).Timestamp2 = dataValue;
			return true;
		default:
			// Any other id, 3069 included, is boxed as a Double and handed to the private method,
			// which always calls the native measurement setter with the given index.
			return sendParameter(measurementId, parameterId, index, new Double(dataValue));
		}
	}

	@Override
	public boolean sendParameter(int measurementId, int parameterId, int index, float dataValue) {
		// Through the double overload, so the data source ids are kept locally here too.
		return sendParameter(measurementId, parameterId, index, (double) dataValue);
	}

	@Override
	public boolean sendParameter(int measurementId, int parameterId, int index, int dataValue) {
		// Widened to double so an int value for an id such as 3064 sets DataSetIndex locally
		// instead of calling the driver.
		return sendParameter(measurementId, parameterId, index, (double) dataValue);
		}

	@Override
	public boolean sendParameter(int measurementId, int parameterId, int index, double[] dataValue) {
		// Each element goes straight to the private method with its array position as the index,
		// so the index argument is not used and ids 3063 to 3073 are not kept locally; for {1.0,
		// 2.0} index 0 then index 1 are sent. An empty array sends nothing and still returns true.
		for(int i = 0; i < dataValue.length; ++i)
			sendParameter(measurementId, parameterId, i, new Double(dataValue[i]));
		return true;
	}

	@Override
	public boolean sendParameter(int measurementId, int parameterId, int index, int[] dataValue) {
		for(int i = 0; i < dataValue.length; ++i)
			sendParameter(measurementId, parameterId, i, new Integer(dataValue[i]));
		return true;
	}
	@Override
	public boolean sendParameter(int measurementId, int parameterId, int index, boolean dataValue) {
		// Unlike the numeric overloads this skips the local switch, so a boolean is always sent to
		// the driver as 1.0 or 0.0.
		return sendParameter(measurementId, parameterId, index, new Boolean(dataValue));
	}

	/**
	 * The native call's result is discarded; true comes back for any of the four boxed types and
	 * false only for another type.
	 */
	private boolean sendParameter(int measurementId, int parameterId, int index, Object dataValue) {
		double value = 0.0;
		if (dataValue instanceof Double)
			value = (Double) dataValue;
		else if (dataValue instanceof Integer)
			value = (Integer) dataValue;
		else if (dataValue instanceof Float)
			value = (Float) dataValue;
		else if (dataValue instanceof Boolean)
			value = ((Boolean) dataValue) ? 1 : 0;
		else
			return false;
		K2WinLibrary.vdSetMeasurementParameter2(measurementId, parameterId, index, value);
		return true;
	}

	@Override
	public boolean open() {
		// The Port is set on the packeter before _receiver.start receives it, so the started
		// receiver sees this port; the openPort result is not checked and open reports true
		// regardless.
		K2WinLibrary.vdOpenDriver();
		_packeter._port = new Port();
		_packeter._port.openPort(_portName);		// no device to open: marks the link open
		_receiver.start(_packeter);
		return true;
	}

	@Override
	public void close() {
		K2WinLibrary.vdCloseDriver();
		_receiver.close();
	}

	@Override
	public boolean createMeasurement(int measureType, int id) {
		return K2WinLibrary.vdAddMeasurement(measureType, id);
	}

	@Override
	public boolean startMeasurement(int measurementId) {
		return K2WinLibrary.vdStartMeasurement(measurementId);
	}

	@Override
	public boolean singleSweep(int measurementId) {
		return K2WinLibrary.vdSingleSweepMeasurement(measurementId);
	}

	@Override
	public boolean stopMeasurement(int measurementId) {
		return K2WinLibrary.vdStopMeasurement(measurementId);
	}

	@Override
	public boolean pause(int measurementId) {
		return K2WinLibrary.vdPauseMeasurement(measurementId);
	}

	@Override
	public boolean deleteMeasurement(int measurementId) {
		return K2WinLibrary.vdDeleteMeasurement(measurementId);
	}

	@Override
	public boolean setFrameMask(int measurementId, int frameMask) {
		return K2WinLibrary.vdSetFrameMask(measurementId, frameMask);
	}

	@Override
	public boolean sendAckCommand() {
		return true;
	}

	@Override
	public boolean stopAll() {
		return true;
	}

	@Override
	public boolean sendDataHeader(int measurementId,
			double centerFrequency, double sampleRate, double hardwareGain,
			double timeStamp) {
		K2WinLibrary.vdReceiveDataHeader(measurementId, centerFrequency, sampleRate, hardwareGain, timeStamp);
		return true;
	}

	@Override
	public boolean sendData(int measurementId, byte[] data, int len) {
		// The byte array is read as len / 4 ints in ByteBuffer's default big-endian order; with
		// len 10, two ints are copied and the last two bytes are dropped. The native block is
		// released only after vdReceiveData returns.
		Pointer<Integer> pData = Pointer.allocateInts(len / 4);
		ByteBuffer dataBuffer = ByteBuffer.wrap(data);
		for(int i = 0; i < len / 4; ++i) {
			pData.set(i, dataBuffer.getInt());
		}
		K2WinLibrary.vdReceiveData(measurementId, pData, len / 4);
		pData.release();
		return true;
	}

	@Override
	public boolean sendDataEnd(int measurementId) {
		// measurementId is not passed on; the native end call takes no argument.
		K2WinLibrary.vdReceiveDataEnd();
		return true;
	}

	@Override
	public boolean sendBootCommand() {
		return true;
	}

	@Override
	public boolean gpsStart() {
		return true;
	}

	@Override
	public boolean gpsStop() {
		return true;
	}

	@Override
	public boolean setGpsParity(int parity) {
		return true;
	}

	@Override
	public boolean setGpsFlowControl(int flowControl) {
		return true;
	}

	@Override
	public boolean setGpsBaudRate(int baudRate) {
		return true;
	}

	@Override
	public boolean sendGpsCommand(ByteBuffer gpsCommand) {
		return true;
	}

	@Override
	public boolean sendOnePpsTime(int timeStamp, Date gpsTime) {
		return true;
	}

	@Override
	public boolean sendOnePpsDac(int value) {
		return true;
	}

	@Override
	public boolean sendLockControl(int value) {
		return true;
	}

	@Override
	public boolean sendCommand(int command) {
		return true;
	}

	@Override
	public boolean sendCommand(int command, int value) {
		return true;
	}

	@Override
	public boolean sendCommand(int command, int value, int value2) {
		return true;
	}

	@Override
	public boolean sendCommand(int command, ByteBuffer values) {
		return true;
	}
}
