package sg.com.pellevio.mrxapi.measurements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import sg.com.pellevio.mrxapi.MrxReceiver.MeasurementTypes;
import sg.com.pellevio.mrxapi.Packet;
import sg.com.pellevio.mrxapi.ReceiverCom;
import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.frames.TimestampFrame;
import sg.com.pellevio.mrxapi.frames.UmstScMultipathTopNFrame;
import sg.com.pellevio.mrxapi.frames.UmtsCarrierFrame;
import sg.com.pellevio.mrxapi.frames.UmtsPrimarySchScanFrame;
import sg.com.pellevio.mrxapi.frames.UmtsSIBFrame;
import sg.com.pellevio.mrxapi.frames.UmtsScramblingCodeListFrame;
import sg.com.pellevio.mrxapi.frames.UmtsScramblingCodeTopNFrame;
import sg.com.pellevio.mrxapi.frames.UmtsZoomedCPICH;

/**
 * The Umts measurement.
 *
 * 
 */
public class Umts extends Measurement
{

	//
	// Measurement parameter properties
	//

	/**
	 * The carrier frequency property.
	 */
	public static final int CENTER_FREQUENCY = 13;

	public static final int CARRIER_TRACKING = 249;

	// Narrow Results
	/**
	 * Zoomed CPICH span.
     */
	public static final int ZOOMED_SPAN = 6002;

	/**
	 * Scrambling Code (Enhanced) Multipath Displays.
     */
	public static final int TOP_N = 6012;

	//
	// Packet result masks
	//

	/**
	 * Only used to pass a timestamp.
     */
	public static final int RESULT_TIME_STAMP = 1;

	/**
	 * The carrier frame.
     */
	public static final int RESULT_CARRIER_FRAME = 2;

	/**
	 * Primary Scan.
     */
	public static final int RESULT_PRIMARY_SCAN = 4;

	/**
	 * Top N Scrambling Code.
     */
	public static final int RESULT_TOPN_SCRAMBLING_CODES = 16;

	/**
	 * List Scrambling Code.
     */
	public static final int RESULT_LIST_SCRAMBLING_CODES = 8;

	/**
	 * Top N Scrambling Code Enhanced Multipath.
     */
	public static final int RESULT_TOPN_ENHANCED_MULTIPATH = 64;

	/**
	 * List Scrambling Code Enhanced Multipath.
     */
	public static final int RESULT_LIST_ENHANCED_MULTIPATH = 128;

	/**
	 * Carrier zoom CPICH.
     */
	public static final int RESULT_ZOOMED_CPICH = 32;

	/**
	 * Master Information Block / System Information Block.
     */
	public static final int RESULT_MIBSIB = 256;


	private float _io;

	/**
	 * Initializes a new instance of the Umts class.
	 *
	 * @param receiver The parent receiver instance.
	 * @param measNum The measurement id assigned to this measurement.
     */
	public Umts(ReceiverCom receiver, int measNum)
	{
		super(receiver, measNum);
		super.createMeasurement(MeasurementTypes.UMTS);
	}

