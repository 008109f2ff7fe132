/*
 * Holds the top-N scrambling codes seen on a carrier. Each entry has PrimarySch and Ssch Ec/Io, a
 * code group, a scrambling code, code Ec/Io, aggregate Ec/Io, relative time and delay spread.
 * getPacketData parses a raw packet of eight 4-byte floats per entry and derives the Eb/Io and Ec
 * columns from them. toBytes and fromBytes store all seventeen columns after Carrier, TopNIo and a
 * count. headers and toString list the same seventeen columns per entry, in the order toBytes
 * uses.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

public class UmtsScramblingCodeTopNFrame extends FrameBase
{
	/**
	 * Added to each Ec/Io value to give its Eb/Io value, so an Ec/Io of -12.0 gives an Eb/Io of
	 * 9.0721.
	 */
	public static final float EbConstant = 21.0721f;
	public double Carrier;
   	//HEADER
	public float TopNIo;
	public short N;
	//PROCESSED
	public float[] RelativeTime;
	public float[] PrimarySchEcIo;
	public float[] PrimarySchEbIo;
	public int[] ScGroup;
	public float[] SschEcIo;
	public float[] SschEbIo;
	public int[] ScramblingCode;
	public float[] ScEcIo;
	public float[] ScEbIo;
	public float[] ScAggrEcIo;
	public float[] ScAggrEbIo;
	public float[] DelaySpread;
	public float[] SectorHint;
	public float[] PschEc;
	public float[] SschEc;
	public float[] ScEc;
	public float[] ScAggEc;

	public UmtsScramblingCodeTopNFrame(int deviceId, int measurementId)
	{
		super(deviceId, measurementId);
	}

	public void getPacketData(ByteBuffer data)
	{
		// Eight 4-byte floats per entry make 32 bytes, so 96 remaining bytes give N = 3, and a
		// shorter tail is left unread.
		int fieldsPerEntry = (1 + 1 + 1 + 1 + 1 + 1 + 1 + 1); 
		
		/*
		 ** Calculate the number of entries in this packet
		 */
		
		N = (short)(((data.remaining() / 4) / fieldsPerEntry));

		/*
 		 ** And create the arrays for this packet
 		 */
		
		RelativeTime = new float[N];
		PrimarySchEcIo = new float[N];
		PrimarySchEbIo = new float[N];
		ScGroup = new int[N];
		SschEcIo = new float[N];
		SschEbIo = new float[N];
		ScramblingCode = new int[N];
		ScEcIo = new float[N];
		ScEbIo = new float[N];
		ScAggrEcIo = new float[N];
		ScAggrEbIo = new float[N];
		DelaySpread = new float[N];
		SectorHint = new float[N];
		PschEc = new float[N];
		SschEc = new float[N];
		ScEc = new float[N];
		ScAggEc = new float[N];
				
		for (int i = 0; i < N; i++)
		{
			// Packet order is PrimarySch Ec/Io, group, Ssch Ec/Io, code, code Ec/Io, relative
			// time, aggregate Ec/Io, then delay spread.
			PrimarySchEcIo[i] = data.getFloat();
			// Group and code arrive as floats, and the cast truncates toward zero. So 17.9 gives
			// 17 and -0.5 gives 0, which the negative checks below do not catch.
			ScGroup[i] = (int)data.getFloat();
			SschEcIo[i] = data.getFloat();
			ScramblingCode[i] = (int)data.getFloat();
			ScEcIo[i] = data.getFloat();
			RelativeTime[i] = data.getFloat();
			ScAggrEcIo[i] = data.getFloat();
			DelaySpread[i] = data.getFloat();
			// Packets carry no sector hint, so every parsed entry gets -1.
			SectorHint[i] = -1;

			//  Calculate through for Eb values.
			PrimarySchEbIo[i] = PrimarySchEcIo[i] + EbConstant; 
            // A negative group forces the Ssch Ec/Io to -999. SschEbIo then becomes -977.9279 and
            // SschEc becomes -999 plus TopNIo.
            if (ScGroup[i] < 0)
            {
            	SschEcIo[i] = -999.0f;
            }
			SschEbIo[i] = SschEcIo[i] + EbConstant;
			
            // Likewise, a negative code forces ScEcIo to -999 before ScEbIo and ScEc are derived
            // from it. ScAggrEcIo is kept as received.
            if (ScramblingCode[i] < 0)
            {
            	ScEcIo[i] = -999.0f;
            }
            ScEbIo[i] = ScEcIo[i] + EbConstant; // Calc these through.

			ScAggrEbIo[i] = ScAggrEcIo[i] + EbConstant;

            // TopNIo is read as it stands, since this method never sets it, so it must be assigned
            // first. With TopNIo -75 and Ec/Io -12, PschEc is -87.
            PschEc[i] = PrimarySchEcIo[i] + TopNIo;
            SschEc[i] = SschEcIo[i] + TopNIo;
			ScEc[i] = ScEcIo[i] + TopNIo;

			ScAggEc[i] = ScAggrEcIo[i] + TopNIo;	
		}	
	}

	@Override
	public String headers()
	{
		StringBuilder sb = new StringBuilder(200);

		sb.append("Carrier");
		sb.append(", TopNIo");
		sb.append(", N");

		for (int i = 0; i < N; i++)
		{
			sb.append(",").append("RelativeTime[" + i + "]");

			sb.append(",").append("PrimarySchEcIo[" + i + "]");
			sb.append(",").append("PrimarySchEbIo[" + i + "]");
			sb.append(",").append("ScGroup[" + i + "]");
			sb.append(",").append("SschEcIo[" + i + "]");

			sb.append(",").append("SschEbIo[" + i + "]");
			sb.append(",").append("ScramblingCode[" + i + "]");
			sb.append(",").append("ScEcIo[" + i + "]");

			sb.append(",").append("ScEbIo[" + i + "]");
			sb.append(",").append("ScAggrEcIo[" + i + "]");
			sb.append(",").append("ScAggrEbIo[" + i + "]");
			sb.append(",").append("DelaySpread[" + i + "]");
			sb.append(",").append("SectorHint[" + i + "]");
			sb.append(",").append("PschEc[" + i + "]");
			sb.append(",").append("SschEc[" + i + "]");
			sb.append(",").append("ScEc[" + i + "]");
			sb.append(",").append("ScAggEc[" + i + "]");
		}

		return sb.toString();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append(String.format("%.0f", Carrier));
		sb.append(String.format(",%.1f", TopNIo));
		sb.append("," + N);

		for (int i = 0; i < N; i++)
		{
			sb.append(",").append(String.format("%.1f", RelativeTime[i]));
			sb.append(",").append(String.format("%.1f", PrimarySchEcIo[i]));
			sb.append(",").append(String.format("%.1f", PrimarySchEbIo[i]));
			sb.append(",").append(ScGroup[i]);
			sb.append(",").append(String.format("%.1f", SschEcIo[i]));
			sb.append(",").append(String.format("%.1f", SschEbIo[i]));
			sb.append(",").append(ScramblingCode[i]);
			sb.append(",").append(String.format("%.1f", ScEcIo[i]));
			sb.append(",").append(String.format("%.1f", ScEbIo[i]));
			sb.append(",").append(String.format("%.1f", ScAggrEcIo[i]));
			sb.append(",").append(String.format("%.1f", ScAggrEbIo[i]));
			sb.append(",").append(String.format("%.1f", DelaySpread[i]));
			sb.append(",").append(String.format("%.1f", SectorHint[i]));
			sb.append(",").append(String.format("%.1f", PschEc[i]));
			sb.append(",").append(String.format("%.1f", SschEc[i]));
			sb.append(",").append(String.format("%.1f", ScEc[i]));
			sb.append(",").append(String.format("%.1f", ScAggEc[i]));
		}

		return sb.toString();
	}
	
	@Override
	public ByteBuffer toBytes()
	{
		int fieldsPerEntry = (1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1); 
		
		// The header is 8 bytes of Carrier, 4 of TopNIo and 2 of N, followed by 17 four-byte
		// values per entry, so N = 3 needs 14 + 204 = 218 bytes.
		ByteBuffer buffer = getBuffer(8 + 4 + 2 + (N * 4) * fieldsPerEntry);
		
		buffer.putDouble(Carrier);
		buffer.putFloat(TopNIo);
		
		buffer.putShort(N);
		
		for (int i = 0; i < N; i++)
		{
			buffer.putFloat(RelativeTime[i]);
			buffer.putFloat(PrimarySchEcIo[i]);
			buffer.putFloat(PrimarySchEbIo[i]);
			// Group and code are written as ints here, unlike in the raw packet, and fromBytes
			// reads them back as ints.
			buffer.putInt(ScGroup[i]);
			buffer.putFloat(SschEcIo[i]);
			buffer.putFloat(SschEbIo[i]);
			buffer.putInt(ScramblingCode[i]);
			buffer.putFloat(ScEcIo[i]);
			buffer.putFloat(ScEbIo[i]);
			buffer.putFloat(ScAggrEcIo[i]);
			buffer.putFloat(ScAggrEbIo[i]);
			buffer.putFloat(DelaySpread[i]);
			buffer.putFloat(SectorHint[i]);
			buffer.putFloat(PschEc[i]);
			buffer.putFloat(SschEc[i]);
			buffer.putFloat(ScEc[i]);
			buffer.putFloat(ScAggEc[i]);	
		}
		
		buffer.flip();
		
		return buffer;		
	}

	@Override
	public void fromBytes(ByteBuffer data)
	{
		// Mirrors toBytes field for field, so a stored frame gets back its derived columns as
		// saved rather than recomputed.
		Carrier = data.getDouble();
		TopNIo = data.getFloat();
		
		N = data.getShort();
		
		RelativeTime = new float[N];
		PrimarySchEcIo = new float[N];
		PrimarySchEbIo = new float[N];
		ScGroup = new int[N];
		SschEcIo = new float[N];
		SschEbIo = new float[N];
		ScramblingCode = new int[N];
		ScEcIo = new float[N];
		ScEbIo = new float[N];
		ScAggrEcIo = new float[N];
		ScAggrEbIo = new float[N];
		DelaySpread = new float[N];
		SectorHint = new float[N];
		PschEc = new float[N];
		SschEc = new float[N];
		ScEc = new float[N];
		ScAggEc = new float[N];
		
		for (int i = 0; i < N; i++)
		{
			RelativeTime[i] = data.getFloat();
			PrimarySchEcIo[i] = data.getFloat();
			PrimarySchEbIo[i] = data.getFloat();
			ScGroup[i] = data.getInt();
			SschEcIo[i] = data.getFloat();
			SschEbIo[i] = data.getFloat();
			ScramblingCode[i] = data.getInt();
			ScEcIo[i] = data.getFloat();
			ScEbIo[i] = data.getFloat();
			ScAggrEcIo[i] = data.getFloat();
			ScAggrEbIo[i] = data.getFloat();
			DelaySpread[i] = data.getFloat();
			SectorHint[i] = data.getFloat();
			PschEc[i] = data.getFloat();
			SschEc[i] = data.getFloat();
			ScEc[i] = data.getFloat();
			ScAggEc[i] = data.getFloat();
		}
	}

	public int frameType()
	{
		return FRAME_3G_SCRAMBLING_CODE_TOP_N;
	}

}
