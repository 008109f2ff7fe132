/*
 * Turns channel-power packets into frames. A type-0 packet carries the channel frequencies as
 * doubles, which are stored for later. Types 1, 2, 4 and 8 carry one float power per channel,
 * which is paired with those frequencies into a ChannelPowerFrame, and other types go to the base
 * handler.
 */
package sg.com.pellevio.mrxapi.measurements;

import java.util.ArrayList;
import java.util.List;

import sg.com.pellevio.mrxapi.MrxReceiver.MeasurementTypes;
import sg.com.pellevio.mrxapi.Packet;
import sg.com.pellevio.mrxapi.ReceiverCom;
import sg.com.pellevio.mrxapi.frames.ChannelPowerFrame;
import sg.com.pellevio.mrxapi.frames.FrameBase;

public class ChannelPower extends Measurement
{
	public static final int RESULT_CW_POWER_TRACE = 2;
	public static final int COUNT = 18;

	private List<Double> _channels;
	
	public ChannelPower(ReceiverCom receiver, int measNum)
	{
		super(receiver, measNum);
		_channels = new ArrayList<Double>(50);
		super.createMeasurement(MeasurementTypes.CHANNEL_POWER);
	}

	@Override
	public List<FrameBase> handlePacket(Packet packet)
	{
		int resultType = packet.Arg & 0xF;
		int measId = packet.Arg >> 4;
		int frameType = 0;
		List<FrameBase> ret = new ArrayList<FrameBase>(2);
		
		switch (resultType)
		{
		case 0:
			{
				_channels.clear();
				// Counts 8-byte doubles, e.g. 40 bytes give 5 frequencies, replacing the previous
				// list.
				int n = packet.Data.remaining() / 4 / 2;
				for (int ii = 0; ii < n; ++ii)
				{
					_channels.add(packet.Data.getDouble());
				}
				return ret;
			}
		case 1:
			frameType = FrameBase.FRAME_CHANNEL_POWER_LIST;
			break;
		case 2:
			frameType = FrameBase.FRAME_CHANNEL_POWER_TRACE;
			break;
		case 4:
			frameType = FrameBase.FRAME_CW_POWER_LIST;
			break;
		case 8:
			frameType = FrameBase.FRAME_CW_POWER_TRACE;
			break;
		default:
			return super.handlePacket(packet);
		}

		ChannelPowerFrame f = new ChannelPowerFrame(_receiver._deviceId, measId, frameType);
		// Each power value is 4 bytes.
		f.N = (short)(packet.Data.remaining() / 4);
		
		// If the power count differs from the stored frequency list, no frame is made, e.g. 5
		// frequencies with 24 bytes (6 powers), or any powers before a type-0 packet.
		if ((_channels.size() != f.N))
			return ret;

		f.Frequency = new Double[f.N];
		
		f.Frequency = _channels.toArray(f.Frequency);
		f.Power = new float[f.N];
		for (int i=0; i < f.N; i++)
			f.Power[i] = packet.Data.getFloat();
		ret.add(f);
		return ret;
		
	}
}
