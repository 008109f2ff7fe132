/*
 * Defines the frame layout shared by the writer and the reader: STX, a class byte, an id byte, a
 * four-byte little-endian payload length, the payload, then ETX. The constants name the classes
 * and the ids within each class, and Message holds one frame's fields and can serialize itself
 * into that layout.
 */
package sg.com.pellevio.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteStream {

  /**
   * The reader skips bytes until it sees STX and discards a frame whose byte after the payload is
   * not ETX.
   */
  public static final byte Byte_STX = 2;
  public static final byte Byte_ETX = 3;      

  public static final byte Class_CMD  = 0;
  public static final byte Class_DCMD = 1;
  public static final byte Class_MCMD = 2;
  public static final byte Class_FRM  = 3;
  public static final byte Class_ERR  = 4;
  public static final byte Class_EOD  = 5;

  // Class 0: CMD
  public static final byte Query_Ports            =  1;
  /**
   * Ids are numbered per class, so the value 1 means a different command in CMD, DCMD and MCMD
   * frames.
   */
  public static final byte Query_ApiVersion       =  2;
  public static final byte Add_Special_Meas       =  3;
  public static final byte Delete_Special_Meas    =  4;
  public static final byte Shutdown               =  5;
  public static final byte RunAutonomous          =  6;
  public static final byte SetAutonomous          =  7;
  public static final byte StopAutonomous         =  8;
  public static final byte RunDiscovery           =  9;
  public static final byte setDiscovery           = 10;
  public static final byte StopDiscovery          = 11;

  // Class 1: DCMD
  public static final byte Device_AddDevice       = 1;
  public static final byte Device_AddMeasurement  = 2;
  public static final byte Device_DeleteMeasurement = 3;
  public static final byte Device_StartMeasurements = 4;
  public static final byte Device_StopMeasurements  = 5;
  public static final byte Device_SetParameter      = 6;
  public static final byte Device_Query             = 7;
  public static final byte Device_FpgaUpdate        = 8;
  public static final byte Device_DeleteDevice      = 9;
  public static final byte Device_SetFeBits         = 10;
  public static final byte Device_WriteIfs          = 11;
  public static final byte Device_ReadIfs           = 12;
  public static final byte Device_WriteEeProm       = 13;
  public static final byte Device_ReadEeProm        = 14;
  public static final byte Device_ReadFlash         = 15;
  public static final byte Device_EraseFlash        = 16;
  public static final byte Device_ProgramFlash      = 17;
  public static final byte Device_ChecksumFlash     = 18;
  public static final byte Device_OnePPSDac         = 19;
  public static final byte Device_SetBeStepGain     = 20;
  public static final byte Device_SetPllBits        = 21;
  public static final byte Device_GetMaxPacketSize  = 22;
  public static final byte Device_OpenBuffer        = 23;
  public static final byte Device_WriteToBuffer     = 24;
  public static final byte Device_FlashFromBuffer   = 25;
  public static final byte Device_BootFromBuffer    = 26;
  public static final byte Device_FlashFromBufferEx = 27;
  public static final byte Device_FECommand         = 28;
  //  FlashFromBufferEx has an immediate return, and results are delivered as
  //  events rather than in the return. Identical otherwise to FlashFromBuffer.

  public static final byte Query_Model        =  1;
  /**
   * Query_Model through Query_Stacks are not message ids but the query-type value that
   * Device.query places in the payload of a Device_Query message.
   */
  public static final byte Query_Option       =  2;
  public static final byte Query_Serial_Num   =  3;
  public static final byte Query_Version      =  4;
  public static final byte Query_Backend      =  5;
  public static final byte Query_Frontend     =  6;
  public static final byte Query_Fpga         =  7;
  public static final byte Query_Bands        =  8;
  public static final byte Query_Stacks       = 35;

  // Class 2: MCMD
  public static final byte Meas_SetParameter    = 1;
  public static final byte Meas_SendCommand     = 2;
  public static final byte Meas_SetResultMask   = 3;
  public static final byte Meas_SetStrParameter = 4;

  /**
   * It equals the byte count of STX, class and id; the writer patches the finished length at this
   * offset with an absolute putInt.
   */
  public static final int Index_Length = 3;   // offset of the length field in a message

  /**
   * Frames from the reader carry Payload flipped and little-endian.
   */
  public static class Message {
    public byte       Class;
    public byte       Id ;
    public ByteBuffer Payload;

    public Message() {
    }

    public Message(byte class_, byte id, ByteBuffer payload) {
      Class   = class_;
      Id      = id;
      Payload = payload;
    }

    /**
     * Narrowing to byte wraps ids above 127, so 200 is stored as -56.
     */
    public static Message make(byte class_, int id, ByteBuffer payload) {
      return new Message(class_, (byte)id, payload);
    }

    public boolean isEndOfData() {
      if (Class==Class_EOD) {
        return true;
      }
      return false;
    }

    /**
     * Copies Payload from its position to its limit, and put advances that position, so a second
     * call on the same Message writes an empty payload.
     */
    public ByteBuffer toBytes() {
      int length = Payload.remaining();
      // Eight extra bytes: seven header bytes plus ETX, so a 10-byte payload gives an 18-byte
      // buffer.
      ByteBuffer buf = ByteBuffer.allocate(length + Index_Length + 5).order(ByteOrder.LITTLE_ENDIAN);
      buf.put(Byte_STX).put(Class).put(Id).putInt(length);
      buf.put(Payload).put(Byte_ETX);
      buf.flip();
      return buf;
    }
  }

}
