/*
 * Turns raw sensor messages into typed frame objects and back. createFrame reads a 12-byte header
 * (device id, measurement id, frame type), picks a subclass by the type code and lets that
 * subclass's fromBytes consume the rest of the buffer. Going the other way, subclasses call
 * getBuffer to get a little-endian buffer with the same header already written, then append their
 * own payload. Subclasses also render themselves as comma-separated text through the inner
 * CsvString builder: headers() gives the column titles and toString() gives the values. FrameName
 * and the FRAME_ constants tie the integer type codes to display labels.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Base class for frames received from sensor
 */
public abstract  class FrameBase
{
   /**
    * Used only by createFrame, to report type codes it has no case for.
    */
   private static Logger logger = Logger.getLogger("sg.venture.com.mrxapi.frames.FrameBase");

   /**
    * Gives a short display label for a type code, falling back to "Unknown: " plus the code.
    * Several defined codes have no case here, for example FRAME_LTE_TIMESTAMP (0x37), which yields
    * "Unknown: 55".
    */
   public  static String FrameName(int frameType) 
   {
      // Each case label must be a distinct compile-time constant, so two FRAME_ constants that
      // share a value cannot both be listed in this switch.
      switch (frameType)
      {
         case FrameBase.FRAME_NO_FRAME:                    return "No Frame";
         case FrameBase.FRAME_CDMA_CARRIER:                return "CDMA Carrier";
         case FrameBase.FRAME_CDMA_ALL_PILOTS:             return "CDMA All";           
         case FrameBase.FRAME_CDMA_PILOT_TOP_N_MULTIPATH:  return "CDMA TopN";              
         case FrameBase.FRAME_CDMA_PILOT_LIST_MULTIPATH:   return "CDMA List";          
         case FrameBase.FRAME_CDMA_TIMESTAMP:              return "CDMA TimeStamp";              
         case FrameBase.FRAME_CHANNEL_POWER_LIST:          return "Channel List";
         case FrameBase.FRAME_CHANNEL_POWER_TRACE:         return "Channel Trace";
         case FrameBase.FRAME_CW_POWER_LIST:               return "CW List";
         case FrameBase.FRAME_CW_POWER_TRACE:              return "CW Trace";
         case FrameBase.FRAME_SPECTRUM:                   return "Spectrum";
         case FrameBase.FRAME_GSM_ALL_BCH:                return "GSM All";
         case FrameBase.FRAME_GSM_BCH_TOP_N:              return "GSM TopN";
         case FrameBase.FRAME_GSM_BCH_TOP_N_BSIC:         return "GSM TopN BSIC";
         case FrameBase.FRAME_GSM_BCH_LIST :              return "GSM List";
         case FrameBase.FRAME_GSM_BCH_LIST_BSIC:          return "GSM List BSIC";
         case FrameBase.FRAME_GSM_BCH_TIMESTAMP:          return "GSM Timestamp";
         case FrameBase.FRAME_3G_CARRIER:                  return "UMTS Carrier";
         case FrameBase.FRAME_3G_PRIMARY_SCH_SCAN:         return "UMTS Sch Scan";
         case FrameBase.FRAME_3G_SCRAMBLING_CODE_LIST:     return "UMTS SC List";          
         case FrameBase.FRAME_3G_SCRAMBLING_CODE_TOP_N:    return "UMTS SC TopN";          
         case FrameBase.FRAME_3G_TIMESTAMP:                return "UMTS TimeStamp";         
         case FrameBase.FRAME_3G_ZOOMED_CPICH:             return "UMTS Zoomed";           
         case FrameBase.FRAME_RECEIVER_STATUS:             return "Receiver Status";             
         case FrameBase.FRAME_SCHEDULE_STATUS:             return "Receiver Schedule";            
         case FrameBase.FRAME_3G_SC_MULTIPATH_TOP_N:       return "UMTS Mult TopN";          
         case FrameBase.FRAME_3G_SC_MULTIPATH_LIST:        return "UMTS Mult List";          
         case FrameBase.FRAME_GSM_MULTIPATH_BCH_TOP_N:     return "GSM TopN Multipath";             
         case FrameBase.FRAME_GSM_MULTIPATH_BCH_LIST:      return "GSM List Multipath";          
         case FrameBase.FRAME_LTE_MIB_SIB:                 return "LTE Mib/Sib";   
         case FrameBase.FRAME_LTE_FULL_RSRQ:               return "LTE Full RSRQ";   
         case FrameBase.FRAME_LTE_FULL_RSCINR:             return "LTE Full CINR";   
         case FrameBase.FRAME_LTE_DELAY_PROFILE:           return "LTE Delay Profile";   
         case FrameBase.FRAME_TAG:                         return "Tag";                 
         case FrameBase.FRAME_WIFI:                        return "WiFi";              
         case FrameBase.FRAME_LTE_CORR:                    return "LTE Correlation";    
         case FrameBase.FRAME_LTE_POWER_PROFILE:           return "LTE Power Profile";  
         case FrameBase.FRAME_LTE_CHAN_EST:                return "LTE Channel Est";   
         case FrameBase.FRAME_LTE_TOPN_CHANNELS2:          return "LTE TopN";          
         case FrameBase.FRAME_LTE_USER_CHANNELS2:          return "LTE User";      
         case FrameBase.FRAME_LTE_FULL_RSRP:               return "LTE Full RSRP";   
         case FrameBase.FRAME_LTE_CN:                      return "LTE Cn";             
         case FrameBase.FRAME_LTE_CHANNEL:                 return "LTE Channels";            
         case FrameBase.FRAME_GSM_TOPN_SIB:                return "GSM TopN SIB";        
         case FrameBase.FRAME_GSM_LIST_SIB:                return "GSM List TopN SIB";   
         case FrameBase.FRAME_GSM_TOPN_ERROR:              return "GSM TOPN Error";      
         case FrameBase.FRAME_GSM_LIST_ERROR:              return "GSM List Error";      
         case FrameBase.FRAME_LTE_PDCCH:                   return "LTE PdCch";   
         case FrameBase.FRAME_UMTS_SIB:                    return "Umts Sib";        
         case FrameBase.FRAME_CDMA_SIB:                    return "CDMA Sib";        
         case FrameBase.FRAME_GPS:                     return "GPS";     
         case FrameBase.FRAME_IQ_HEADER:               return "IQ Header";   
         case FrameBase.FRAME_IQ_DATA:                 return "IQ DATA";     
         case FrameBase.FRAME_IQ_END:                  return "IQ End";   
         case FrameBase.FRAME_POWER_STATUS:            return "Power Status";     
         case FrameBase.FRAME_TEST_POWER:              return "Test Power";   
         case FrameBase.FRAME_TEST_FREQUENCY:          return "Test Freq";     
         case FrameBase.FRAME_GPS_SATELLITE:           return "GPS Satellite";    
         case FrameBase.FRAME_INDOOR_STATUS:           return "Indoor Status";   
         case FrameBase.FRAME_COMMAND:                 return "Command";     
         case FrameBase.FRAME_PULSE_COUNT:             return "Pulse Count";       
         case FrameBase.FRAME_FIRMWARE_UPGRADE:        return "FPGA Upgrade";        
         case FrameBase.FRAME_ERROR:                   return "Error";

         // %d prints the code in decimal, not hex, so FRAME_IQ_STATUS (0x7aa8) shows as "Unknown:
         // 31400".
         default:                   return "Unknown: "+String.format("%d", frameType);
      }
   }

