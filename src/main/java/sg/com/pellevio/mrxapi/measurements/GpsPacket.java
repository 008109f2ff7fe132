/*
 * Base for the aiding packet types: createPacket builds one from a comma-separated line, and send
 * passes the byteCommand bytes to Gps.sendGpsCommand.
 */
package sg.com.pellevio.mrxapi.measurements;

import java.nio.ByteBuffer;

abstract class GpsPacket {
	
	protected static GpsPacket createPacket(String packetString)
	{
		String[] tokens = packetString.split(",");
		
		byte aidId = AidMessageIds.parse(tokens[0]);
		
		GpsPacket pkt = null;
		
		// The first token picks the subclass, whose takePacket gets all tokens with its result
		// ignored; an unknown id yields null.
		switch (aidId)
		{
		case AidMessageIds.INI:		// AID-INI
			pkt = new PacketAidIni();
			break;

		case AidMessageIds.HUI:		// AID-HUI
			pkt = new PacketAidHui();
			break;

		case AidMessageIds.ALM:	// AID-ALM
			pkt = new PacketAidAlm();
			break;

		case AidMessageIds.EPH:	// AID-EPH
			pkt = new PacketAidEph();
			break;

		}
		
		if (pkt != null)
			pkt.takePacket(tokens);
			
		return pkt;
		
	}
	
	protected abstract boolean equals(GpsPacket other);
	protected abstract GpsPacket takePacket(String[] tokens);
	protected abstract ByteBuffer byteCommand();

	
	protected void send(Gps gps)
	{
		ByteBuffer command = byteCommand();
		
		gps.sendGpsCommand(command);
	}
}
