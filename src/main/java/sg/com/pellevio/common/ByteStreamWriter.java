/*
 * Builds command frames in one 8192-byte little-endian buffer and writes each to an OutputStream.
 * init() starts a frame with STX, class, id and a placeholder length, the add() overloads append
 * fields, and send() appends ETX, patches the length and writes the frame. Device and Measurement
 * are inner classes that take ids from the writer's counters and send one complete frame per call.
 * All builders share buf, so one message must be sent before the next init begins.
 */
package sg.com.pellevio.common;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Logger;

public class ByteStreamWriter extends ByteStream {
//  Encode:

  private static Logger logger = Logger.getLogger("sg.com.pellevio.common.ByteStreamWriter");

  private OutputStream _out;
  /**
   * Overflowing its 8192 bytes makes put throw BufferOverflowException.
   */
  private ByteBuffer buf;
  /**
   * Ids count up from 1 and only the reset methods restart them; each Device and Measurement keeps
   * the id it drew when constructed.
   */
  private int _nextDevId  = 1;
  private int _nextMeasId = 1;

  /**
   * Constructing one sends Device_AddDevice with the new id and the port number; every later
   * device message carries that id first.
   */
  public class Device {
    private int _devId;

    public Device(int portNumber) {
      _devId = nextDeviceId();
      device(Device_AddDevice).add(_devId).add(portNumber).send();
    }

    public void dispose() {
      device(Device_DeleteDevice).add(_devId).send();
    }

    public int id() {
      return _devId;
    }

    public Measurement newMeasurement(int measurementType) {
      return new Measurement(this, measurementType);
    }

    public void startMeasurements() {
      device(Device_StartMeasurements).add(_devId).send();
    }

    public void stopMeasurements() {
      device(Device_StopMeasurements).add(_devId).send();
    }

    /**
     * The byte argument widens to the int overload of add, so it is sent as four bytes.
     */
    public void query(byte queryType) {
      device(Device_Query).add(_devId).add(queryType).send();
    }

    public void setDeviceProperty(int parameterId, double value) {
      device(Device_SetParameter).add(_devId).add(parameterId).add(value).send();
    }

    public void fpgeUpdateCommand(int command) {
      device(Device_FpgaUpdate).add(_devId).add(command).send();
    }

    public void setFeBits(int bits) {
      device(Device_SetFeBits).add(_devId).add(bits).send();
    }

    public void readIfsFile(int id) {
      readIfsFile(id, 0);
    }

    public void readIfsFile(int id, int index) {
      device(Device_ReadIfs).add(_devId).add(id).add(index).send();
    }

    /**
     * Each value is appended as a 4-byte int; the count is not sent and is implied only by the
     * frame length.
     */
    public void writeIfsFile(int id, int area, int flags, int[] values) {
      ByteStreamWriter writer = device(Device_WriteIfs).add(_devId).add(id).add(area).add(flags);
      for (int i=0; i<values.length; i++) {
        writer.add(values[i]);
      }
      writer.send();
    }

    public void readEeProm(int address, int bytes) {
      device(Device_ReadEeProm).add(_devId).add(address).add(bytes).send();
    }

    public void writeEeProm(int address, int bytes, int[] values) {
      ByteStreamWriter writer = device(Device_WriteEeProm).add(_devId).add(address).add(bytes);
      for (int i=0; i<values.length; i++) {
        writer.add(values[i]);
      }
      writer.send();
    }

    public void readFlash(int addr, int offset, int size) {
      device(Device_ReadFlash).add(_devId).add(addr).add(offset).add(size).send();
    }

    public void eraseFlash(int addr, int offset, int size) {
      device(Device_EraseFlash).add(_devId).add(addr).add(offset).add(size).send();
    }

    public void programFlash(int address, int offset, int[] values) {
      ByteStreamWriter writer = device(Device_ProgramFlash).add(_devId).add(address).add(offset);
      for (int i=0; i<values.length; i++) {
        writer.add(values[i]);
      }
      writer.send();
    }

    public void checksumFlash(int addr, int offset, int size) {
      device(Device_ChecksumFlash).add(_devId).add(addr).add(offset).add(size).send();
    }

    public void setOnePPSDac(int dac) {
      device(Device_OnePPSDac).add(_devId).add(dac).send();
    }

    public void getMaxPacketSize() {
      device(Device_GetMaxPacketSize).add(_devId).send();
    }

    public void openBuffer(int size) {
      device(Device_OpenBuffer).add(_devId).add(size).send();
    }

    //  Send buffer with bufferId. Message must not exceed packet size.
    public void writeToBuffer(int bufferId, ByteBuffer values) {
      ByteStreamWriter writer = device(Device_WriteToBuffer).add(_devId).add(bufferId);
      while (values.hasRemaining()) {
        // getInt reads with values' own byte order and each int is rewritten little-endian; the
        // remaining bytes must be a multiple of four or getInt throws BufferUnderflowException.
        writer.add(values.getInt());
      }
      writer.send();
    }

    //  Send a raw command to the front end.
    public void feCommand(ByteBuffer values) {
      ByteStreamWriter writer = device(Device_FECommand).add(_devId);
      // Copies the remaining bytes of values verbatim and moves its position to its limit.
      writer.add(values);
      writer.send();
    }

    //  Flash buffer bufferId.
    public void flashFromBuffer(int bufferId, int address) {
      device(Device_FlashFromBuffer).add(_devId).add(bufferId).add(address).send();
    }

