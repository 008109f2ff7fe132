/*
 * Holds one zoomed CPICH trace: a run of values over a span centred on zero, described by IO and
 * Start. getPacketData unpacks raw packet words into CPICH. toBytes and fromBytes store IO, Start,
 * Span, a count and the values, and headers and toString render them as comma-separated text.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

import sg.com.pellevio.common.AdsFpunpack;

public class UmtsZoomedCPICH extends FrameBase
{
	public float IO;
	public float Start;
	
	public float Span;
	public short N;
	public float[] CPICH;
	
	public UmtsZoomedCPICH(int deviceId, int measurementId)
	{
		super(deviceId, measurementId);
	}

	public void getPacketData(ByteBuffer data)
	{
		// Span must already be set, since only Start is derived from it here; a Span of 10 gives
		// Start -5.
		Start = Span / -2.0f;
		
		// Each 4-byte word yields two values, so 40 remaining bytes give N = 20, and adsPfunpack
		// fills an array of that size.
		N = (short)((data.remaining() / 4) * 2);
		CPICH = new float[N];
		
		AdsFpunpack.adsPfunpack(data, CPICH);
	}

	@Override
	public String headers()
	{
		StringBuilder sb = new StringBuilder(200);

		sb.append("Io");
		sb.append(", Start");
		sb.append(", Span");
		
		sb.append(", N");

		for (int i = 0; i < N; i++)
		{
			sb.append(",").append("CPICH[" + i + "]");
		}

		return sb.toString();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append(String.format("%.1f", IO));
		sb.append("," + Start);
		sb.append("," + Span);
		
		sb.append("," + N);
		
		for (int i = 0; i < N; i++)
		{
			sb.append(",").append(String.format("%.1f", CPICH[i]));
		}

		return sb.toString();
	}
	
	@Override
	public ByteBuffer toBytes()
	{
		// Allows 12 bytes for IO, Start and Span, 2 for N, then 4 per value.
		ByteBuffer buffer = getBuffer(12 + 2 + (N * 4) * 1);
		
		buffer.putFloat(IO);
		buffer.putFloat(Start);
		buffer.putFloat(Span);
		
		buffer.putShort(N);
		
		for (int i = 0; i < N; i++)
		{
			buffer.putFloat(CPICH[i]);
		}
		
		buffer.flip();
		
		return buffer;		
	}

	@Override
	public void fromBytes(ByteBuffer data)
	{
		IO = data.getFloat();
		Start = data.getFloat();
		Span = data.getFloat();
		
		N = data.getShort();
		
		CPICH = new float[N];
		
		for (int i = 0; i < N; i++)
		{
			CPICH[i] = data.getFloat();
		}
	}

	public int frameType()
	{
		return FRAME_3G_ZOOMED_CPICH;
	}

}
