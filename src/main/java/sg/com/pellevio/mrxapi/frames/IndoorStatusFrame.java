/*
 * Carries a fixed set of eight indoor status values, mixing ints and doubles, with no arrays or
 * counts, so its CSV and binary forms never change length. toBytes writes the fields in
 * declaration order and fromBytes reads them back in the same order. Any reordering or type change
 * must be made in both, and in headers and toString, to keep bytes and columns aligned. The two
 * error maxima start at zero until fromBytes or a caller sets them.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

public class IndoorStatusFrame extends FrameBase
{

    public IndoorStatusFrame(int deviceId, int measurementId) {
        super(deviceId, measurementId);
    }

    public int State;

    public int UpdateCount;

    public double TempRange;

    public int DacRange;

    public int AvgDac;

    public double AvgTemp;

    public double MaxFreqError = 0.0;

    public double MaxDelayError = 0.0;

    @Override
    public String headers() {
        StringBuilder sb = new StringBuilder();

        sb.append("State");
        sb.append(", ").append("UpdateCount");
        sb.append(", ").append("TempRange");
        sb.append(", ").append("DacRange");
        sb.append(", ").append("AvgDac");
        sb.append(", ").append("AvgTemp");
        sb.append(", ").append("MaxFreqError");
        sb.append(", ").append("MaxDelayError");

        return sb.toString();
    }

    @Override
    public String toString() {
        // The 100 is only a capacity hint, and the builder grows if the eight values need more
        // characters.
        StringBuilder sb = new StringBuilder(100);

        sb.append(State);
        sb.append(", ").append(UpdateCount);
        sb.append(", ").append(TempRange);
        sb.append(", ").append(DacRange);
        sb.append(", ").append(AvgDac);
        sb.append(", ").append(AvgTemp);
        sb.append(", ").append(MaxFreqError);
        sb.append(", ").append(MaxDelayError);

        return sb.toString();
    }

    @Override
    public ByteBuffer toBytes() {
        // Four ints and four doubles take 4 * 4 + 4 * 8 = 48 bytes, matching the put sequence
        // below.
        ByteBuffer buffer = getBuffer(48);
        buffer.putInt(State);
        buffer.putInt(UpdateCount);
        buffer.putDouble(TempRange);
        buffer.putInt(DacRange);
        buffer.putInt(AvgDac);
        buffer.putDouble(AvgTemp);
        buffer.putDouble(MaxFreqError);
        buffer.putDouble(MaxDelayError);
        buffer.flip();
        return buffer;
    }

    @Override
    public void fromBytes(ByteBuffer data) {
        State = data.getInt();
        UpdateCount = data.getInt();
        TempRange = data.getDouble();
        DacRange = data.getInt();
        AvgDac = data.getInt();
        AvgTemp = data.getDouble();
        MaxFreqError = data.getDouble();
        MaxDelayError = data.getDouble();
    }

    @Override
    public int frameType() {
        return FRAME_INDOOR_STATUS;
    }
}
