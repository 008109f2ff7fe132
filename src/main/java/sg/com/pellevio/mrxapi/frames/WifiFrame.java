/*
 * Holds the Wi-Fi access points found in one scan as a list of Entry records. Each has an SSID, a
 * MAC address, a frequency, a channel, and a signal level and percent. toBytes writes a count and
 * then each entry with length-prefixed strings, and fromBytes appends entries read in that layout.
 * sort puts the strongest first, and headers and toString give comma-separated text.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class WifiFrame extends FrameBase
{
	public class Entry implements Comparable<Entry>
	{
		public double Frequency = -1;
		public int Channel = -1;
		public String Ssid;
		public String MacAddress;
		public double SignalLevel;
		public double SignalPercent;

		@Override
		public int compareTo(Entry o)
		{
			// Orders by SignalLevel, highest first, so Collections.sort puts -40 ahead of -70.
			// Equal levels compare as 0 and keep their order, since that sort is stable.
			if (o.SignalLevel > SignalLevel)
				return 1;
			else if (o.SignalLevel < SignalLevel)
				return -1;
			else 
				return 0;
		}
		
	}
	
	public List<Entry> Entries;
	
	public WifiFrame(int deviceId, int measurementId)
	{
		super(deviceId, measurementId);
		
		// Starts empty with room for 30 entries, and the list grows past that as fromBytes adds
		// more.
		Entries = new ArrayList<Entry>(30);
	}

	
	@Override
	public String headers()
	{
		return "N, SSID, MAC Address, Frequency, Channel, Signal, Signal Percent ";
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(100);
		
		// count
		sb.append(Entries.size());

		// entries
		for (Iterator<Entry> i = Entries.iterator(); i.hasNext();)
		{
			Entry entry = i.next();

			sb.append(", ").append(entry.Ssid);
			sb.append(", ").append(entry.MacAddress);
			sb.append(", ").append(entry.Frequency);
			sb.append(", ").append(entry.Channel);

			sb.append(", ").append(entry.SignalLevel);
			sb.append(", ").append(entry.SignalPercent);
		}

		return sb.toString();
	}

	@Override
	public ByteBuffer toBytes()
	{
		int N = Entries.size();
		
		// Allows 4 bytes for the count and 80 per entry.
		ByteBuffer byteArray = getBuffer(4 + (N * 80));
			
		byteArray.putInt(N);
		
		for (Iterator<Entry> i = Entries.iterator(); i.hasNext();)
		{
			Entry entry = i.next();

			// The one-byte length is read back by fromBytes as a signed byte before that many
			// string bytes; it counts bytes, which a non-ASCII SSID has more of than characters.
			byte[] ssid = entry.Ssid.getBytes();
			byteArray.put((byte)ssid.length);
			byteArray.put(ssid);
			
			byteArray.put((byte)entry.MacAddress.length());
			byteArray.put(entry.MacAddress.getBytes());
			
			byteArray.putDouble(entry.Frequency);
			byteArray.putInt(entry.Channel);
			
			byteArray.putDouble(entry.SignalLevel);
			byteArray.putDouble(entry.SignalPercent);
		}
		
		byteArray.flip();
		
		return byteArray;
	}

	@Override
	public void fromBytes(ByteBuffer data)
	{
		// Entries are appended to the existing list rather than replacing it, so calling this
		// twice on one frame keeps both sets.
		int N = data.getInt();
		
		for (int i = 0; i < N; i++)
		{
			Entry entry = new Entry();
			int ssidLength = (int)data.get();
			byte byteSsid[] = new byte[ssidLength];
			data.get(byteSsid, 0, ssidLength);
			entry.Ssid = new String(byteSsid);

			int macAddressLength = (int)data.get();
			byte byteMacAddress[] = new byte[macAddressLength];
			data.get(byteMacAddress, 0, macAddressLength);
			entry.MacAddress = new String(byteMacAddress);

			// The fields after the strings follow toBytes order: frequency as a double, channel as
			// an int, then signal level and percent as doubles.
			entry.Frequency = data.getDouble();
			
			entry.Channel = data.getInt();

			entry.SignalLevel = data.getDouble();
			entry.SignalPercent = data.getDouble();
			
			Entries.add(entry);
		}
	}

	public int frameType()
	{
		return FRAME_WIFI;
	}

	public void sort()
	{
		Collections.sort(Entries);
	}
		
}