   /**
    * Public and mutable. Set from the first two header ints and written back by getBuffer in front
    * of every serialized frame.
    */
   public int _deviceId;
   public int _measurementId;
   
   /**
    * Package-private, so only classes in this package can extend FrameBase.
    */
   FrameBase(int deviceId, int measurementId)
   {
      _deviceId = deviceId;
      _measurementId = measurementId;
   }

   /**
    * Initialize a frame object.  This is the master entry point for creating
    * new frames.
    *
    * @param   msg Byte stream to convert into frame object
    * @return  A FrameBase object derived frame type, or null if none is created
    */
   public static FrameBase createFrame(ByteBuffer msg)
	{
      // The three header ints are read from the buffer's current position in the buffer's own byte
      // order. A buffer returned by toBytes keeps the little-endian order set in getBuffer after
      // flip, so it can be passed straight back in. If fewer than 12 bytes remain, getInt throws
      // BufferUnderflowException and no frame is returned.
      int devId = msg.getInt();
      int measId =  msg.getInt(); 
      int frameType = msg.getInt();
      
		// Stays null for FRAME_LTE_TIMESTAMP and for any code without a case, which is why the
		// method can return null.
		FrameBase frame=null;
		          
		// Where several codes share one class, the code is passed to the constructor so the object
		// can tell which variant it holds. Classes that handle a single code take only the two
		// ids.
		switch (frameType)
		{    
         case FrameBase.FRAME_SPECTRUM:  
             frame = new SpectrumFrame(devId, measId);
             // Every case builds the object first and then has fromBytes read the payload from
             // position 12 onward. An exception thrown while parsing propagates to the caller and
             // no frame is returned.
             frame.fromBytes(msg);
             break;      

         case FrameBase.FRAME_LTE_MIB_SIB: 
             frame = new LteMibSibFrame(devId, measId);
             frame.fromBytes(msg);
             break;      

         case FrameBase.FRAME_3G_CARRIER: 
             frame = new UmtsCarrierFrame(devId, measId);
             frame.fromBytes(msg);
             break;      
             
         case FrameBase.FRAME_3G_PRIMARY_SCH_SCAN: 
            frame = new UmtsPrimarySchScanFrame(devId, measId);
            frame.fromBytes(msg);
            break;             

         case FrameBase.FRAME_3G_SCRAMBLING_CODE_LIST: 
            frame = new UmtsScramblingCodeListFrame(devId, measId);
            frame.fromBytes(msg);
            break;             

         case FrameBase.FRAME_3G_SCRAMBLING_CODE_TOP_N: 
            frame = new UmtsScramblingCodeTopNFrame(devId, measId);
            frame.fromBytes(msg);
            break;             

         // The two channel-power codes and the two CW-power codes all decode through
         // ChannelPowerFrame.
         case FrameBase.FRAME_CHANNEL_POWER_LIST:
         case FrameBase.FRAME_CHANNEL_POWER_TRACE:
         case FrameBase.FRAME_CW_POWER_LIST: 
         case FrameBase.FRAME_CW_POWER_TRACE:  
             frame = new ChannelPowerFrame(devId, measId, frameType);
             frame.fromBytes(msg);
             break;        
         
         case FrameBase.FRAME_GSM_BCH_LIST:
         case FrameBase.FRAME_GSM_BCH_TOP_N:            
             frame = new GsmBchTopNListFrame(devId, measId, frameType);
             frame.fromBytes(msg);
             break;  
         case FrameBase.FRAME_GSM_BCH_LIST_BSIC:
         case FrameBase.FRAME_GSM_BCH_TOP_N_BSIC:
             frame = new GsmTopNListBsicFrame(devId, measId, frameType);
             frame.fromBytes(msg);
             break;        

         case FrameBase.FRAME_GSM_ALL_BCH: 
            frame = new GsmAllBchFrame(devId, measId);
            frame.fromBytes(msg);
            break;          

         case FrameBase.FRAME_GSM_BCH_TIMESTAMP: 
         case FrameBase.FRAME_CDMA_TIMESTAMP: 
         case FrameBase.FRAME_3G_TIMESTAMP: 
            frame = new TimestampFrame(devId, measId, frameType);
            frame.fromBytes(msg);
            break; 

         // Because this code has a case, it is not logged as unknown. Its payload bytes are left
         // unread, and the buffer position stays just after the header.
         case FrameBase.FRAME_LTE_TIMESTAMP: 
            // Accepted, but no frame object is created
            break; 
            
         case FrameBase.FRAME_CDMA_CARRIER: 
             frame = new CdmaCarrierFrame(devId, measId);
             frame.fromBytes(msg);
             break;         

         case FrameBase.FRAME_CDMA_PILOT_TOP_N_MULTIPATH: 
         case FrameBase.FRAME_CDMA_PILOT_LIST_MULTIPATH: 
             frame = new CdmaPilotTopNListMultipathFrame(devId, measId, frameType);
             frame.fromBytes(msg);
             break;         
             
         case FrameBase.FRAME_RECEIVER_STATUS: 
             frame = new ReceiverStatusFrame(devId, measId);
             frame.fromBytes(msg);
             break;      
         
         case FrameBase.FRAME_SCHEDULE_STATUS: 
             frame = new ReceiverScheduleFrame(devId, measId);
             frame.fromBytes(msg);
             break;         
             
         case FrameBase.FRAME_ERROR: 
             frame = new ErrorFrame(devId, measId);
             frame.fromBytes(msg);
             break;  
             
         case FrameBase.FRAME_GPS: 
             frame = new GpsFrame(devId, measId);
             frame.fromBytes(msg);
             break;              

         case FrameBase.FRAME_GPS_SATELLITE: 
             frame = new GpsSatelliteFrame(devId, measId);
             frame.fromBytes(msg);
             break;              

         case FrameBase.FRAME_INDOOR_STATUS: 
             frame = new IndoorStatusFrame(devId, measId);
             frame.fromBytes(msg);
             break;              

         case FrameBase.FRAME_COMMAND: 
             frame = new CommandFrame(devId, measId);
             frame.fromBytes(msg);
             break;              

         case FrameBase.FRAME_CDMA_ALL_PILOTS:
             frame = new CdmaAllPilotsFrame(devId, measId);
             frame.fromBytes(msg);
             break;              
         
         case FrameBase.FRAME_TAG:
             frame = new TagFrame(devId, measId);
             frame.fromBytes(msg);
             break;              
             
         case FrameBase.FRAME_TEST_FREQUENCY:
             frame = new TestFrequencyFrame(devId, measId);
             frame.fromBytes(msg);
             break;              
         
         case FrameBase.FRAME_TEST_POWER:
             frame = new TestPowerFrame(devId, measId);
             frame.fromBytes(msg);
             break;              
             
         case FrameBase.FRAME_PULSE_COUNT: 
           frame = new ExtPulseFrame(devId, measId);
           frame.fromBytes(msg);
           break;   
           
         case FrameBase.FRAME_3G_ZOOMED_CPICH: 
             frame = new UmtsZoomedCPICH(devId, measId);
             frame.fromBytes(msg);
             break;     
             
         case FrameBase.FRAME_POWER_STATUS: 
          frame = new PowerStatus(devId, measId);
          frame.fromBytes(msg);
          break;    

         case FrameBase.FRAME_WIFI: 
          frame = new WifiFrame(devId, measId);
          frame.fromBytes(msg);
          break;

         case FrameBase.FRAME_FIRMWARE_UPGRADE:
          frame = new FirmwareUpgradeFrame(devId, measId);
          frame.fromBytes(msg);
          break;

         case FrameBase.FRAME_IQ_HEADER:
             frame = new IqHeader(devId, measId);
             frame.fromBytes(msg);
             break;         
             
         case FrameBase.FRAME_IQ_DATA:
             frame = new IqData(devId, measId);
             frame.fromBytes(msg);
             break;         
             
         case FrameBase.FRAME_IQ_END:
             frame = new IqEnd(devId, measId);
             frame.fromBytes(msg);
             break;         

         case FrameBase.FRAME_LTE_TOPN_CHANNELS2:
         case FrameBase.FRAME_LTE_USER_CHANNELS2:
             frame = new LteTopNListFrame(devId, measId, frameType);
             frame.fromBytes(msg);
             break;  
            
         case FrameBase.FRAME_LTE_FULL_RSRQ:
         case FrameBase.FRAME_LTE_FULL_RSCINR:
        	 case FrameBase.FRAME_LTE_FULL_RSRP:
             frame = new LteRsPowerFrame(devId, measId, frameType);
             frame.fromBytes(msg);
             break;                
                          
         case FrameBase.FRAME_LTE_USER_PCI:
             frame = new LtePciListFrame(devId, measId);
             frame.fromBytes(msg);
             break;          
                  
         case FrameBase.FRAME_LTE_DELAY_PROFILE:                            
         frame = new LteDelayProfileFrame(devId, measId);
         frame.fromBytes(msg);
         break;                 
            
         case FrameBase.FRAME_LTE_CORR:
         frame = new LteCorrFrame(devId, measId);
         frame.fromBytes(msg);
         break;          
                              
         case FrameBase.FRAME_LTE_POWER_PROFILE:
         frame = new LtePowerProfileFrame(devId, measId);
         frame.fromBytes(msg);
         break;            
            
         case FrameBase.FRAME_3G_SC_MULTIPATH_TOP_N:
         case FrameBase.FRAME_3G_SC_MULTIPATH_LIST : 
             frame = new UmstScMultipathTopNFrame(devId, measId, frameType);
             frame.fromBytes(msg);
             break;   
                                 
         case FrameBase.FRAME_LTE_CHAN_EST:
         frame = new LTEChanEstFrame(devId, measId);
         frame.fromBytes(msg);
         break;          
            
         case FrameBase.FRAME_LTE_CN:
         frame = new LteCnFrame(devId, measId);
         frame.fromBytes(msg);
         break;          
            
         case FrameBase.FRAME_LTE_CHANNEL:
         frame = new LteChannelFrame(devId, measId);
         frame.fromBytes(msg);
         break;                  
                                 
         case FrameBase.FRAME_LTE_PDCCH:
         frame = new LtePdCchFrame(devId, measId);
         frame.fromBytes(msg);
         break;           
                                      
         case FrameBase.FRAME_GSM_MULTIPATH_BCH_LIST:
         case FrameBase.FRAME_GSM_MULTIPATH_BCH_TOP_N:           
             frame = new GsmMultipathBchTopNListFrame(devId, measId, frameType);
             frame.fromBytes(msg);
             break;  
                                      
         case FrameBase.FRAME_GSM_LIST_ERROR:
         case FrameBase.FRAME_GSM_TOPN_ERROR:           
             frame = new GsmFreqErrorFrame(devId, measId, frameType);
             frame.fromBytes(msg);
             break;  
            
         case FrameBase.FRAME_GSM_LIST_SIB:
         case FrameBase.FRAME_GSM_TOPN_SIB:
             frame = new GsmSIBFrame(devId, measId, frameType);
             frame.fromBytes(msg);
             break;      

         case FrameBase.FRAME_CDMA_SIB:
             frame = new CdmaSIBFrame(devId, measId);
             frame.fromBytes(msg);
             break;      
            
         case FrameBase.FRAME_UMTS_SIB:
             frame = new UmtsSIBFrame(devId, measId);
             frame.fromBytes(msg);
             break;  
                                        
         // Codes that are defined below but absent here, such as FRAME_BASE_STATION_SPECTRUM or
         // FRAME_IQ_STATUS, end up in this branch. Their payload is left unread.
         default:
             logger.severe("Unknown frame type: "+frameType);
             break;
		}
    
		// Callers must handle null, which covers both the unknown-type branch and the LTE
		// timestamp case.
		return frame;
	}