    //  FlashFromBufferEx has an immediate return, and results are delivered as
    //  events rather than in the return. Identical otherwise to FlashFromBuffer.
    public void flashFromBufferEx(int bufferId, int address) {
      device(Device_FlashFromBufferEx).add(_devId).add(bufferId).add(address).send();
    }

    public void bootFromBuffer(int bufferId) {
      device(Device_BootFromBuffer).add(_devId).add(bufferId).send();
    }
  }

  public class Measurement {
    private int _devId;
    private int _measId;

    /**
     * Sends Device_AddMeasurement with device id, type and the new measurement id; later MCMD
     * frames address it by that device and measurement pair.
     */
    public Measurement(Device dev, int measurementType) {
      _devId = dev.id();
      _measId = nextMeasurementId();
      device(Device_AddMeasurement).add(_devId).add(measurementType).add(_measId).send();
    }

    public Measurement setParameter(int parameterId, double value) {
      // Payload: device and measurement numbers, parameter id, then the value as an 8-byte double.
      measurement(_devId, _measId, Meas_SetParameter).add(parameterId).add(value).send();
      return this;
    }

    public Measurement setParameter(int parameterId, double[] values) {
      ByteStreamWriter writer = measurement(_devId, _measId, Meas_SetParameter).add(parameterId);
      for (int i=0; i<values.length; i++) {
        writer.add(values[i]);
      }
      writer.send();
      return this;
    }

    public Measurement setParameter(int parameterId, String value) {
      // String values use the separate Meas_SetStrParameter id rather than Meas_SetParameter.
      ByteStreamWriter writer = measurement(_devId, _measId, Meas_SetStrParameter).add(parameterId);
      writer.add(value);
      writer.send();
      return this;
    }

    public Measurement setResultMask(int value) {
      measurement(_devId, _measId, Meas_SetResultMask).add(value).send();
      return this;
    }

    public Measurement sendCommand(int command) {
      measurement(_devId, _measId, Meas_SendCommand).add(command).send();
      return this;
    }

    /**
     * Deleting goes out as a DCMD message, not an MCMD one.
     */
    public void close() {
      device(Device_DeleteMeasurement).add(_devId).add(_measId).send();
    }

    public int id() {
      return _measId;
    }
  }



  public ByteStreamWriter(OutputStream out) {
    buf = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
    _out = out;
  }

  /**
   * Post-increment: returns the current id, then advances the counter.
   */
  public int nextDeviceId() {
    return _nextDevId++;
  }

  /**
   * Devices made after this reuse ids from 1; existing Device objects keep theirs.
   */
  public void resetDeviceId() {
    _nextDevId = 1;
  }

  public int nextMeasurementId() {
    return _nextMeasId++;
  }

  public void resetMeasurementId() {
    _nextMeasId = 1;
  }

  public Device newDevice(int portNumber) {
    return new Device(portNumber);
  }

  public ByteStreamWriter device(byte messageId) {
    return init(Class_DCMD, messageId);
  }

  public ByteStreamWriter measurement(int deviceNumber, int measurementNumber, byte messageId) {
    // MCMD payloads always start with the device and measurement numbers.
    return init(Class_MCMD, messageId).add(deviceNumber).add(measurementNumber);
  }

  public ByteStreamWriter endOfData() {
    // Sent at once: an empty payload gives length 0 and an 8-byte frame.
    return init(Class_EOD, (byte)0).send();
  }

  /**
   * The CMD builders only start the frame; the caller adds any arguments and must call send.
   */
  public ByteStreamWriter shutdown() {
    return init(Class_CMD, Shutdown);
  }

  public ByteStreamWriter queryPorts() {
    return init(Class_CMD, Query_Ports);
  }

  public ByteStreamWriter queryApiVersion() {
    return init(Class_CMD, Query_ApiVersion);
  }

  public ByteStreamWriter AddSpecialMeas() {
    return init(Class_CMD, Add_Special_Meas);
  }

  public ByteStreamWriter DeleteSpecialMeas() {
    return init(Class_CMD, Delete_Special_Meas);
  }

  public ByteStreamWriter init(byte messageClass, byte messageId) {
    // Discards any message still in buf that was never sent.
    buf.clear();
    buf.put(Byte_STX);
    buf.put(messageClass);
    buf.put(messageId);
    buf.putInt(0);      // length, set once message is complete
    return this;
  }

  public ByteStreamWriter add(int value) {
    buf.putInt(value);
    return this;
  }

  public ByteStreamWriter add(double value) {
    buf.putDouble(value);
    return this;
  }

  public ByteStreamWriter add(String value) {
    // getBytes uses the platform default charset, and no length prefix is written.
    buf.put(value.getBytes());
    //  TBD add null terminator here?
    return this;
  }

  public ByteStreamWriter add(ByteBuffer buffer) {
    buf.put(buffer);
    return this;
  }

  public ByteStreamWriter send() {
    // Position is 7 right after init, so this only skips a buffer that was never started.
    if (buf.position() < 7) {
      return this;
    }
    buf.put(Byte_ETX);
    // Length counts payload bytes only, excluding the 7 header bytes and ETX: init plus one
    // add(int) leaves position 12 after ETX, giving length 4 and a 12-byte write.
    int length = buf.position() - 8;
    // The absolute putInt leaves the position unchanged.
    buf.putInt(Index_Length, length);
    try {
      // Writes straight from the backing array; an IOException is only logged and send returns
      // normally.
      _out.write(buf.array(), 0, length + 8);
    } catch (IOException e) {
      logger.warning("Error writing to stream: " + e.getMessage());
    }
    return this;
  }
}
