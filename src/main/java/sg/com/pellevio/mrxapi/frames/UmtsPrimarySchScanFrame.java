/*
 * Holds a primary SCH trace of N values in two forms: SchTraceEcIo as unpacked, and SchTraceEbIo,
 * the same values offset by the constant WcdmaEcToEb. It also holds an Io value. getPacketData
 * fills both arrays from a packed packet through AdsFpunpack. toBytes and fromBytes instead use a
 * plain layout of Io, the constant, N and interleaved value pairs. Of the methods shown, only
 * fromBytes sets Io.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

import sg.com.pellevio.common.AdsFpunpack;

public class UmtsPrimarySchScanFrame
    extends FrameBase
{
	/**
	 * Constructor
	 */
	public UmtsPrimarySchScanFrame(int deviceId, int measurementId)
	{
		super(deviceId, measurementId);
	}

    // instance variables unique to a primary SCH scan frame
    public float Io;
    /**
     * This constant is added to every value to form the Eb trace, e.g. -15.0 becomes 6.072, and it
     * is also written into each binary payload.
     */
    public static final float WcdmaEcToEb = (float)21.072;
    public short N;
    public float[] SchTraceEcIo;
    public float[] SchTraceEbIo;


    public void getPacketData(ByteBuffer data)
    {
        // N is twice the number of whole 4-byte words left, e.g. 40 bytes give 20 values; the
        // unpacking call is given an array of that size.
        N = (short)((data.remaining() / 4) * 2);
        SchTraceEcIo = new float[N];
        AdsFpunpack.adsPfunpack(data, SchTraceEcIo);

        SchTraceEbIo = new float[N];
        for (int i = 0; i < N; i++)
        {
            // Each Eb value is derived from its Ec value at the same index rather than read from
            // the packet.
            SchTraceEbIo[i] = SchTraceEcIo[i] + WcdmaEcToEb;
        }
    }

    @Override
    public String headers()
    {
        StringBuilder sb = new StringBuilder(200);
        sb.append("Io");
        sb.append(",");
        sb.append("WcdmaEcToEb");
        sb.append(",");
        sb.append("N");
        for (int i = 0; i < N; i++)
        {
            sb.append(",");
            sb.append("SchTraceEcIo[" + i + "]");
            sb.append(",");
            sb.append("SchTraceEbIo[" + i + "]");
        }
        return sb.toString();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%.1f", Io));
        sb.append(",");
        sb.append(String.format("%.1f", WcdmaEcToEb));
        sb.append(",");
        sb.append(N);
        for (int i = 0; i < N; i++)
        {
            sb.append(",");
            sb.append(String.format("%.1f", SchTraceEcIo[i]));
            sb.append(",");
            sb.append(String.format("%.1f", SchTraceEbIo[i]));
        }
        return sb.toString();
    }

    /*
	 * (non-Javadoc)
	 * @see sg.com.pellevio.mrxapi.frames.FrameBase#toBytes()
	 */
    @Override
    public ByteBuffer toBytes()
    {
        // 10 bytes for Io, the constant and N (4 + 4 + 2), plus 8 per pair; N = 20 needs 170
        // bytes.
        ByteBuffer buffer = getBuffer( 10 + (N * 8) );
        buffer.putFloat(Io);
        buffer.putFloat(WcdmaEcToEb);
        buffer.putShort(N);
        for (int i = 0; i < N; i++)
        {
            buffer.putFloat(SchTraceEcIo[i]);
            buffer.putFloat(SchTraceEbIo[i]);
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
        Io = data.getFloat();
        data.getFloat(); // skip the stored value, it is always WcdmaEcToEb
        // Pairs are read as sent, so each Eb value comes from the data rather than being
        // recomputed from its Ec value.
        N = data.getShort();

        SchTraceEcIo = new float[N];
        SchTraceEbIo = new float[N];

        for (int i = 0; i < N; i++)
        {
            SchTraceEcIo[i] = data.getFloat();
            SchTraceEbIo[i] = data.getFloat();
        }
    }

    @Override
    public int frameType()
    {
        return FRAME_3G_PRIMARY_SCH_SCAN;
    }
}
