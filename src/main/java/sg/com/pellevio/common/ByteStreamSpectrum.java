/*
 * Drives one spectrum measurement on a device: the constructor registers it with type 30, each
 * setter sends one parameter id with its value as a double and returns this for chaining, and
 * close deletes the measurement.
 */
package sg.com.pellevio.common;

public class ByteStreamSpectrum {

  /**
   * Type_Spectrum goes in the Device_AddMeasurement message; the Parm_ values are parameter ids
   * for Meas_SetParameter.
   */
  public static final int Type_Spectrum        = 30;
  public static final int Parm_Center          = 13;
  public static final int Parm_Span            = 14;
  public static final int Parm_RBW             = 16;
  public static final int Parm_IFBW            = 17;
  public static final int Parm_Display         = 94;

  private ByteStreamWriter.Measurement _meas;

  public ByteStreamSpectrum(ByteStreamWriter.Device device) {
    _meas = device.newMeasurement(Type_Spectrum);
  }
  
  public void close() {
    _meas.close();
  }

  public ByteStreamSpectrum center(double value) {
    _meas.setParameter(Parm_Center, value);
    return this;
  }

  public ByteStreamSpectrum span(double value) {
    _meas.setParameter(Parm_Span, value);
    return this;
  }

  public ByteStreamSpectrum resolutionBandwidth(double value) {
    _meas.setParameter(Parm_RBW, value);
    return this;
  }

  public ByteStreamSpectrum ifBandwidth(double value) {
    _meas.setParameter(Parm_IFBW, value);
    return this;
  }

  public ByteStreamSpectrum displayLength(double value) {
    _meas.setParameter(Parm_Display, value);
    return this;
  }

}