   /**
    * headers() returns the column titles and toString() the matching values, both as one
    * comma-separated row built with CsvString. toBytes returns the whole message, header included,
    * ready to read from position 0.
    */
   public abstract String headers();
   public abstract String toString();
   public abstract ByteBuffer toBytes();

   /**
    * Reads only the payload. createFrame has already consumed the 12 header bytes before calling
    * it.
    */
   public abstract void fromBytes(ByteBuffer msg);
   /**
    * The code written into the header by getBuffer. It is called during serialization, so it must
    * return a value even before fromBytes has run.
    */
   public abstract int frameType();

   /**
    * Allocates exactly 12 header bytes plus appendBytes and writes the header. It returns with
    * position at 12, so the caller writes its payload next and then flips. For example, GpsFrame
    * passes 59 and gets 71 bytes. Writing more than appendBytes throws BufferOverflowException.
    */
   protected ByteBuffer getBuffer(int appendBytes)
   {
      ByteBuffer buffer = ByteBuffer.allocate(3 * 4 + appendBytes);
      // The order has to be set before the header puts so that every int, including the payload
      // written later, goes out little-endian.
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      // Header: device id, measurement id, frame type
      buffer.putInt(_deviceId).putInt(_measurementId).putInt(frameType());

      return buffer;
   }
   
