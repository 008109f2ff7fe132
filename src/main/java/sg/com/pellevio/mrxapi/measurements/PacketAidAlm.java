/*
 * Holds one AID_ALM GPS record: an Svid, a Week and a list of 32-bit Dwrd words. It can be filled
 * from text tokens or from a binary buffer, compared field by field with another packet, and
 * written back as a framed little-endian byte command.
 */
package sg.com.pellevio.mrxapi.measurements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

final class PacketAidAlm extends GpsPacket
{
	protected Integer Svid;
	protected Integer Week;
	/**
	 * Filled in arrival order by either takePacket and never cleared, so loading the same instance
	 * twice appends to it.
	 */
	protected ArrayList<Integer> Dwrd = new ArrayList<Integer>(8);

	@Override
	protected GpsPacket takePacket(String[] tokens)
	{
		// Token 0 is skipped; any token that fails to parse makes the whole call return null, with
		// earlier fields already set.
		Svid = Gps.tryParseInt(tokens[1]);
		if (Svid == null) return null;

		Week = Gps.tryParseInt(tokens[2]);
		if (Week == null) return null;
		
		for (int ii = 3; ii < tokens.length; ii++)
		{
			Integer tempInt = Gps.tryParseInt(tokens[ii]);
			if (tempInt == null) return null;
			Dwrd.add(tempInt);
		}

		return this;
	}

	/**
	 * Reads relative ints from the buffer's current position, where pktLength counts the Svid and
	 * Week bytes too, so a length of 40 yields eight Dwrd words; a remainder that isn't a multiple
	 * of 4 still reads one more whole word.
	 */
	protected static PacketAidAlm takePacket(ByteBuffer contents, int pktLength)
	{
		PacketAidAlm alm = new PacketAidAlm();

		alm.Svid = contents.getInt();
		alm.Week = contents.getInt();

		pktLength -= 8;
		while (pktLength > 0)
		{
			alm.Dwrd.add(contents.getInt());
			pktLength -= 4;
		}

		return alm;
	}

	public String ToString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(48).append(", ");
		sb.append(Svid).append(", ");
		sb.append(Week).append(", ");
		Iterator<Integer> i = Dwrd.iterator();
		while (i.hasNext())
		{
			sb.append(i.next()).append(", ");
		}
		// Drops the trailing ", "; there is always at least the one after Week to remove.
		sb.setLength(sb.length() - 2);
		return sb.toString();
	}

	@Override
	protected boolean equals(GpsPacket pkt)
	{
		// A null argument fails instanceof, so null returns false here.
		if (!(pkt instanceof PacketAidAlm))
		{
			return false;
		}

		PacketAidAlm a = (PacketAidAlm) pkt;

		if (a != null && PacketAidAlm.this != null)
		{
			// Objects.equals lets a null Svid or Week match another null; the words are then
			// compared in order, so the same values in a different order are not equal.
			boolean partial = Objects.equals(a.Svid, Svid) &&
					Objects.equals(a.Week, Week) &&
					a.Dwrd.size() == Dwrd.size();

			if (!partial) return false;

			for (int ii = 0; ii < Dwrd.size(); ii++)
			{
				if (!Objects.equals(a.Dwrd.get(ii), Dwrd.get(ii)))
				{
					return false;
				}
			}

			return true;
		}

		return false;
	}

	/* (non-Javadoc)
	 * @see sg.com.pellevio.mrxapi.measurements.GpsPacket#byteCommand()
	 */
	@Override
	protected ByteBuffer byteCommand()
	{
        ByteBuffer returnArray = ByteBuffer.allocate(1024);
        returnArray.order(ByteOrder.LITTLE_ENDIAN);
        returnArray.put(Gps.SYNC1);		// sync characters
        returnArray.put(Gps.SYNC2);		
        returnArray.put(Gps.CLASS_AID);		// Class Number
        returnArray.put(Gps.AID_ALM);		// Message ID
        
        // Payload length is 8 bytes for Svid and Week alone, or 0x28 (40) when eight Dwrd words
        // follow.
        if (Week == 0)	// Week zero: payload is only Svid and Week.
        {
        	returnArray.putShort((short)0x08);
        }
        else
        {
        	returnArray.putShort((short)0x28);
        }
        
        returnArray.putInt(Svid);
        returnArray.putInt(Week);
                
        if (Week > 0)
        {
	        Iterator<Integer> i = Dwrd.iterator();
	        while (i.hasNext())
	        {
	            returnArray.putInt(i.next());
	        }
        }
        
        Gps.calcCheckSum(returnArray);
        // Flipping sets the limit to the write position and the position to zero, so the caller
        // reads only the bytes written, not the whole 1024.
        returnArray.flip();
        
        return returnArray;
	}

}
