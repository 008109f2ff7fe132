package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;

/**
 * Reports FPGA upgrade state and progress. The state codes are not in step order: WRITING_FLASH
 * (4) comes before UPGRADE_COMPLETE (3) in the sequence.
 */
public class FpgaUpgradeFrame extends FrameBase {

	/** State of the FPGA upgrade process */
	public int UpgradeState;
	/** Completion state of current upgrade process */
	public float Progress;
	/** FPGA needs upgrade */
	public static final int FPGA_NEEDS_UPGRADE = 0;
	/** FPGA upgrade is in progress */
	public static final int FPGA_LOAD_PROGRESS = 1;
	/** FPGA binary has been loaded. User can now write the data to flash */
	public static final int FPGA_LOAD_COMPLETE = 2;
	/** FPGA write to flash has been successful */
	public static final int FPGA_UPGRADE_COMPLETE = 3;
	/** FPGA write to flash in progress */
	public static final int FPGA_WRITING_FLASH = 4;
	/** FPGA upgrade failed */
	public static final int FPGA_UPGRADE_FAILED = 5;

	public FpgaUpgradeFrame(int deviceId, int measurementId) {
		super(deviceId, measurementId);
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
		// The layout is 8 bytes, UpgradeState as an int and then Progress as a float. fromBytes
		// reads them back in the same order.
		ByteBuffer buf = getBuffer(8);
		buf.putInt(UpgradeState);
		buf.putFloat(Progress);
		buf.flip();
		return buf;
	}

	@Override
	public void fromBytes(ByteBuffer data) {
		UpgradeState = data.getInt();
		Progress = data.getFloat();
	}

	@Override
	public int frameType() {
		// Type code that identifies this frame.
		return FRAME_FIRMWARE_UPGRADE;
	}

	
}
