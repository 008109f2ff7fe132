/*
 * Decodes GSM measurement result packets from the receiver into frame objects and keeps the
 * frequency-range and top-N settings for this measurement. The setters cache a value locally and
 * pass it on through setProperty. handlePacket later reads start and stop back from the inherited
 * property map to give the all-BCH frame its frequency range. Each packet's Arg splits into a
 * result type, which picks the frame class, and a measurement id. Result types not handled here go
 * to the base class.
 */
package sg.com.pellevio.mrxapi.measurements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import sg.com.pellevio.mrxapi.MrxReceiver.MeasurementTypes;
import sg.com.pellevio.mrxapi.Packet;
import sg.com.pellevio.mrxapi.ReceiverCom;
import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.frames.GsmAllBchFrame;
import sg.com.pellevio.mrxapi.frames.GsmBchTopNListFrame;
import sg.com.pellevio.mrxapi.frames.GsmFreqErrorFrame;
import sg.com.pellevio.mrxapi.frames.GsmMultipathBchTopNListFrame;
import sg.com.pellevio.mrxapi.frames.GsmSIBFrame;
import sg.com.pellevio.mrxapi.frames.GsmTopNListBsicFrame;
import sg.com.pellevio.mrxapi.frames.TimestampFrame;

public class Gsm extends Measurement
{
	/**
	 * Property keys passed to setProperty; START and STOP are also the keys handlePacket looks up
	 * in the property map.
	 */
	public static final int START = 552;
	public static final int STOP = 553;
	public static final int TOP_N = 555;
	public static final int MIB_SIB = 123;
	public static final int RESULT_GSM_TOP_N_BCH_BSIC = 8;
	public static final int RESULT_GSM_SYS_INFO_TOP_N = 256;

	/**
	 * Local copies of the last values set; the getters return these, not anything read back from
	 * the receiver.
	 */
	private double startFreq;
	private double stopFreq;
	private double topn;
	
	public Gsm(ReceiverCom receiver,int measNum)
	{
		super( receiver, measNum);		
		super.createMeasurement(MeasurementTypes.GSM_BCH);
	}
	
	public double getStartFreq() 
	{
		return startFreq;
	}
	public void setStartFreq(double value) 
	{
		startFreq = value;
		this.setProperty(START, value);
	}

	public double getStopFreq() 
	{
		return stopFreq;
	}
	public void setStopFreq(double value) 
	{
		stopFreq = value;
		this.setProperty(STOP, value);
	}

	public double getTopn() 
	{
		return topn;
	}
	public void setTopn(double value) 
	{
		topn = value;
		this.setProperty(TOP_N, value);
	}

	public List<FrameBase> handlePacket(Packet packet)
	{
		// The low four bits give the result type and the remaining bits the measurement id; for
		// example Arg 0x35 gives result type 5 and id 3.
		int resultType = packet.Arg & 0x0f;
		int measId= packet.Arg >> 4;
		
		ByteBuffer data = packet.Data;		
		List<FrameBase> ret = new ArrayList<FrameBase>(1);
		
		// An empty payload returns an empty list before the switch, so such packets never reach
		// the base class either.
		if (!data.hasRemaining())
			return ret;

		switch (resultType) 
		{
		case 0: 	
			{
				TimestampFrame f = new TimestampFrame(_receiver._deviceId,measId,FrameBase.FRAME_GSM_BCH_TIMESTAMP);		
				f.TimeStamp = data.getFloat();
				ret.add(f);
				break;
			}
			
		case 1: 
			{					
				GsmAllBchFrame f = new GsmAllBchFrame(_receiver._deviceId,measId);
				// A missing start counts as 0 and a missing stop gives a span of 0; stored values
				// must be Double or the casts throw ClassCastException. With start 935e6 and stop
				// 960e6 the span is 25e6, narrowed to float, and with only a stop stored the span
				// is the stop itself.
				Object start = _measurementProperties.get(Gsm.START);
				if(start == null)
					f.Start = 0.0;
				else 
					f.Start = (Double)start;
				
				Object stop = _measurementProperties.get(Gsm.STOP);
				if(stop == null)
					f.Span = 0;
				else
					f.Span = (float)((Double)stop - f.Start);
				
				f.getPacketData(data);
				ret.add(f);
				break;
			}
			
		case 2: 
		case 3: 
			{					
				// In each paired case the even result type gives the list frame and the odd one
				// the top-N frame, both built by the same frame class.
				int frameType = (resultType == 2) ? FrameBase.FRAME_GSM_BCH_LIST : FrameBase.FRAME_GSM_BCH_TOP_N;
				GsmBchTopNListFrame f = new GsmBchTopNListFrame(_receiver._deviceId,measId,frameType);				
				f.getPacketData(data);
				ret.add(f);
				break;
			}
			
		case 4:
		case 5: 
			{				
				int frameType = (resultType == 4) ? FrameBase.FRAME_GSM_BCH_LIST_BSIC : FrameBase.FRAME_GSM_BCH_TOP_N_BSIC;
				GsmTopNListBsicFrame f = new GsmTopNListBsicFrame(_receiver._deviceId,measId,frameType);
				f.getPacketData(data);
				ret.add(f);
				break;
			}
			
		case 6:
		case 7:
			{		
				int frameType = (resultType == 6) ? FrameBase.FRAME_GSM_MULTIPATH_BCH_LIST : FrameBase.FRAME_GSM_MULTIPATH_BCH_TOP_N;
				GsmMultipathBchTopNListFrame f = new GsmMultipathBchTopNListFrame(_receiver._deviceId,measId,frameType);				
				f.getPacketData(data);
				ret.add(f);
				break;
			}
		   
			
		case 8:
		case 9:
			{		
				int frameType = (resultType == 8) ? FrameBase.FRAME_GSM_LIST_SIB : FrameBase.FRAME_GSM_TOPN_SIB;
				GsmSIBFrame f = new GsmSIBFrame(_receiver._deviceId,measId,frameType);				
				f.getPacketData(data);
				ret.add(f);
				break;
			}

		case 10:
		case 11:
			{		
				int frameType = (resultType == 10) ? FrameBase.FRAME_GSM_LIST_ERROR : FrameBase.FRAME_GSM_TOPN_ERROR;
				GsmFreqErrorFrame f = new GsmFreqErrorFrame(_receiver._deviceId,measId,frameType);				
				f.getPacketData(data);
				ret.add(f);
				break;
			}

			
		default:
			{
				// Result types 12 to 15 end up here.
				ret = super.handlePacket(packet); 
				break;
			}
		}
		
		return ret;
	}
}
