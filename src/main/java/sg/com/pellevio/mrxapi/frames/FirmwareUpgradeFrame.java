/*
 * Reports firmware upgrade status as an upgrade type, an upgrade state and a progress value. It
 * serializes to 12 bytes, two ints then a float, in the order fromBytes reads them. headers and
 * toString return null, so it yields no text columns.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

public class FirmwareUpgradeFrame extends FrameBase {
	
	/**
	 * The class only carries these codes: fromBytes stores whatever ints arrive without checking
	 * them against either set.
	 */
	public static final int FIRMWARE_NEEDS_UPGRADE = 0;
	public static final int FIRMWARE_LOAD_PROGRESS = 1;
	public static final int FIRMWARE_LOAD_COMPLETE = 2;
	public static final int FIRMWARE_UPGRADE_COMPLETE = 3;
	public static final int FIRMWARE_WRITING_FLASH = 4;
	public static final int FIRMWARE_UPGRADE_FAILED = 5;
	
	/**
	 * Values 1 to 4 appear in both sets, so a number's meaning depends on which field holds it.
	 */
	public static final int UPGRADE_FLASH_LOADER = 1;
	public static final int UPGRADE_MRX_LOADER = 2;
	public static final int UPGRADE_MRX = 3;
	public static final int UPGRADE_FPGA = 4;
	
	public int UpgradeType;
	public int UpgradeState;
	public float Progress;
	
	public FirmwareUpgradeFrame(int farFrom, int forChannel) {
		super(farFrom, forChannel);
	}

	@Override
	public String headers() {
		return null;
	}

	@Override
	public String toString() {
		return null;
	}

	@Override
	public ByteBuffer toBytes() {
		// Two 4-byte ints and one 4-byte float.
		ByteBuffer buf = getBuffer(12);
		buf.putInt(UpgradeType);
		buf.putInt(UpgradeState);
		buf.putFloat(Progress);
		
		buf.flip();
		return buf;
	}

	@Override
	public void fromBytes(ByteBuffer data) {
		UpgradeType = data.getInt();
		UpgradeState = data.getInt();
		Progress = data.getFloat();
	}

	@Override
	public int frameType() {
		return FRAME_FIRMWARE_UPGRADE;
	}
}
