/*
 * Holds a list of SIB records, each a scrambling code Sc with eight 32-bit system information
 * words. getPacketData fills SIBs from a raw packet and takes the record count from its length.
 * toBytes and fromBytes write and read a copy of the same records with a count in front. headers
 * and toString build comma-separated text from N and SIBs, so one of the parsers must run before
 * them.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

public class UmtsSIBFrame extends FrameBase
{
	public class SIB
	{
		public int Sc;
		public int[] SystemInformation = new int[8];
	}

	public short N;
	public SIB[] SIBs;
	
	public UmtsSIBFrame(int deviceId, int measurementId)
	{
		super(deviceId, measurementId);
	}

	public void getPacketData(ByteBuffer data)
	{
		// Each record is 36 bytes: one int Sc and eight int words. So 72 remaining bytes give N =
		// 2, and a tail shorter than 36 bytes is left unread.
		N = (short)(data.remaining() / 36);
		SIBs = new SIB[N];
		
		for (int i = 0; i < N; i++)
		{
			SIB sib = new SIB();

			sib.Sc = data.getInt();
			
			for (int j = 0; j < sib.SystemInformation.length; j++)
				sib.SystemInformation[j] = data.getInt();
			
			SIBs[i] = sib;
		}
	}

	@Override
	public String headers()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("N");
		
		for (int i = 0; i < N; i++)
		{
			sb.append(",");
			sb.append("Sc[" + i + "]");

			sb.append(", SIB");
		}

		return sb.toString();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append(N);
		
		for (int i = 0; i < N; i++)
		{
			sb.append(",");
			sb.append(SIBs[i].Sc);

			sb.append(",");
			
			for (int j = 0; j < SIBs[i].SystemInformation.length; j++)
				sb.append(String.format("%08X", SIBs[i].SystemInformation[j]));		
		}

		return sb.toString();
	}
	
	@Override
	public ByteBuffer toBytes()
	{
		// Allows 2 bytes for the count N and 36 per record.
		ByteBuffer buffer = getBuffer(2 + (N * 36));
		
		buffer.putShort(N);
		
		for (int i = 0; i < N; i++)
		{
			buffer.putInt(SIBs[i].Sc);
			
			for (int j = 0; j < SIBs[i].SystemInformation.length; j++)
				buffer.putInt(SIBs[i].SystemInformation[j]);		
		}
		
		buffer.flip();
		
		return buffer;		
	}

	@Override
	public void fromBytes(ByteBuffer data)
	{
		N = data.getShort();
		SIBs = new SIB[N];
		
		for (int i = 0; i < N; i++)
		{
			SIB sib = new SIB();

			sib.Sc = data.getInt();
			
			for (int j = 0; j < sib.SystemInformation.length; j++)
				sib.SystemInformation[j] = data.getInt();
			
			SIBs[i] = sib;
		}
	}

	public int frameType()
	{
		return FRAME_UMTS_SIB;
	}
}
