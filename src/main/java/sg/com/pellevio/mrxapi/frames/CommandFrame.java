package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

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
		// Response must be set, and its length() must equal the size of its toBytes() output,
		// because the buffer is sized from it.
		ByteBuffer bb = getBuffer(4 + Response.length());
		// Forced to little-endian on this buffer, matching the byte order ByteArrayResponse
		// writes.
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
			case 21:
			case 22:
			case 24:
			case 25:
			case 36:
			case 38:
			case 61:
			case 75:
				Response = new StringResponse();
				break;
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 53:
			case 54:
				Response = new IntegerArrayResponse();
				break;
			case 92:
				Response = new ByteArrayResponse();
				break;
			default:
				Response = new IntegerResponse();
				break;
		}
		
		// The response reads from just after the 4-byte command code.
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
		// The response is printed through its own toString; a null response prints "null".
		sb.append(Command).append(",").append(Response);
		return sb.toString();
	}
	
	@Override
	public int frameType() {
		return 32005;
	}
}