   /**
    * Builds one comma-separated row. Each append adds the separator before its value unless the
    * builder is still empty, and returns this so calls can be chained. It is a non-static inner
    * class, so it can only be created from within a FrameBase instance, as GpsFrame does in
    * headers() and toString().
    */
   public class CsvString
   {
      /**
       * Holds the row so far. Its emptiness decides whether the next append needs a separator.
       */
      StringBuilder _sb;
      String _separator;
      DecimalFormat _formatInt;
      DecimalFormat _formatFloat;
      
      public CsvString()
      {
         _sb = new StringBuilder();
         init();
      }
      
      public CsvString(int capacity)
      {
         _sb = new StringBuilder(capacity);
         init();
      }
      
      /**
       * Both constructors call this so that the defaults are the same whichever capacity is
       * chosen.
       */
      private void init()
      {
         _separator = ",";
         // The pattern "0" has no grouping and no fraction digits, so 1234567 prints as "1234567"
         // and 2.6 cast to long arrives already truncated to 2.
         _formatInt = new DecimalFormat("0");
         // A no-argument DecimalFormat takes the default locale's number pattern. In a US English
         // locale, 1234.56789 becomes "1,234.568": grouped and rounded to three decimals.
         _formatFloat = new DecimalFormat();
      }
      
      /**
       * These setters change only later appends; text already in the builder keeps its old format.
       * A malformed pattern makes the DecimalFormat constructor throw IllegalArgumentException.
       */
      public void separator(String separator) { _separator = separator; }
      public void formatInt(String format) { _formatInt = new DecimalFormat(format); }
      public void formatFloat(String format) { _formatFloat = new DecimalFormat(format); }
   