	/**
	 * Handles a packet associated with this measurement and returns the resulting frames.
	 *
	 * @param packet The packet to process (only packet types associated with this measurement are passed).
	 * @return The frames built from the packet.
	 */
	@Override
	public List<FrameBase> handlePacket(Packet packet)
	{
		// Same split as in Test: low 4 bits are the result type, the rest is the measurement id.
		int resultType = packet.Arg & 0xF;
		int measId = packet.Arg >> 4;

		ByteBuffer data = packet.Data;
		List<FrameBase> ret = new ArrayList<>(1);

		// Empty packets are answered with an empty list before the switch, so they never reach the
		// base class handler, whatever their type.
		if (!data.hasRemaining())
		{
			return ret;
		}

		switch (resultType)
		{
			case 0x00:
			{
				TimestampFrame f = new TimestampFrame(_receiver._deviceId, measId, FrameBase.FRAME_3G_TIMESTAMP);
				f.TimeStamp = data.getFloat();
				ret.add(f);
			} break;

			case 0x01:
			{
				UmtsCarrierFrame f = new UmtsCarrierFrame(_receiver._deviceId, measId);
				f.getPacketData(data);

				// Fill in some properties not in the packet.
				f.Carrier = (Double)_measurementProperties.get(CENTER_FREQUENCY);

				Object v = _measurementProperties.get(CARRIER_TRACKING);

				if (v == null)
				{
					v = (Double)0.0;
				}

				// Tracking value 1.0 maps to state 2 and anything else to 0; an unset property
				// counts as 0.0.
				f.CarrierFrequencyState = (byte)(((Double)v == 1.0) ? 2 : 0);

				ret.add(f);
			} break;

			// These result types carry only an Io value. It is cached and applied to later primary
			// scan, top N, list and zoomed CPICH frames, so those frames show the most recent Io
			// received, or 0 if none has arrived.
			case 0x02:
			case 0x04:
			case 0x07:
			case 0x0A:
			{
				_io = data.getFloat();
			} break;

			case 0x03:
			{
				UmtsPrimarySchScanFrame f = new UmtsPrimarySchScanFrame(_receiver._deviceId, measId);
				f.Io = _io;
				f.getPacketData(data);
				ret.add(f);
			} break;

			case 0x05: // Top N Scrambling Code
			{
				UmtsScramblingCodeTopNFrame f = new UmtsScramblingCodeTopNFrame(_receiver._deviceId, measId);
				f.TopNIo = _io;
				f.getPacketData(data);
				// Fill in some properties not in the packet.
				f.Carrier = 0.0;
				Object v = _measurementProperties.get(CENTER_FREQUENCY);
				if (v != null)
				{
					f.Carrier = (Double)v;
				}
				ret.add(f);
			} break;

			case 0x06:
			case 0x09:
			{
				// NOTE: This check is for odd packets that are sometimes received
				// by the measurement with only one SCXYZ entry and no
				// measurement data. Not sure why this happens.
				if (data.remaining() < 2)
				{
					break;
				}

				// Result 0x09 produces frame type 61 and 0x06 produces 60; both are parsed by the
				// same frame class.
				int frameType = (resultType == 0x09) ? FrameBase.FRAME_3G_SC_MULTIPATH_LIST : FrameBase.FRAME_3G_SC_MULTIPATH_TOP_N;

				UmstScMultipathTopNFrame f = new UmstScMultipathTopNFrame(_receiver._deviceId, measId, frameType);
				f.getPacketData(data);
				ret.add(f);
			} break;

			case 0x08:
			{
				UmtsScramblingCodeListFrame f = new UmtsScramblingCodeListFrame(_receiver._deviceId, measId);
				f.ListIo = _io;
				f.getPacketData(data);

				// Fill in some properties not in the packet.
				f.Carrier = 0.0;
				Object v = _measurementProperties.get(CENTER_FREQUENCY);
				if (v != null)
				{
					f.Carrier = (Double)v;
				}

				ret.add(f);
			} break;

			case 0x0B:
			{
				UmtsZoomedCPICH f = new UmtsZoomedCPICH(_receiver._deviceId, measId);
				f.IO = _io;

				// The span must be set before getPacketData; it defaults to 30.0 when ZOOMED_SPAN
				// was never set.
				Object zoomedSpan = _measurementProperties.get(ZOOMED_SPAN);

				if (zoomedSpan == null)
					f.Span = 30.0f;
				else
					f.Span = ((Double)zoomedSpan).floatValue();

				f.getPacketData(data);
				ret.add(f);
			} break;

			case 0x0C:
			{
				UmtsSIBFrame f = new UmtsSIBFrame(_receiver._deviceId, measId);
				f.getPacketData(data);
				ret.add(f);
			} break;

			default:
				return super.handlePacket(packet);
		}

		return ret;
	}
}
