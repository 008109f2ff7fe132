/*
 * Holds one scan of scrambling codes on a carrier: per-code Ec/Io, aggregate Ec/Io, relative time
 * and delay spread, plus values derived from them. getPacketData parses a raw packet of five
 * 4-byte fields per code and derives the Eb/Io and Ec columns. toBytes and fromBytes store a
 * fuller layout: Carrier, ListIo and a count, then nine fields per code. headers and toString give
 * matching comma-separated text from the same arrays, so a parser must run before them.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

public class UmtsScramblingCodeListFrame extends FrameBase
{
	/**
	 * Offset added to each Ec/Io value to give the matching Eb/Io value, so -10.0 becomes 11.0721.
	 */
	public static final float EbToEc = 21.0721F;

	public double Carrier;
	public float ListIo;
	public short N;
	public float[] RelativeTime;
	public float[] ScEc;
	public float[] ScAggEc;
	public float[] ScEcIo;
	public float[] ScAggrEcIo;
	public float[] ScEbIo;
	public float[] ScAggrEbIo;
	public float[] DelaySpread;
	public int[] ScramblingCode;
	
	public UmtsScramblingCodeListFrame(int deviceId, int measurementId)
	{
		super(deviceId, measurementId);
	}

	public void getPacketData(ByteBuffer data)
	{
		// With five 4-byte fields, each entry takes 20 bytes, so 100 remaining bytes give N = 5.
		int fieldsPerEntry = (1 + 1 + 1 + 1 + 1); 
		
		/*
		 ** Calculate the number of entries in this measurement
		 */
		
		N = (short)((((data.remaining() / 4) / fieldsPerEntry)));
		
		/*
 		 ** And create the arrays for this measurement
 		 */
		
		RelativeTime = new float[N];
		ScEcIo = new float[N];
		ScEbIo = new float[N];
		ScAggrEcIo = new float[N];
		ScAggrEbIo = new float[N];
		DelaySpread = new float[N];
		ScramblingCode = new int[N];
		ScEc = new float[N];
		ScAggEc = new float[N];
		
		/*
		** Now get each entry (and fill them in)
		*/

		
		for (int i = 0; i < N; i++)
		{

			// Packet order is code, Ec/Io, relative time, aggregate Ec/Io, then delay spread. This
			// differs from the order toBytes writes the arrays in.
			ScramblingCode[i] = (int)data.getInt();
			float thisEcIo = data.getFloat();
			RelativeTime[i] = data.getFloat();
			float thisAggrEcIo = data.getFloat();
			DelaySpread[i] = data.getFloat();

			ScEcIo[i] = thisEcIo;
			ScEbIo[i] = thisEcIo + EbToEc;
			ScAggrEcIo[i] = thisAggrEcIo;
			ScAggrEbIo[i] = thisAggrEcIo + EbToEc;
			// ListIo is read as it stands, since this method never sets it, so it must be assigned
			// before the call. With ListIo -80 and Ec/Io -10, ScEc is -90.
			ScEc[i] = thisEcIo + ListIo;
			ScAggEc[i] = thisAggrEcIo + ListIo;		
		}
	}

	@Override
	public String headers()
	{
		StringBuilder sb = new StringBuilder(200);

		sb.append("Carrier");
		sb.append(", ListIo");
		sb.append(",");
		sb.append("N");

		for (int i = 0; i < N; i++)
		{
			sb.append(",");
			sb.append("RelativeTime[" + i + "]");
			sb.append(",");
			sb.append("ScEcIo[" + i + "]");
			sb.append(",");
			sb.append("ScEbIo[" + i + "]");
			sb.append(",");
			sb.append("ScAggrEcIo[" + i + "]");
			sb.append(",");
			sb.append("ScAggrEbIo[" + i + "]");
			sb.append(",");
			sb.append("DelaySpread[" + i + "]");
			sb.append(",");
			sb.append("ScramblingCode[" + i + "]");
			sb.append(",");
			sb.append("ScEc[" + i + "]");
			sb.append(",");
			sb.append("ScAggEc[" + i + "]");
		}

		return sb.toString();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append(String.format("%.0f", Carrier)); // to get rid of decimal point.
		sb.append(String.format(",%.1f", ListIo));
		sb.append("," + N);
		
		for (int i = 0; i < N; i++)
		{
			sb.append(",").append(String.format("%.1f", RelativeTime[i]));
			sb.append(",").append(String.format("%.1f", ScEcIo[i]));
			sb.append(",").append(String.format("%.1f", ScEbIo[i]));
			sb.append(",").append(String.format("%.1f", ScAggrEcIo[i]));
			sb.append(",").append(String.format("%.1f", ScAggrEbIo[i]));
			sb.append(",").append(String.format("%.1f", DelaySpread[i]));
			sb.append(",").append(ScramblingCode[i]);
			sb.append(",").append(String.format("%.1f", ScEc[i]));
			sb.append(",").append(String.format("%.1f", ScAggEc[i]));
		}

		return sb.toString();
	}
	
	@Override
	public ByteBuffer toBytes()
	{
		int fieldsPerEntry = (1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1); 
		
		// The header is 8 bytes of Carrier, 4 of ListIo and 2 of N, followed by 36 bytes per
		// entry, so N = 5 needs 194 bytes.
		ByteBuffer buffer = getBuffer(8 + 4 + 2 + (N * 4) * fieldsPerEntry);
		
		buffer.putDouble(Carrier);
		buffer.putFloat(ListIo);
		
		buffer.putShort(N);
		
		for (int i = 0; i < N; i++)
		{
			buffer.putFloat(RelativeTime[i]);
			buffer.putFloat(ScEcIo[i]);
			buffer.putFloat(ScEbIo[i]);
			buffer.putFloat(ScAggrEcIo[i]);
			buffer.putFloat(ScAggrEbIo[i]);
			buffer.putFloat(DelaySpread[i]);
			buffer.putInt(ScramblingCode[i]);
			buffer.putFloat(ScEc[i]);
			buffer.putFloat(ScAggEc[i]);		
		}
		
		// Flipping sets the limit to the bytes written and the position to zero, so the caller
		// reads the frame from its start.
		buffer.flip();
		
		return buffer;		
	}

	@Override
	public void fromBytes(ByteBuffer data)
	{
		// Reads exactly the layout toBytes writes, in the same order, so the two round-trip. Raw
		// packets go through getPacketData instead.
		Carrier = data.getDouble();
		ListIo = data.getFloat();
		
		N = data.getShort();
		
		RelativeTime = new float[N];
		ScEcIo = new float[N];
		ScEbIo = new float[N];
		ScAggrEcIo = new float[N];
		ScAggrEbIo = new float[N];
		DelaySpread = new float[N];
		ScramblingCode = new int[N];
		ScEc = new float[N];
		ScAggEc = new float[N];
		
		for (int i = 0; i < N; i++)
		{
			RelativeTime[i] = data.getFloat();
			ScEcIo[i] = data.getFloat();
			ScEbIo[i] = data.getFloat();
			ScAggrEcIo[i] = data.getFloat();
			ScAggrEbIo[i] = data.getFloat();
			DelaySpread[i] = data.getFloat();
			ScramblingCode[i] = data.getInt();
			ScEc[i] = data.getFloat();
			ScAggEc[i] = data.getFloat();
		}
	}

	public int frameType()
	{
		return FRAME_3G_SCRAMBLING_CODE_LIST;
	}

}