      /**
       * byte, short and int arguments widen to this overload rather than to the double one, so
       * they are printed through _formatInt as whole numbers.
       */
      public CsvString append(long value)
      {
         // The check looks at the builder's length, not at a count of values, so an empty first
         // value suppresses the next separator: append("") followed by append("a") gives "a", not
         // ",a".
         if (_sb.length() != 0)
         {
            _sb.append(_separator);
         }
         _sb.append(_formatInt.format(value));
         return this;
      }
      
      /**
       * Uses a one-off DecimalFormat for this value only and leaves _formatInt untouched. A new
       * formatter is built on every call.
       */
      public CsvString append(long value, String format)
      {
         if (_sb.length() != 0)
         {
            _sb.append(_separator);
         }
         DecimalFormat df = new DecimalFormat(format);
         _sb.append(df.format(value));
         return this;
      }
      
      /**
       * float arguments also land here, formatted with _formatFloat.
       */
      public CsvString append(double value)
      {
         if (_sb.length() != 0)
         {
            _sb.append(_separator);
         }
         _sb.append(_formatFloat.format(value));
         return this;
      }
      
      public CsvString append(double value, String format)
      {
         if (_sb.length() != 0)
         {
            _sb.append(_separator);
         }
         DecimalFormat df = new DecimalFormat(format);
         _sb.append(df.format(value));
         return this;
      }
      
