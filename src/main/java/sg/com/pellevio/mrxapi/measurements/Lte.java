/*
 * Decodes LTE measurement result packets into frames and maps some property settings onto several
 * receiver parameters. handlePacket splits Arg into result type and measurement id and picks a
 * frame class by type. When a frame needs them, it reads the bandwidth and antenna-port settings
 * back from the inherited property map. Two pieces of state carry across calls: _channel, set by a
 * type 0x07 packet and used by later delay profile packets, and _narrowBand, set through
 * setProperty and used to keep the bandwidth forced to 1.4e6 while narrowband is on.
 */
package sg.com.pellevio.mrxapi.measurements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import sg.com.pellevio.common.Utils;
import sg.com.pellevio.mrxapi.MrxReceiver.MeasurementTypes;
import sg.com.pellevio.mrxapi.Packet;
import sg.com.pellevio.mrxapi.ReceiverCom;
import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.frames.LTEChanEstFrame;
import sg.com.pellevio.mrxapi.frames.LteChannelFrame;
import sg.com.pellevio.mrxapi.frames.LteCorrFrame;
import sg.com.pellevio.mrxapi.frames.LteDelayProfileFrame;
import sg.com.pellevio.mrxapi.frames.LteMibSibFrame;
import sg.com.pellevio.mrxapi.frames.LtePciListFrame;
import sg.com.pellevio.mrxapi.frames.LtePdCchFrame;
import sg.com.pellevio.mrxapi.frames.LtePowerProfileFrame;
import sg.com.pellevio.mrxapi.frames.LteRsPowerFrame;
import sg.com.pellevio.mrxapi.frames.LteTopNListFrame;

public class Lte extends Measurement
{
	/**
	 * True while narrowband RS mode is on; CHANNEL_BANDWIDTH updates check it.
	 */
	private boolean _narrowBand = false;
	/**
	 * Last channel from a type 0x07 packet; it is 0 until one arrives.
	 */
	private double _channel;

	
	public static final int START_FREQ = 552;
	public static final int STOP_FREQ = 553;
	public static final int CARRIER_FREQ = 554;
	public static final int CHANNEL_BANDWIDTH = 0x1F40;
	public static final int SYNCHRONOUS_FRAMES = 0x1F42;
	public static final int NARROWBAND_RS = 0x1F45;	
	public static final int TOPN = 555;					
	public static final int USER_TOPN = 562;
	public static final int TOPN_WITH_CELL_ID = 0x2329;	
	public static final int USER_WITH_CELL_ID = 0x232A;	
	public static final int MIB_SIB_ENABLE = 0x232C;
	public static final int NUMBER_PCI_SLOTS = 0x232D;
	public static final int NUMBER_PCI_COH = 0x232E;
	public static final int USER_LIST = 550;	
	public static final int DECODE_THRESHOLD = 0x08FE;
	public static final int TYPE = 0x1F43;	
	public static final int CP = 0x1F44;
	public static final int ANTENNAE_PORTS = 0x232B;	
	public static final int GAIN_STATE = 0x1FFA;
	public static final int GAIN_STATE_LOW	= 0x23E2;
	public static final int GAIN_STATE_HIGH = 0x23E3;	

	// Antennae Ports
	public static final int ANTENNAE_PORTS_R0 = 0x00000001;				
	public static final int ANTENNAE_PORTS_R0_R1 = 0x00000003;				
	public static final int ANTENNAE_PORTS_R0_R1_R2_R3 = 0x0000000F;				

	// Measurement results			
	public static final int RESULT_ALL_CHANNELS = 0x02;			
	public static final int RESULT_TOPN_CHANNELS = 0x04;			

	// LTE Type values			
	public static final int LTE_TYPE_FDD = 0x01;				
	public static final int LTE_TYPE_TDD = 0x02;				

	// Cyclic Prefix values
	public static final int CP_NORMAL = 0x00;
	public static final int CP_EXTENDED = 0x01;
	public static final int CP_AUTO = 0x02;


	public Lte(ReceiverCom receiver,int measNum)
	{
		super( receiver,measNum);
		super.createMeasurement(MeasurementTypes.LTE);
	}
	
