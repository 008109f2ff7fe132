/*
 * Holds a power report (a shutdown flag plus minutes remaining and a state for each of two
 * batteries, A and B). It converts the report to and from a 7-byte binary payload, and to a CSV
 * row whose column order matches headers(). toBytes and fromBytes walk the fields in the same
 * order. Battery states travel as enum ordinals, which getState maps back.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

public class PowerStatus
    extends FrameBase
{
	/**
	 * Constructor
	 */
	public PowerStatus(int deviceId, int measurementId)
	{
		super(deviceId, measurementId);
	}
	
	/**
	 * Ordinals 0 to 4 are the wire values that toBytes writes and getState decodes, so reordering
	 * or inserting constants changes the binary format.
	 */
	public static enum BatteryStates
	{
		Absent,
		Ready,
		InUse,
		Recharge,
		Replace
	}
	
	public boolean Shutdown;
	public short MinutesRemainingA;
	public BatteryStates BatteryStateA;
	public short MinutesRemainingB;
	public BatteryStates BatteryStateB;

	/**
	 * Default values
	 */
	{		
		// The instance initializer runs before the constructor body, so a frame that is never
		// filled from bytes reports no shutdown and both batteries Absent.
		Shutdown = false;
		MinutesRemainingA = 0;
		BatteryStateA = BatteryStates.Absent;
		MinutesRemainingB = 0;
		BatteryStateB = BatteryStates.Absent;
	}
	
	@Override
	public String headers()
	{
		CsvString csv = new CsvString(200);
		csv.append("Shutdown")
			.append("Minutes Remaining Bat A")
			.append("State Bat A")
			.append("Minutes Remaining Bat B")
			.append("State Bat B");
		return csv.toString();
	}

	@Override
	public String toString()
	{
		CsvString csv = new CsvString(200);
		csv.append(Shutdown)
			.append(MinutesRemainingA)
			.append(BatteryStateA.toString())
			.append(MinutesRemainingB)
			.append(BatteryStateB.toString());
		return csv.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see sg.com.pellevio.mrxapi.frames.FrameBase#toBytes()
	 */
	@Override
	public ByteBuffer toBytes()
	{
		// Seven payload bytes: flag 1, minutes A 2, state A 1, minutes B 2, state B 1.
		ByteBuffer buffer = getBuffer(7);
		buffer.put((byte) (Shutdown ? 1 : 0));
		buffer.putShort(MinutesRemainingA);
		buffer.put((byte) BatteryStateA.ordinal());
		buffer.putShort(MinutesRemainingB);
		buffer.put((byte) BatteryStateB.ordinal());
		// flip sets the limit to the bytes written and rewinds the position, so the caller reads
		// the payload from its start.
		buffer.flip();
		return buffer;
	}
	
	/*
	 * (non-Javadoc)
	 * @see sg.com.pellevio.mrxapi.frames.FrameBase#fromBytes(java.nio.ByteBuffer)
	 */
	@Override
	public void fromBytes(ByteBuffer data)
	{
		Shutdown = data.get() != 0;
		MinutesRemainingA = data.getShort();
		BatteryStateA = getState(data.get());
		MinutesRemainingB = data.getShort();
		BatteryStateB = getState(data.get());
	}
	
	public static BatteryStates getState(byte value)
	{
		switch ( value )
		{
			case 0: return BatteryStates.Absent;
			case 1: return BatteryStates.Ready;
			case 2: return BatteryStates.InUse;
			case 3: return BatteryStates.Recharge;
			case 4: return BatteryStates.Replace;
			// Any byte outside 0 to 4, for example 9 or -1, decodes as Absent, so an unknown state
			// reads the same as a missing battery.
			default: return BatteryStates.Absent;
		}		
	}

	@Override
	public int frameType()
	{
		return FRAME_POWER_STATUS;
	}
}
