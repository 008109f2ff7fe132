package sg.com.pellevio.mrxapi.measurements;

import java.util.ArrayList;
import java.util.List;

import sg.com.pellevio.common.AdsFpunpack;
import sg.com.pellevio.mrxapi.MrxReceiver.MeasurementTypes;
import sg.com.pellevio.mrxapi.Packet;
import sg.com.pellevio.mrxapi.ReceiverCom;
import sg.com.pellevio.mrxapi.frames.FrameBase;
import sg.com.pellevio.mrxapi.frames.SpectrumFrame;

/**
 * Generic represent to handle Spectrum measurement
 * 
 * 
 */
public class Spectrum extends Measurement {

    /**
     * Property id of the spectrum center frequency.
     */
    public static final int CENTER_FREQUENCY = 13;
    /**
     * Property id of the spectrum span.
     */
    public static final int SPAN = 14;
    /**
     * Property id of the resolution bandwidth.
     */
    public static final int RESOLUTION_BANDWIDTH = 16;
    /**
     * Property id of the IF bandwidth.
     */
    public static final int IF_BANDWIDTH = 17;
    /**
     * Property id of the number of spectrum samples.
     */
    public static final int DISPLAY_LENGTH = 94;

    /**
     * Builds a new measurement on the given receiver
     *
     * @param receiver Receiver associated with measurement
     * @param measNum Measurement ID
     */
    public Spectrum(ReceiverCom receiver, int measNum) {
        super(receiver, measNum);
        super.createMeasurement(MeasurementTypes.SPECTRUM);
        ResultMask = (1 << 0);
    }

    /**
     * Handles a general packet dispatched from receiver to the PC. The packet
     * type handled is the spectrum result
     *
     * @param packet Full packet pending to convert into a measurement frame
     * @return SpectrumFrame to support the packet or the base handling result
     */
    @Override
    public List<FrameBase> handlePacket(Packet packet) {
        // The low 4 bits of Arg give the result type and the remaining bits give the measurement
        // id. For example, 0x30 gives type 0 and id 3.
        int resultType = packet.Arg & 15;
        int measId = packet.Arg >> 4;

        // Type 0 is the spectrum result. Every other type goes to the base handler.
        if (resultType == 0) {
            SpectrumFrame spectrumFrame = new SpectrumFrame(_receiver._deviceId, measId);
            // Each packed sample takes two bytes, counted over the whole capacity regardless of
            // position, so 1024 bytes give 512 samples. N is a short, so more than 65535 bytes do
            // not fit.
            spectrumFrame.N = (short) (packet.Data.capacity() / 2);
            spectrumFrame.SpectrumArray = new float[spectrumFrame.N];

            AdsFpunpack.adsPfunpack(packet.Data, spectrumFrame.SpectrumArray);

            // Span is narrowed from double to float. Start is the lower edge: a center of 100e6
            // and a span of 20e6 give 90e6.
            spectrumFrame.Span = (float) getPropertyDouble(Spectrum.SPAN);
            spectrumFrame.Start = getPropertyDouble(Spectrum.CENTER_FREQUENCY) - (spectrumFrame.Span / 2);

            List<FrameBase> ret = new ArrayList<FrameBase>(1);
            ret.add(spectrumFrame);
            return ret;
        }

        return super.handlePacket(packet);
    }

}
