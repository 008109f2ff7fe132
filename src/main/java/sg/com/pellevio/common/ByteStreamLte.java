/*
 * Drives one LTE-type measurement on a device: the constructor registers it, each setter sends one
 * parameter message and returns this for chaining, and close deletes it.
 */
package sg.com.pellevio.common;

public class ByteStreamLte {

  private ByteStreamWriter.Measurement _meas;

  private static final int Type_Lte          = 9000;
  private static final int START_FREQ        = 552;
  private static final int STOP_FREQ         = 553;
  private static final int CHANNEL_BANDWIDTH = 8000;
  private static final int TOPN              = 555;
  private static final int TYPE              = 8003;
  
  protected static final int FDD = 1;
  protected static final int TDD = 2;

  public ByteStreamLte(ByteStreamWriter.Device device) {
    _meas = device.newMeasurement(Type_Lte);
  }
  
  public void close() {
   _meas.close();
  }

  /**
   * Sends the value as both start and stop frequency, pinning the measurement to one carrier.
   */
  public ByteStreamLte carrier(double value) {
    _meas.setParameter(START_FREQ, value);
    _meas.setParameter(STOP_FREQ,  value);
    return this;
  }

  public ByteStreamLte bandwidth(double value) {
    _meas.setParameter(CHANNEL_BANDWIDTH, value);
    return this;
  }

  /**
   * The int goes out as an 8-byte double, through the only single-value setParameter overload.
   */
  public ByteStreamLte topn(int value) {
    _meas.setParameter(TOPN, value);
    return this;
  }

  public ByteStreamLte type(int value) {
    _meas.setParameter(TYPE, value);
    return this;
  }

}
