/*
 * Decodes CDMA measurement packets into frames: the low four bits of the packet argument select
 * the result kind, and the remaining bits give the measurement id. An Io value sent in its own
 * packet is kept and copied into later pilot frames. Multipath frames take their carrier from the
 * CENTER_FREQUENCY measurement property, and unrecognised kinds go to the base handler.
 */
package sg.com.pellevio.mrxapi.measurements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import sg.com.pellevio.mrxapi.MrxReceiver.MeasurementTypes;
import sg.com.pellevio.mrxapi.Packet;
import sg.com.pellevio.mrxapi.ReceiverCom;
import sg.com.pellevio.mrxapi.frames.CdmaAllPilotsFrame;
import sg.com.pellevio.mrxapi.frames.CdmaCarrierFrame;
import sg.com.pellevio.mrxapi.frames.CdmaPilotTopNListMultipathFrame;
import sg.com.pellevio.mrxapi.frames.CdmaSIBFrame;
import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.frames.TimestampFrame;

public class Cdma extends Measurement {
	
	//measurement hub types
	public static final int CENTER_FREQUENCY = 13;
	public static final int NUM_OFFSETS = 236;
	public static final int ONE_X_EVDO = 238;

	//measurement types
	public static final int RESULT_PIOLT_TOPN		= 16;
	public static final int RESULT_SIB				= 256;


	/**
	 * Last Io from a type-9 packet; it stays 0 until one arrives.
	 */
	private float _io;
	
	public Cdma(ReceiverCom receiver, int measNum)
	{
		super(receiver, measNum);
		super.createMeasurement(MeasurementTypes.CDMA);
	}
	
	@Override
	public List<FrameBase> handlePacket(Packet packet)
	{
		// E.g. Arg 0x53 gives result type 3 and measurement id 5.
		int resultType = packet.Arg & 0xF;
		int measId = packet.Arg >> 4;
		ByteBuffer data = packet.Data;
		List<FrameBase> ret = new ArrayList<FrameBase>(2); 
		
		// An empty payload returns an empty list, even for kinds the base handler would take.
		if (!data.hasRemaining())
			return ret;

		switch (resultType)
		{
			case 0:
				{
					TimestampFrame f = new TimestampFrame(_receiver._deviceId, measId, FrameBase.FRAME_CDMA_TIMESTAMP);
					f.TimeStamp = data.getFloat();
					ret.add(f);
				}
				break;
	
			case 1:
				{
					CdmaCarrierFrame f = new CdmaCarrierFrame(_receiver._deviceId, measId);
					f.getPacketData(data);
					ret.add(f);
				}
				break;
	
			case 2:
				{
					CdmaAllPilotsFrame f = new CdmaAllPilotsFrame(_receiver._deviceId, measId);
					f.Io = _io;
					f.getPacketData(data);
					ret.add(f);
				}
				break;
	
			case 3:
			case 4:
				{
					// Types 3 and 4 share one frame class and differ only in frame type.
					int frameType = (resultType == 3) ? FrameBase.FRAME_CDMA_PILOT_TOP_N_MULTIPATH : FrameBase.FRAME_CDMA_PILOT_LIST_MULTIPATH;
					CdmaPilotTopNListMultipathFrame f = new CdmaPilotTopNListMultipathFrame(_receiver._deviceId, measId, frameType);
					f.Io = _io;
					f.getPacketData(data);
					// The carrier stays 0 unless the property is set; a set value must be a Double
					// or the cast throws.
					f.Carrier = 0;
					Object value = _measurementProperties.get( CENTER_FREQUENCY );
					if (value != null)
						f.Carrier = (Double)value;
					ret.add(f);
				}
				break;
				
			case 9:
				// Produces no frame; the value only affects later pilot frames.
				_io = data.getFloat();
				break;
			case 10:
			{
				CdmaSIBFrame f = new CdmaSIBFrame(_receiver._deviceId, measId);
				f.getPacketData(data);
				ret.add(f);
			}
			break;
			default:
				return super.handlePacket(packet);
		}
		return ret;
	}	
}
