/*
 * Holds per-scrambling-code multipath results: for each code, a path count plus one power and one
 * delay per path. Two input layouts are parsed. getPacketData reads fixed 200-byte records that
 * hold 24 power slots and then 24 delay slots. fromBytes reads the compact layout that toBytes
 * writes: a short count, then for each code an int code, an int path count and interleaved
 * power/delay pairs. headers() and toString() walk ScramblingCodeData up to NumSc, so one of the
 * parsers must fill NumSc and the array together.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class UmstScMultipathTopNFrame
	extends FrameBase
{
	/**
	 * Constructor
	 */
	public UmstScMultipathTopNFrame(int deviceId, int measurementId, int frameType)
	{
		super(deviceId, measurementId);
		_frameType = frameType;
	}

	private int _frameType;

	public short NumSc;

	// instance variables unique to a Umst Scrambling Code Multipath frame

	public final class ScData
	{
		public int ScramblingCode;
		public int NumScMultipath;
		public float[] ScMultiPathPower;
		public float[] ScMultiPathDelay;
	}

	/**
	 * Its length equals NumSc after either parser, and each entry's two float arrays have exactly
	 * NumScMultipath elements.
	 */
	public ScData[] ScramblingCodeData;

	public void getPacketData(ByteBuffer data)
	{
		// each scrambling code entry is 50 values of 4 bytes: code, path count, 24 powers, 24 delays
		NumSc = (short) (data.remaining() / 4 / 50);

		ScramblingCodeData = new ScData[NumSc];
		for ( int i = 0; i < NumSc; i++ )
		{
			ScData scData = new ScData();

			scData.ScramblingCode = data.getInt();
			// Counts outside 0 to 24 are clamped, e.g. 30 becomes 24 and -1 becomes 0, so the
			// arrays never exceed the 24 slots present in a record.
			scData.NumScMultipath = Math.max(0, Math.min(data.getInt(), 24));

			scData.ScMultiPathPower = new float[scData.NumScMultipath];
			scData.ScMultiPathDelay = new float[scData.NumScMultipath];

			// All 24 slots are read even when fewer are kept, so the buffer stays aligned on the
			// next 200-byte record.
			for ( int j = 0; j < 24; j++ )
			{
				float scMultiPathPower = data.getFloat();
				if ( j < scData.NumScMultipath )
				{
					scData.ScMultiPathPower[j] = scMultiPathPower;
				}
			}

			for ( int j = 0; j < 24; j++ )
			{
				float scMultiPathDelay = data.getFloat();
				if ( j < scData.NumScMultipath )
				{
					scData.ScMultiPathDelay[j] = scMultiPathDelay;
				}
			}

			ScramblingCodeData[i] = scData;
		}
	}

	@Override
	public String headers()
	{
		StringBuilder sb = new StringBuilder(200);
		sb.append("NumSc");
		for ( int i = 0; i < NumSc; i++ )
		{
			ScData scData = ScramblingCodeData[i];
			sb.append(",");
			sb.append("ScramblingCode[" + i + "]");
			sb.append(",");
			sb.append("NumScMultipath[" + i + "]");
			// Each path's columns come as delay, then power, matching toString but not the
			// power-then-delay order of the binary form.
			for ( int j = 0; j < scData.NumScMultipath; j++ )
			{
				sb.append(",");
				sb.append("ScMultiPathDelay[" + i + ":" + j + "]");
				sb.append(",");
				sb.append("ScMultiPathPower[" + i + ":" + j + "]");
			}
		}
		return sb.toString();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(NumSc);
		for ( int i = 0; i < NumSc; i++ )
		{
			ScData scData = ScramblingCodeData[i];
			sb.append(", " + scData.ScramblingCode);
			sb.append(", " + scData.NumScMultipath);
			for ( int j = 0; j < scData.NumScMultipath; j++ )
			{
				sb.append(", " + String.format("%.1f", scData.ScMultiPathDelay[j]));
				sb.append(", " + String.format("%.1f", scData.ScMultiPathPower[j]));
			}
		}
		return sb.toString();
	}

	@Override
	public ByteBuffer toBytes()
	{
		// The size is 2 for the count, plus 8 per code (code and path count), plus 8 per path
		// (power and delay). Two codes with 3 and 1 paths give 2 + 16 + 32 = 50.
		short len = 2;
		for ( int i = 0; i < NumSc; i++ )
		{
			ScData scData = ScramblingCodeData[i];
			len += 8;
			for ( int j = 0; j < scData.NumScMultipath; j++ )
			{
				len += 8;
			}
		}

		ByteBuffer buffer = getBuffer(len);
		buffer.putShort(NumSc);
		for ( int i = 0; i < NumSc; i++ )
		{
			ScData scData = ScramblingCodeData[i];
			buffer.putInt(scData.ScramblingCode);
			buffer.putInt(scData.NumScMultipath);
			for ( int j = 0; j < scData.NumScMultipath; j++ )
			{
				buffer.putFloat(scData.ScMultiPathPower[j]);
				buffer.putFloat(scData.ScMultiPathDelay[j]);
			}
		}
		buffer.flip();
		return buffer;
	}

	@Override
	public void fromBytes(ByteBuffer data)
	{
		// checkedCount bounds the declared count by remaining/8 before any array is allocated,
		// since every code entry takes at least 8 bytes. A stored count of 3 with 20 bytes left
		// (20/8 = 2) throws BufferUnderflowException.
		NumSc = (short) checkedCount(data.getShort(), data.remaining() / 8);

		ScramblingCodeData = new ScData[NumSc];
		for ( int i = 0; i < NumSc; i++ )
		{
			ScData scData = new ScData();

			scData.ScramblingCode = data.getInt();
			// The path count is checked against what remains after the code and count ints were
			// read, so a corrupt count fails here instead of allocating large arrays.
			scData.NumScMultipath = checkedCount(data.getInt(), data.remaining() / 8);

			scData.ScMultiPathPower = new float[scData.NumScMultipath];
			scData.ScMultiPathDelay = new float[scData.NumScMultipath];
			for ( int j = 0; j < scData.NumScMultipath; j++ )
			{
				scData.ScMultiPathPower[j] = data.getFloat();
				scData.ScMultiPathDelay[j] = data.getFloat();
			}
			ScramblingCodeData[i] = scData;
		}
	}

	private static int checkedCount(int count, int available)
	{
		// Zero passes the check and yields empty arrays. Only negative counts, or counts above the
		// available number, throw.
		if ( count < 0 || count > available )
		{
			throw new BufferUnderflowException();
		}
		return count;
	}

	@Override
	public int frameType()
	{
		return _frameType;
	}
}
