/*
 * Holds a power spectrum (a Start value, a Span and N power samples) and converts it to and from a
 * binary payload and a CSV row. The binary layout puts N before Span, and both toBytes and
 * fromBytes follow that order. N also sets how many sample columns headers() and toString()
 * produce.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;

public class SpectrumFrame
	extends FrameBase
{
	/**
	 * Constructor
	 */
	public SpectrumFrame(int deviceId, int measurementId)
	{
		super(deviceId, measurementId);
	}

	// instance variables unique to a spectrum frame
	public double Start;
	public float Span;
	public short N;
	public float[] SpectrumArray;

	/*
	 * (non-Javadoc)
	 * @see sg.com.pellevio.mrxapi.frames.FrameBase#toBytes()
	 */
	@Override
	public ByteBuffer toBytes()
	{
		// The payload size is 8 for Start, 2 for N and 4 for Span, plus 4 per sample; N = 100
		// gives 414 bytes. SpectrumArray must hold at least N values.
		ByteBuffer buffer = getBuffer(14 + (N * 4));
		buffer.putDouble(Start);
		buffer.putShort(N);
		buffer.putFloat(Span);
		for ( int i = 0; i < N; i++ )
		{
			buffer.putFloat(SpectrumArray[i]);
		}
		buffer.flip();
		return buffer;
	}

	/*
	 * (non-Javadoc)
	 * @see sg.com.pellevio.mrxapi.frames.FrameBase#fromBytes(java.nio.ByteBuffer)
	 */
	@Override
	public void fromBytes(ByteBuffer data)
	{
		Start = data.getDouble();
		N = data.getShort();
		Span = data.getFloat();
		
		// The array is sized from the received count, so a negative N read from the stream makes
		// this allocation throw NegativeArraySizeException.
		SpectrumArray = new float[N];
		for ( int i = 0; i < N; i++ )
		{
			SpectrumArray[i] = data.getFloat();
		}
	}

	@Override
	public String headers()
	{
		StringBuilder sb = new StringBuilder(200);
		sb.append("Start");
		sb.append("," + "N");
		sb.append(",Span");
		for ( int i = 0; i < N; i++ )
		{
			sb.append("," + "Power[" + i + "]");
		}
		return sb.toString();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(100);
		sb.append(Start);
		sb.append("," + N);
		sb.append("," + Span);
		// The pattern #.0 prints one decimal place and no leading zero below one, e.g. -72.46
		// prints as -72.5 and 0.5 prints as .5.
		DecimalFormat df = new DecimalFormat("#.0");
		for ( int i = 0; i < N; i++ )
		{
			sb.append(", " + df.format(SpectrumArray[i]));
		}
		return sb.toString();
	}

	@Override
	public int frameType()
	{
		return FRAME_SPECTRUM;
	}
}
