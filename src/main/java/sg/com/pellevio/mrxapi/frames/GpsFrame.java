/*
 * Holds one GPS fix and converts it between a 71-byte little-endian message and a comma-separated
 * header row and value row. toBytes and fromBytes walk the fields in the same order, so any change
 * to one must be mirrored in the other.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;
import java.util.Date;

public class GpsFrame extends FrameBase
{
   public Date GpsTime;
   public double Lat;
   public double Lon;
   public double Altitude;
   public double Velocity;
   public byte Type;
   /**
    * A constant; it is neither serialized nor printed.
    */
   public final static byte Mode = 0;
   public double Heading;
   public byte SatellitesVisible;
   public byte SatellitesTracked;
   public double PercentComplete;
   
   public GpsFrame(int deviceId, int measurementId)
   {
      super( deviceId, measurementId );
   }

   @Override
   public String headers()
   {
      CsvString csv = new CsvString(200);

      csv
      .append("Gps Time")
      .append("Lat")
      .append("Lon")
      .append("Altitude")
      .append("Velocity")
      .append("Type")
      .append("Heading")
      .append("Sats Visable")
      .append("Sats Tracked")
      .append("% Complete");

      return csv.toString();
   }

   @Override
   public String toString()
   {
      CsvString csv = new CsvString(200);

      csv
      .append(GpsTime)
      .append(Lat)
      .append(Lon)
      .append(Altitude)
      .append(Velocity)
      .append(Type)
      .append(Heading)
      .append(SatellitesVisible)
      .append(SatellitesTracked)
      .append(PercentComplete);

      return csv.toString();
   }

   @Override
   public ByteBuffer toBytes()
   {
       // The 59 payload bytes are: time 8, four doubles 32, Type 1, Heading 8, two satellite
       // counts 2, and PercentComplete 8. With the 12-byte header the buffer holds 71 bytes.
       ByteBuffer byteArray = getBuffer( 59 );
       // fill the buffer...

       long gpsTime = 0;
       // A null time is sent as 0, and fromBytes turns 0 into a Date at the epoch, not back into
       // null.
       if (GpsTime != null)
       {
         gpsTime = GpsTime.getTime();
       }
       byteArray.putLong( gpsTime );
       byteArray.putDouble( Lat );
       byteArray.putDouble( Lon );
       byteArray.putDouble( Altitude );
       byteArray.putDouble( Velocity );
       byteArray.put( Type );
       byteArray.putDouble( Heading );
       byteArray.put( SatellitesVisible );
       byteArray.put( SatellitesTracked );
       byteArray.putDouble( PercentComplete );

       byteArray.flip();
       return byteArray;
   }

   @Override
   public void fromBytes(ByteBuffer msg)
   {
      //Get Time...
      GpsTime = new Date(msg.getLong());
      
      Lat = msg.getDouble();
      Lon =  msg.getDouble();
      Altitude = msg.getDouble();
      Velocity = msg.getDouble();
      Type = msg.get();
      Heading = msg.getDouble();
      SatellitesVisible = msg.get();
      SatellitesTracked = msg.get();
      PercentComplete = msg.getDouble();
   }
   @Override
   public int frameType()
   {
      return FRAME_GPS;
   }

}
