/*
 * For each of NumChannel channels, holds a channel value, a C2I reading and a MultipathData record
 * listing the power and delay of up to 24 multipath components. Raw device packets use a fixed
 * 208-byte entry with room for 24 powers and 24 delays, and getPacketData keeps only the first
 * NumMultipath of each. toBytes and fromBytes use a compact form that stores only the used pairs,
 * interleaved as power then delay. Channel, C2I and MultData are parallel arrays indexed by
 * channel, and every output method expects all three to be filled up to NumChannel.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class GsmMultipathBchTopNListFrame extends FrameBase
{
    private int _frameType;

    public GsmMultipathBchTopNListFrame(int deviceId, int measurementId, int frameType) {
        super(deviceId, measurementId);
        _frameType = frameType;
    }

        
    public short NumChannel;
    public double[] Channel;

    public float[] C2I;
    public MultipathData[] MultData;

    /**
     * Both arrays have exactly NumMultipath elements in the same order, so index j in each
     * describes the same path.
     */
    public final class MultipathData
    {
        public int NumMultipath;
        public float[] MultiPathPower;
        public float[] MultiPathDelay;
    }
 
    public void getPacketData(ByteBuffer data) {
        // A raw entry is 52 four-byte words: an 8-byte channel, a 4-byte C2I, a 4-byte count, 24
        // powers and 24 delays (2 + 1 + 1 + 24 + 24 = 52), so a 416-byte payload gives 2 channels.
        NumChannel = (short) (data.remaining()/4/52);

        Channel = new double[NumChannel];
        C2I = new float[NumChannel];
        MultData = new MultipathData[NumChannel];
        for(int i = 0; i < NumChannel; i++) {
            Channel[i] = data.getDouble();
            C2I[i] = data.getFloat();
            MultipathData multData = new MultipathData();
            int numMultipath = data.getInt();
            // A count outside 0..24 cannot fit the fixed slots, so the packet is rejected with the
            // same exception a short read would throw.
            if (numMultipath < 0 || numMultipath > 24) {
                throw new BufferUnderflowException();
            }
            multData.NumMultipath = numMultipath;
            multData.MultiPathPower = new float[numMultipath];
            multData.MultiPathDelay = new float[numMultipath];
            // each entry always carries 24 power and 24 delay slots; keep only the used ones
            int x;
            for(x = 0; x < 24; x++) {
                float power = data.getFloat();
                if(x < numMultipath) {
                    multData.MultiPathPower[x] = power;
                }
            }
            for(x = 0; x < 24; x++) {
                float delay = data.getFloat();
                if(x < numMultipath) {
                    multData.MultiPathDelay[x] = delay;
                }
            }
            MultData[i] = multData;
        }
    }

    /**
     * Column names are fixed at five per channel, while toString writes three values per channel
     * plus two more for each path.
     */
    public String headers() {
        StringBuilder sb = new StringBuilder();
        int i;

        sb.append("NumChannel");

        for(i = 0; i < NumChannel; i++) {
            sb.append(",");
            sb.append("Channel[" + i + "]");
            sb.append(",");
            sb.append("C2I[" + i + "]");
            sb.append(",");
            sb.append("Num Multipath[" + i + "]");
            sb.append(",");
            sb.append("Multipath Power[" + i + "]");
            sb.append(",");
            sb.append("Multipath Delay[" + i + "]");
        }

        return sb.toString();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        int i, j;

        sb.append(NumChannel);

        for(i = 0; i < NumChannel; i++) {
            sb.append(",");
            sb.append(String.format("%.0f", Channel[i]));
            sb.append(",");
            sb.append(String.format("%.1f", C2I[i]));
            sb.append(",");
            MultipathData multData = MultData[i];
            sb.append(multData.NumMultipath);

            for(j = 0; j < multData.NumMultipath; j++) {
                sb.append(",");
                sb.append(String.format("%.1f", multData.MultiPathPower[j]));
                sb.append(",");
                sb.append(String.format("%.3f", multData.MultiPathDelay[j]));
            }
        }

        return sb.toString();
    }

    public ByteBuffer toBytes() {
        // Two bytes for the count plus, per channel, 16 (8 channel, 4 C2I, 4 count) and 8 for each
        // path, so channels with 3 and 0 paths give 2 + 16 + 24 + 16 = 58 bytes.
        short len = 2;
        for (int i=0; i < NumChannel; i++) {
            MultipathData multData = MultData[i];
            len += 16;
            for (int j=0; j < multData.NumMultipath; j++) {
                len += 8;
            }
        }
        ByteBuffer buffer = getBuffer(len);
        int j;
        buffer.putShort(NumChannel);
        for (int i=0; i < NumChannel; i++) {
            buffer.putDouble(Channel[i]);
            buffer.putFloat(C2I[i]);

            MultipathData multData = MultData[i];
            buffer.putInt(multData.NumMultipath);
            for (j=0; j < multData.NumMultipath; j++) {
                buffer.putFloat(multData.MultiPathPower[j]);
                buffer.putFloat(multData.MultiPathDelay[j]);
            }
        }
        buffer.flip();
        return buffer;
    }

    public void fromBytes(ByteBuffer data) {
        NumChannel = data.getShort();
        Channel = new double[NumChannel];
        C2I = new float[NumChannel];
        MultData = new MultipathData[NumChannel];
        for (int i=0; i < NumChannel; i++) {
            Channel[i] = data.getDouble();
            C2I[i] = data.getFloat();
            MultData[i] = new MultipathData();
            int n = data.getInt();
            // A negative count, or one that needs more bytes than remain at 8 per pair, is
            // rejected before any allocation, so a corrupt count fails at once instead of building
            // oversized arrays.
            if (n < 0 || n > data.remaining() / 8) {
                throw new BufferUnderflowException();
            }
            MultData[i].NumMultipath = n;
            MultData[i].MultiPathDelay = new float[n];
            MultData[i].MultiPathPower = new float[n];
            for (int j=0; j < n; j++) {
                MultData[i].MultiPathPower[j] = data.getFloat();
                MultData[i].MultiPathDelay[j] = data.getFloat();
            }
        }
    }

    @Override
    public int frameType() {
        return _frameType;
    }
}