      /**
       * A null value is written as the text "null".
       */
      public CsvString append(String value)
      {
         if (_sb.length() != 0)
         {
            _sb.append(_separator);
         }
         _sb.append(value);
         return this;
      }
      
      public CsvString append(boolean value)
      {
          if (_sb.length() != 0)
          {
             _sb.append(_separator);
          }
          // Writes "True" or "False" with a capital letter, unlike Java's own "true" and "false".
          _sb.append(value ? "True": "False");
          return this;
       }
      
      /**
       * Puts one separator before the pair and none between the two parts, so append("12", "dBm")
       * adds "12dBm" as a single column.
       */
      public CsvString append(String first, String second)
      {
         if (_sb.length() != 0)
         {
            _sb.append(_separator);
         }
         _sb.append(first).append(second);
         return this;
      }
      
      public CsvString append(Date date)
      {
         if (_sb.length() != 0)
         {
            _sb.append(_separator);
         }
         // Uses Date.toString, which formats in the JVM's default time zone. A null date is
         // written as "null".
         _sb.append(date);
         return this;
      }

      @Override
      public String toString()
      {
         return _sb.toString();
      }
   }
   
   /**
    * Type codes as carried in the third header int. createFrame and FrameName switch on these
    * values.
    */
   public static final int FRAME_NO_FRAME = 0;
   public static final int FRAME_BASE_STATION_SPECTRUM = 0x01;
   public static final int FRAME_CDMA_CODE_DOMAIN_POWER = 0x02;
   public static final int FRAME_CDMA_CODE_DOMAIN_STATISTICS = 0x03;
   public static final int FRAME_CDMA_CARRIER = 0x04;
   public static final int FRAME_CDMA_ALL_PILOTS = 0x05;
   public static final int FRAME_CDMA_PILOT_TOP_N = 0x06;
   public static final int FRAME_CDMA_PILOT_TOP_N_MULTIPATH = 0x07;
   public static final int FRAME_CDMA_PILOT_LIST = 0x08;
   public static final int FRAME_CDMA_PILOT_LIST_MULTIPATH = 0x09;
   public static final int FRAME_CDMA_ZOOMED_PILOTS = 0x0A;
   public static final int FRAME_CDMA_TIMESTAMP = 0x0B;
   public static final int FRAME_CHANNEL_POWER_LIST = 0x0C;
   public static final int FRAME_CHANNEL_POWER_TRACE = 0x0D;
   public static final int FRAME_CW_POWER_LIST = 0x0E;
   public static final int FRAME_CW_POWER_TRACE = 0x0F;
   public static final int FRAME_SPECTRUM = 0x10;
   public static final int FRAME_GSM_ADJ_CHAN_INTERF = 0x11;
   public static final int FRAME_GSM_CO_CHAN_INTERF = 0x12;
   public static final int FRAME_GSM_ALL_BCH = 0x13;
   public static final int FRAME_GSM_BCH_TOP_N = 0x14;
   public static final int FRAME_GSM_BCH_TOP_N_BSIC = 0x15;
   public static final int FRAME_GSM_BCH_LIST = 0x16;
   public static final int FRAME_GSM_BCH_LIST_BSIC = 0x17;
   public static final int FRAME_GSM_BCH_TIMESTAMP = 0x18;
   public static final int FRAME_TDMA_ALL_CHANNELS = 0x19;
   public static final int FRAME_TDMA_CHAN_LIST = 0x1A;
   public static final int FRAME_TDMA_TIMESTAMP = 0x1B;
   public static final int FRAME_TDMA_CHAN_TOP_N = 0x1C;
   public static final int FRAME_TDMA_ADJ_CHAN_INTERF = 0x1D;
   public static final int FRAME_3G_CARRIER = 0x1E;
   public static final int FRAME_3G_PRIMARY_SCH_SCAN = 0x1F;
   public static final int FRAME_3G_SCRAMBLING_CODE_LIST = 0x20;
   public static final int FRAME_3G_SCRAMBLING_CODE_TOP_N = 0x21;
   public static final int FRAME_3G_TIMESTAMP = 0x22;
   public static final int FRAME_WCDMA_CARRIER = 0x23;
   public static final int FRAME_WCDMA_PERCH_SCAN = 0x24;
   public static final int FRAME_WCDMA_PERCH_TOP_N = 0x25;
   public static final int FRAME_WCDMA_TIMESTAMP = 0x26;
   public static final int FRAME_CDMA2000_CODE_DOMAIN_POWER = 0x27;
   public static final int FRAME_CDMA2000_CODE_DOMAIN_STATISTICS = 0x28;
   public static final int FRAME_PULSE_CALIBRATION = 0x29;
   public static final int FRAME_IDEN_ALL_CHANNELS = 0x2A;
   public static final int FRAME_IDEN_CHAN_LIST = 0x2B;
   public static final int FRAME_IDEN_TIMESTAMP = 0x2C;
   public static final int FRAME_IDEN_CHAN_TOP_N = 0x2D;
   public static final int FRAME_IDEN_ADJ_CHAN_INTERF = 0x2E;
   public static final int FRAME_3G_ZOOMED_CPICH = 0x2F;
   public static final int FRAME_RECEIVER_STATUS = 0x30;
   public static final int FRAME_SCHEDULE_STATUS = 0x31;
   public static final int FRAME_WIMAX_TIMESTAMP = 0x32;
   public static final int FRAME_WIMAX_ALL_CHANNELS = 0x33;
   public static final int FRAME_WIMAX_TOPN_CHANNELS = 0x34;
   public static final int FRAME_WIMAX_USER_CHANNELS = 0x35;
   public static final int FRAME_WIMAX_CO_CHANNEL_INT = 0x36;
   public static final int FRAME_LTE_TIMESTAMP = 0x37;
   public static final int FRAME_LTE_ALL_CHANNELS = 0x38;
   public static final int FRAME_LTE_TOPN_CHANNELS = 0x39;
   public static final int FRAME_LTE_USER_CHANNELS = 0x3a;
   public static final int FRAME_WIMAX_TIME_DOMAIN = 0x3b;
   public static final int FRAME_3G_SC_MULTIPATH_TOP_N = 0x3c;
   public static final int FRAME_3G_SC_MULTIPATH_LIST = 0x3d;
   public static final int FRAME_GSM_MULTIPATH_BCH_TOP_N = 0x3e;
   public static final int FRAME_GSM_MULTIPATH_BCH_LIST = 0x3f;
   public static final int FRAME_LTE_MIB_SIB = 0x40;
   public static final int FRAME_LTE_FULL_RSRQ = 0x41;
   public static final int FRAME_LTE_FULL_RSCINR = 0x42;
   public static final int FRAME_LTE_USER_PCI = 0x43;
   public static final int FRAME_LTE_DELAY_PROFILE = 0x44;
   public static final int FRAME_TD_S_CDMA_POWER_PROFILE = 0x45;
   public static final int FRAME_TAG = 0x46;
   public static final int FRAME_TD_S_CDMA_TOP_N = 0x47;
   public static final int FRAME_WIFI = 0x48;
   public static final int FRAME_LTE_CORR = 0x49;
   public static final int FRAME_LTE_POWER_PROFILE = 0x4a;
   public static final int FRAME_LTE_CHAN_EST = 0x4b;
   public static final int FRAME_TD_S_CDMA_CODE_DOMAIN = 0x4c;
   public static final int FRAME_LTE_TOPN_CHANNELS2  = 0x4d;
   public static final int FRAME_LTE_USER_CHANNELS2  = 0x4e;
   public static final int FRAME_LTE_FULL_RSRP = 0x4f;
   public static final int FRAME_LTE_CN = 0x50;
   /**
    * 0x56 is declared here among the 0x5x codes but is numerically after FRAME_GSM_LIST_ERROR
    * (0x55). Check new codes against the values, not against their position in this list.
    */
   public static final int FRAME_LTE_PDCCH = 0x56;
   public static final int FRAME_LTE_CHANNEL = 0x51;
   public static final int FRAME_GSM_TOPN_SIB = 0x52;
   public static final int FRAME_GSM_LIST_SIB = 0x53;
   public static final int FRAME_GSM_TOPN_ERROR = 0x54;
   public static final int FRAME_GSM_LIST_ERROR = 0x55;
   public static final int FRAME_UMTS_SIB        = 0x57;
   public static final int FRAME_CDMA_SIB        = 0x58;
   public static final int FRAME_GPS = 0x63;
   /**
    * Codes from 0x7aa8 upward. Among these, the IQ header, IQ data, IQ end, power status and the
    * two test codes have factory cases; IQ status and test measurement do not.
    */
   public static final int FRAME_IQ_STATUS  = 0x7aa8;
   public static final int FRAME_TEST_MEAS  = 0x7aa9;
   public static final int FRAME_IQ_HEADER  = 0x7aaa;
   public static final int FRAME_IQ_DATA    = 0x7aab;
   public static final int FRAME_IQ_END     = 0x7aac;
   public static final int FRAME_POWER_STATUS     = 0x7aad;

   // Test frames
   public static final int FRAME_TEST_POWER     = 0x7ab2;
   public static final int FRAME_TEST_FREQUENCY     = 0x7ab3;

   // Extended frames
   public static final int FRAME_DISTANCE = 0x7d00;
   /**
    * Of the extended codes, GPS satellite, indoor status, command, pulse count and firmware
    * upgrade have factory cases; distance, the EEPROM codes and debug do not.
    */
   public static final int FRAME_GPS_SATELLITE =       0x7d01    ;
   public static final int FRAME_EEPROM_READ =         0x7d02    ;
   public static final int FRAME_EEPROM_WRITE =        0x7d02    ;
   public static final int FRAME_INDOOR_STATUS =       0x7D03    ;
   public static final int FRAME_DEBUG =               0x7D04    ;
   public static final int FRAME_COMMAND =             0x7D05    ;
   public static final int FRAME_PULSE_COUNT =         0x7D06    ;
   public static final int FRAME_FIRMWARE_UPGRADE =    0x7D07    ;

   /**
    * Decoded into ErrorFrame by createFrame.
    */
   public static final int FRAME_ERROR = 0x7d64;
}
