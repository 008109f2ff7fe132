/*
 * Holds a list of BSIC and frequency-error pairs, each stored as a FreqError object in an array of
 * length N, with the frame type chosen by the constructor. getPacketData infers the entry count
 * from the payload length, whereas fromBytes reads it from the leading short that toBytes writes.
 * Both readers then take an int and a float per entry, in that order. toString prints the error
 * using Java's default float text rather than a fixed number of decimals.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

public class GsmFreqErrorFrame extends FrameBase
{
    private int _frameType;

    public GsmFreqErrorFrame(int deviceId, int measurementId, int frameType) {
        super(deviceId, measurementId);
        _frameType = frameType;
    }

    public short N;
    public FreqError[] FreqErrors;

    /**
     * Holds one pair per measured cell, and because the class is not static each instance needs an
     * enclosing frame to be created.
     */
    public class FreqError
    {
        public int Bsic;
        public float FrequencyError;
    }

    public void getPacketData(ByteBuffer data) {
        // Eight bytes per entry (int BSIC, float error), so a 20-byte payload gives N = 2 and
        // leaves the last 4 bytes unread.
        N = (short) (data.remaining()/8);

        FreqErrors = new FreqError[N];
        for (int i = 0; i < N; i++) {
            FreqError freqError = new FreqError();
            freqError.Bsic = data.getInt();
            freqError.FrequencyError = data.getFloat();
            FreqErrors[i] = freqError;
        }
    }

    @Override
    public String headers() {
        StringBuilder sb = new StringBuilder();

        sb.append("N");

        for(int i = 0; i < N; i++) {
            sb.append(",");
            sb.append("Bsic[" + i + "]");
            sb.append(", Error[" + i + "]");
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(N);

        for(int i = 0; i < N; i++) {
            sb.append(",");
            sb.append(FreqErrors[i].Bsic);
            sb.append(",");
            sb.append(FreqErrors[i].FrequencyError);
        }

        return sb.toString();
    }

    @Override
    public ByteBuffer toBytes() {
        // Two bytes for the count plus 8 per entry, so N = 2 needs 18 bytes.
        ByteBuffer buffer = getBuffer(2 + N*8);
        buffer.putShort(N);
        for (int i = 0; i < N; i++) {
            buffer.putInt(FreqErrors[i].Bsic);
            buffer.putFloat(FreqErrors[i].FrequencyError);
        }
        buffer.flip();
        return buffer;
    }

    @Override
    public void fromBytes(ByteBuffer data) {
        N = data.getShort();

        FreqErrors = new FreqError[N];
        for (int i = 0; i < N; i++) {
            FreqError freqError = new FreqError();
            freqError.Bsic = data.getInt();
            freqError.FrequencyError = data.getFloat();
            FreqErrors[i] = freqError;
        }
    }

    @Override
    public int frameType() {
        return _frameType;
    }
}