	public List<FrameBase> handlePacket(Packet packet)
	{
		int resultType = packet.Arg & 0x0f;		
		int measId= packet.Arg >> 4;						

		ByteBuffer data = packet.Data;

		List<FrameBase> ret = new ArrayList<FrameBase>(1);


		if (!data.hasRemaining()) {
			return ret;
		}

		switch (resultType) {

		// Type 0 yields an empty list and leaves the payload unread.
		case 0x00: 	
			break;
			
		case 0x01: 				
		case 0x02: 
			{
				int frameType = (resultType == 0x01) ? FrameBase.FRAME_LTE_TOPN_CHANNELS2 : FrameBase.FRAME_LTE_USER_CHANNELS2;		
				LteTopNListFrame lteFrame = new LteTopNListFrame(_receiver._deviceId,measId, frameType, data);	

				Object bandwidth = _measurementProperties.get(Lte.CHANNEL_BANDWIDTH);
				// 1e7 is the bandwidth used when no CHANNEL_BANDWIDTH property is stored.
				double bw = 1e7;
				if (bandwidth != null)
					bw = (Double) bandwidth;
				lteFrame.setTotalPwr(bw);

				ret.add(lteFrame);
				
				break;
			}
		
		case  0x03:
			{
				// The leading int picks MIB/SIB (0) or PDCCH (1); any other value is consumed and
				// nothing is returned.
				int mibSibResult = data.getInt();
				if(mibSibResult == 0)
				{
					ret.add(LteMibSibFrame.createInstance(_receiver._deviceId, measId, data));					
				}
				else if(mibSibResult == 1)
				{
					LtePdCchFrame frame = new LtePdCchFrame(_receiver._deviceId,measId);		
					frame.getData(data);
					ret.add(frame);
				}
				break;
			}

		case 0x04: 	
		case 0x05: 			
		case 0x0c:																																			
			{		
				// This accepts any Number, unlike the Double casts used for bandwidth. With mask
				// 0x3 there are two antennae, so 800 remaining bytes are 200 four-byte values and
				// 100 entries.
				Object RsAntennaePorts = _measurementProperties.get(Lte.ANTENNAE_PORTS);
				
				int portsMask = 1;	// Antennae port R0
				if(RsAntennaePorts != null )
					portsMask = ((Number)RsAntennaePorts).intValue();

				int numAntennae = Utils.numBitsSet(portsMask);
				int numEntries =  (data.remaining()/4 / numAntennae);

				LteRsPowerFrame lteRsPowerFrame;
				
				// 0x04 decodes as RSRQ, 0x05 as RSCINR and 0x0c as RSRP.
				if (resultType == 0x04)
					lteRsPowerFrame = new LteRsPowerFrame(_receiver._deviceId,measId,FrameBase.FRAME_LTE_FULL_RSRQ); 
				
				else if (resultType == 0x05)
					lteRsPowerFrame = new LteRsPowerFrame(_receiver._deviceId,measId,FrameBase.FRAME_LTE_FULL_RSCINR); 
				
				else
					lteRsPowerFrame = new LteRsPowerFrame(_receiver._deviceId,measId,FrameBase.FRAME_LTE_FULL_RSRP); 

				lteRsPowerFrame.getPacketData(numAntennae, numEntries,data);

				ret.add(lteRsPowerFrame);
				
				break;
			}

		case 0x06:
			{
				LtePciListFrame pciListFrame = new LtePciListFrame(_receiver._deviceId,measId);
				Object bandwidth = _measurementProperties.get(Lte.CHANNEL_BANDWIDTH);
				double bw = 1e7;
				if (bandwidth != null)
					bw = (Double) bandwidth;
				
				pciListFrame.getPacketData(bw,data);
				ret.add(pciListFrame);
				break;
			}

		case 0x07:	// Channel used by the following delay profile
			{
				// The channel is only stored and no frame is returned, so a delay profile packet
				// decoded before any 0x07 packet uses a channel of 0.
				_channel = data.getDouble();
				break;
			}


		case 0x08: 			// Delay profile spectrum
			{
				LteDelayProfileFrame lteDelaySpreadFrame = new LteDelayProfileFrame(_receiver._deviceId,measId);
				lteDelaySpreadFrame.getPacketData(_channel, data);
				ret.add(lteDelaySpreadFrame);
				break;
			}

		case 0x09:
			{
				LteCorrFrame lteCorrFrame = new LteCorrFrame(_receiver._deviceId,measId);
				lteCorrFrame.getPacketData(data);
				ret.add(lteCorrFrame);
				break;
			}
		case 0x0a:
			{
				LtePowerProfileFrame ltePowerProfileFrame = new LtePowerProfileFrame(_receiver._deviceId,measId);
				ltePowerProfileFrame.getPacketData(data);
				ret.add(ltePowerProfileFrame);
				break;
			}
		
		case 0x0b:
			{
				LTEChanEstFrame frame = new LTEChanEstFrame(_receiver._deviceId,measId);
				frame.getPacketData(data);
				ret.add(frame);
				break;
			}
		
		case 0x0e:
			{
				LteChannelFrame frame = new LteChannelFrame(_receiver._deviceId,measId);
				frame.getPacketData(data);
				ret.add(frame);
				break;
			}
			
		// Types 0x0d and 0x0f go to the base class.
		default: 
			ret = super.handlePacket(packet); 
			break;	
		}

		return ret;
	}

	
	
