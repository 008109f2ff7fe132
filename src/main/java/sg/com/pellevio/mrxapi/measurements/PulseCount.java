package sg.com.pellevio.mrxapi.measurements;

import java.util.ArrayList;
import java.util.List;

import sg.com.pellevio.mrxapi.MrxReceiver.MeasurementTypes;
import sg.com.pellevio.mrxapi.Packet;
import sg.com.pellevio.mrxapi.ReceiverCom;
import sg.com.pellevio.mrxapi.frames.ExtPulseFrame;
import sg.com.pellevio.mrxapi.frames.FrameBase;

/**
 * Generic represent to handle pulse count measurement
 * 
 * 
 */
public class PulseCount extends Measurement {

	/**
	 * Builds a new measurement on the given receiver
	 * 
	 * @param receiver Receiver associated with measurement
	 * @param measNum Measurement ID
	 */
	public PulseCount(ReceiverCom receiver, int measNum) {
		super(receiver, measNum);
		super.createMeasurement(MeasurementTypes.PULSE_COUNT);
		ResultMask = (1 << 0);
	}

	/**
	 * Handles a general packet dispatched from receiver to the PC. The packet
	 * type handled is the pulse count result
	 * 
	 * @param packet Full packet pending to convert into a measurement frame
	 * @return ExtPulseFrame to support the packet or the base handling result
	 */
	@Override
	public List<FrameBase> handlePacket(Packet packet) {
		// The low 4 bits of Arg give the result type and the remaining bits give the measurement
		// id. For example, Arg 0x51 gives type 1 and id 5.
		int resultType = packet.Arg & 15;
		int measId = packet.Arg >> 4;

		// Type 1 carries a 64-bit count read at Data's current position. Every other type goes to
		// the base handler.
		if (resultType == 1) {
			ExtPulseFrame pulseFrame = new ExtPulseFrame(_receiver._deviceId, measId);
			pulseFrame.Count = packet.Data.getLong();

			List<FrameBase> ret = new ArrayList<FrameBase>(1);
			ret.add(pulseFrame);
			return ret;
		}

		return super.handlePacket(packet);
	}

}
