/*
 * Callback interface that receives a Packet through setPacket.
 */
package sg.com.pellevio.mrxapi;

public interface PacketEvent  {
	void setPacket(Packet packet);
}
