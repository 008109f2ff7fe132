/*
 * Carries a device command code together with its response payload. toBytes writes the code and
 * then the response's own bytes, sizing the buffer from Response.length(). fromBytes reads the
 * code first and uses it to choose which CommandResponse type parses the rest, so the code decides
 * the payload layout on read. toString joins the code and the response text.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import sg.com.pellevio.mrxapi.Packet;

public class CommandFrame extends FrameBase {
	
	public int Command;
	public CommandResponse Response;

	public CommandFrame(int argDeviceId, int argChannelId) {
		super(argDeviceId, argChannelId);
	}

	public CommandFrame(int argDeviceId, int argChannelId, CommandResponse resp) {
		super(argDeviceId, argChannelId);
		Response = resp;
	}
	
	@Override
	public ByteBuffer toBytes() {
		// Response must already be set, by the three-argument constructor or by fromBytes, before
		// this call.
		ByteBuffer bb = getBuffer(4 + Response.length());
		// Sets little-endian order here, the same order ByteArrayResponse uses for its length
		// prefix.
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(Command);
		bb.put(Response.toBytes());
		
		bb.flip();
		return bb;
	}
	
	@Override
	public void fromBytes(ByteBuffer data) {
		Command = data.getInt();
		
		// response payload type depends on the command code
		switch (Command) {
			case Packet.GET_SERIAL_NUMBER:
			case Packet.GET_DATE_CODE:
			case Packet.GET_MODEL:
			case Packet.GET_OPTION:
			case Packet.GET_BANDS:
			case Packet.GET_LDR_DATE_CODE:
			case Packet.GET_API_VERSION:
			case Packet.GET_PORTS:
				Response = new StringResponse();
				break;
			case Packet.READ_FLASH:
			case Packet.ERASE_FLASH_BLOCK:
			case Packet.PROGRAM_FLASH_DATA:
			case Packet.PROGRAM_K1_FLASH_CHECKSUM:
			case Packet.WRITE_IFS_FILE:
			case Packet.READ_IFS_FILE:
			case Packet.READ_EE_PROM:
			case Packet.WRITE_EE_PROM:
				Response = new IntegerArrayResponse();
				break;
			case Packet.SEND_FE_COMMAND:
				Response = new ByteArrayResponse();
				break;
			default:
				Response = new IntegerResponse();
				break;
		}
		
		// The chosen response parses its payload from data's current position, just after the
		// command code.
		Response.fromBytes(data);
	}

	@Override
	public String headers() {
		StringBuilder sb = new StringBuilder(200);
		sb.append("Command");
		sb.append(", Response");
		return sb.toString();
	}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder(100);
		sb.append(Command).append(",").append(Response);
		return sb.toString();
	}
	
	@Override
	public int frameType() {
		return FRAME_COMMAND;
	}
}
