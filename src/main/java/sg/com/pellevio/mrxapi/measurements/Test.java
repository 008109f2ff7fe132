package sg.com.pellevio.mrxapi.measurements;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import sg.com.pellevio.mrxapi.MrxReceiver.MeasurementTypes;
import sg.com.pellevio.mrxapi.Packet;
import sg.com.pellevio.mrxapi.ReceiverCom;
import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.frames.SpectrumFrame;
import sg.com.pellevio.mrxapi.frames.TestFrequencyFrame;
import sg.com.pellevio.mrxapi.frames.TestPowerFrame;

/**
 * Test is a special measurement that returns power, frequency and spectrum results from the receiver.
 *
 */
public class Test extends Measurement
{
	private double centerFrequency;
	private int sampleRate;
	
	public final static int Parm_CenterFreq = 13;  
	public final static int Parm_Span = 14;  
	public final static int Parm_RBW = 16;		// set resolution bandwidth
	
	public final static int Parm_NumOutputPoints = 94;
	public final static int Parm_FilterBW = 95; // how much BW from each specturm the we keep.
	public final static int Parm_MeasMode = 100;
	public final static int Parm_Arg1 = 101;
	public final static int Parm_Arg2 = 102;
	public final static int Parm_Arg3 = 103;
	public final static int Parm_Arg4 = 104;
	public final static int Parm_TestOnly = 105;
	public final static int Parm_StartPaused = 106;
	public final static int Parm_FftSize = 107;
	public final static int Parm_Decimation = 108;
	public final static int Parm_MeasTag = 200;
	// Preselector state
	// -1 = disabled, use AUTO where possible
	//  0 = enable but turn off if realtime decimation is active
	//  1 = enabled - note preselector will be cancelled if realtime decimation is performed 
	public final static int Parm_Preselector = 264;
	
	// Specify resampling method.
	public final static int Parm_ResampleMethod = 8185;

	// Specify a state for the gain : 0 = AUTOMATIC, 1-N = STEP
	public final static int Parm_GainState = 8186;
	
	public final static int Parm_NumSamples = 31400; // Debug Params are 31400 to 31499
	
	public final static int Parm_ProcMode = 31404;
	
	/**
	 * Initialize the class.
	 *
	 * @param receiver  The parent receiver instance.
	 * @param measNum   The measurement id assigned to this measurement.
	 */
	public Test(ReceiverCom receiver, int measNum)
	{
		super(receiver, measNum);
		super.createMeasurement(MeasurementTypes.TEST);
		ResultMask = 1;
	}
	
	@Override
	public List<FrameBase> handlePacket(Packet packet)
	{
		// The low 4 bits of Arg select the result type and the remaining bits carry the
		// measurement id, e.g. Arg 0x53 gives result type 3 and id 5.
		int resultType = packet.Arg & 0xF;
		int measId = packet.Arg >> 4;
		
		if (resultType == 0)
		{
			int type = packet.Data.getInt();
			
			if (type == 1)
			{
				TestPowerFrame testPowerFrame = new TestPowerFrame(_receiver._deviceId, measId);
				// Skip two fields that are not used here.
				packet.Data.getInt();
				packet.Data.getInt();
				// Center frequency and sample rate are kept across packets because spectrum
				// packets do not carry them; a spectrum parsed before any power packet gets Start
				// and Span of 0.
				centerFrequency = packet.Data.getDouble();
				sampleRate = packet.Data.getInt();
				testPowerFrame.Power = packet.Data.getFloat();
				
				List<FrameBase> ret = new ArrayList<>(1);
				ret.add(testPowerFrame);
				return ret;
			}
			else if (type == 20)
			{
				TestFrequencyFrame testFrequencyFrame = new TestFrequencyFrame(_receiver._deviceId, measId);
				testFrequencyFrame.Frequency = packet.Data.getDouble();
				testFrequencyFrame.Power = packet.Data.getFloat();
				
				List<FrameBase> ret = new ArrayList<>(1);
				ret.add(testFrequencyFrame);
				return ret;
			}
			
			// Unknown test result types yield null, not an empty list.
			return null;
		}
		else if (resultType == 1)
		{
			return parseSpectrum(packet, measId);
		}
			
		return super.handlePacket(packet);
	}
	
	/**
	 * Parses a spectrum frame from a spectrum packet.
	 *
	 * @param packet The spectrum packet.
	 * @param measId The measurement id.
	 * @return A list holding the SpectrumFrame instance.
	 */
	private List<FrameBase> parseSpectrum(Packet packet, int measId)
	{
		SpectrumFrame spectrumFrame = new SpectrumFrame(_receiver._deviceId, measId);

		// N counts whole floats in the buffer capacity, e.g. 4096 bytes gives 1024 points; the
		// value is narrowed to short.
		spectrumFrame.N = (short)(packet.Data.capacity() / 4);
		spectrumFrame.SpectrumArray = new float[spectrumFrame.N];
		
		FloatBuffer fb = packet.Data.asFloatBuffer();
		int i = 0;
		while (fb.hasRemaining())
		{
			spectrumFrame.SpectrumArray[i++] = fb.get();
		}
		
		// The span equals the last sample rate, and the spectrum starts half a span below center,
		// e.g. center 1000e6 and rate 20e6 give Start 990e6.
		spectrumFrame.Span = sampleRate;
		spectrumFrame.Start = centerFrequency - (spectrumFrame.Span / 2.0f);

		List<FrameBase> ret = new ArrayList<>(1);
		ret.add(spectrumFrame);
		return ret;				
	}
}
