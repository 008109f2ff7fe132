/*
 * Holds capture settings: tuning, sampling and gain values, position, device identity text,
 * capture time and sample counts. toBytes and fromBytes share one fixed 244-byte layout and handle
 * the fields in the same order. Text goes into fixed-width, space-padded UTF-8 fields.
 * getPacketData reads a separate, shorter packet layout that sets only frequency, bandwidth,
 * sampling rate, sample count, gain state, gain and timestamp.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;

public class IqHeader extends FrameBase {
    public int DataFormat;

    public double Frequency;
    public double Bandwidth;
    public double SamplingRate;

    public float Timestamp;
    public float Gain;

    public double Latitude;
    public double Longitude;
    public int Revision;
    public int DateCode;
    public String Model;
    public String SerialNumber;
    public Date TimeOfCapture;
    public long NumberOfSamples;
    public long OverflowCount;
    public String Comments;
    public float GainState;

    public IqHeader(int deviceId, int measurementId) {
        super(deviceId, measurementId);
    }

    /**
     * The packet layout is 32 bytes: double frequency, float bandwidth, float sampling rate, int
     * sample count, int gain state, float gain and float timestamp. Position and identity fields
     * keep their earlier values.
     */
    public void getPacketData(ByteBuffer data) {
        Frequency = data.getDouble();
        Bandwidth = data.getFloat();
        SamplingRate = data.getFloat();
        NumberOfSamples = data.getInt();
        GainState = data.getInt();
        // A fixed offset is added to the raw gain as it is read, so Gain differs from the value in
        // the packet.
        Gain = data.getFloat() + 13.0103f;
        this.Timestamp = data.getFloat();
    }

    @Override
    public String headers() {
        return null;
    }

    @Override
    public String toString() {
        return null;
    }

    @Override
    public ByteBuffer toBytes() {
        // The 244 bytes are three doubles (24), two floats (8), two doubles (16), two ints (8),
        // two 16-byte texts (32), three longs (24), one int (4) and the 128-byte comment.
        ByteBuffer buffer = getBuffer(244);
        String tmpString;

        buffer.putDouble(Frequency);
        buffer.putDouble(Bandwidth);
        buffer.putDouble(SamplingRate);
        buffer.putFloat(Timestamp);
        buffer.putFloat(Gain);
        buffer.putDouble(Latitude);
        buffer.putDouble(Longitude);

        buffer.putInt(Revision);
        buffer.putInt(DateCode);
        // Null text is written as all spaces. Text is written as UTF-8, space-padded or cut to the
        // field width in bytes, so the later fields stay at fixed offsets.
        tmpString = (Model == null) ? (new String("")) : (Model);
        while (tmpString.length() < 16) {
            tmpString += " ";
        }
        buffer.put(Arrays.copyOf(tmpString.getBytes(Charset.forName("UTF-8")), 16));
        tmpString = (SerialNumber == null) ? (new String("")) : (SerialNumber);
        while (tmpString.length() < 16) {
            tmpString += " ";
        }
        buffer.put(Arrays.copyOf(tmpString.getBytes(Charset.forName("UTF-8")), 16));
        // TimeOfCapture must be set before this call because getTime is called on it directly; it
        // is written as epoch milliseconds. GainState is not part of this layout.
        buffer.putLong(TimeOfCapture.getTime());
        buffer.putLong(NumberOfSamples);
        buffer.putLong(OverflowCount);
        buffer.putInt(DataFormat);
        tmpString = (Comments == null) ? (new String("")) : (Comments);
        while (tmpString.length() < 128) {
            tmpString += " ";
        }
        buffer.put(Arrays.copyOf(tmpString.getBytes(Charset.forName("UTF-8")), 128));
        buffer.flip();
        return buffer;
    }

    @Override
    public void fromBytes(ByteBuffer data) {
        this.Frequency = data.getDouble();
        this.Bandwidth = data.getDouble();
        this.SamplingRate = data.getDouble();
        this.Timestamp = data.getFloat();
        this.Gain = data.getFloat();
        this.Latitude = data.getDouble();
        this.Longitude = data.getDouble();
        this.Revision = data.getInt();
        this.DateCode = data.getInt();
        byte[] strArray = new byte[16];
        data.get(strArray, 0, 16);
        this.Model = new String(strArray, Charset.forName("UTF-8")); // assume UTF-8
        // trim strips the padding spaces and any other leading or trailing control characters, so
        // padded text reads back without its padding.
        this.Model = this.Model.trim();
        strArray = new byte[16];
        data.get(strArray, 0, 16);
        this.SerialNumber = new String(strArray, Charset.forName("UTF-8"));
        this.SerialNumber = this.SerialNumber.trim();
        this.TimeOfCapture = new Date(data.getLong());
        this.NumberOfSamples = data.getLong();
        this.OverflowCount = data.getLong();
        this.DataFormat = data.getInt();
        strArray = new byte[128];
        data.get(strArray, 0, 128);
        this.Comments = new String(strArray, Charset.forName("UTF-8"));
        this.Comments = this.Comments.trim();
    }

    @Override
    public int frameType() {
        return FRAME_IQ_HEADER;
    }

}