	@Override
	public void setProperty(int type, double value) 
	{
		// A carrier frequency is sent as equal start and stop values, for example 1.8e9 for both,
		// and CARRIER_FREQ itself is not forwarded.
		if(type == CARRIER_FREQ)
		{
			super.setProperty(Lte.START_FREQ,value);
			super.setProperty(Lte.STOP_FREQ,value);
		}

		// Handle narrow band LTE
		else if(type == Lte.NARROWBAND_RS)
		{
			// Any positive value turns narrowband on. The three parameters are sent directly
			// rather than through super.setProperty, and NARROWBAND_RS itself is never forwarded.
			if(value > 0.0)
			{
				_narrowBand = true;
				_receiver.sendParameter(measurementId, Lte.CHANNEL_BANDWIDTH, 0, 1.4e6);
				_receiver.sendParameter(measurementId, Lte.NUMBER_PCI_SLOTS, 0, 4.0);
				_receiver.sendParameter(measurementId, Lte.NUMBER_PCI_COH, 0, 8.0);
			}
			else
			{					
				_narrowBand = false;
				// Turning narrowband off resends the stored bandwidth, or 1e7 if none is stored,
				// and sets NUMBER_PCI_SLOTS to 2 and NUMBER_PCI_COH to 4.
				Object  bandwidth = _measurementProperties.get(Lte.CHANNEL_BANDWIDTH);
				double bw = 1e7;
				if (bandwidth != null)
					bw = (Double) bandwidth;
				_receiver.sendParameter(measurementId,Lte.CHANNEL_BANDWIDTH, 0, bw);
				_receiver.sendParameter(measurementId, Lte.NUMBER_PCI_SLOTS, 0, 2.0);
				_receiver.sendParameter(measurementId, Lte.NUMBER_PCI_COH, 0, 4.0);
			}
		}
		else if(type == Lte.CHANNEL_BANDWIDTH)
		{
			// The user bandwidth goes through the base class first; in narrowband the 1.4e6 value
			// is sent after it, so it is the last one the receiver gets.
			super.setProperty(type, value);
			// override the bandwidth if doing narrowband
			if (_narrowBand)
				_receiver.sendParameter(measurementId,Lte.CHANNEL_BANDWIDTH, 0, 1.4e6);
		}
		else if(type == Lte.GAIN_STATE)
		{
			// One gain value sets both the low and high gain states; GAIN_STATE itself is not
			// forwarded.
			_receiver.sendParameter(measurementId, Lte.GAIN_STATE_LOW ,0, value);
			_receiver.sendParameter(measurementId, Lte.GAIN_STATE_HIGH ,0, value);
		}
		else
		{
			super.setProperty(type, value);
		}
	}
}
