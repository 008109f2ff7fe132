package sg.com.pellevio.MrxMain;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import sg.com.pellevio.common.BoolSem;
import sg.com.pellevio.common.Port;
import sg.com.pellevio.common.StatusEvents;
import sg.com.pellevio.mrxapi.MrxReceiver;
import sg.com.pellevio.mrxapi.frames.PowerStatus;

/**
 * Singleton thread that looks for the power control board on the receiver ports and then keeps
 * reading its packets. As a scan listener it forwards every status event to the board.
 */
public class PowerMonitor extends Thread implements StatusEvents.ScanEvent {

	private static Logger logger = Logger
			.getLogger("sg.venture.com.mrxapi.PowerMonitor");
	public volatile boolean ContinueChecking = true;
	public boolean ControlBoardFound = false;
	public BoolSem WaitForBoard = new BoolSem();
	public String PowerControlPort;
	public boolean Shutdown = false;
	private String _powerStatusString = "";
	private Port pmPort = null;
	public static PowerMonitor me;
	ByteBuffer packet = ByteBuffer.allocate(7);

	/**
	 * Creates and starts the monitor thread on the first call only; later calls return the same
	 * instance.
	 */
	public static PowerMonitor getInstance() {
		if (me == null) {
			me = new PowerMonitor();
			me.start();
		}
		return me;
	}

	private PowerMonitor() {
		// Fixed frame: start value 0xAA, body length 2, length check 0xFD (255 - 2, as
		// LENGTH_CHECK expects), then a 2-byte body. setBody fills in the second body byte and
		// both checksums.
		packet.put(START_VALUE);
		packet.put((byte) 0x02);
		packet.put((byte) 0xFD);
		packet.put((byte) 0x01);
		packet.put((byte) 0x00);
		packet.put((byte) 0x00);
		packet.put((byte) 0x00);
		// Flip so the buffer is ready to be written from index 0, all 7 bytes.
		packet.flip();
		StatusEvents.addScanListener(this);
		WaitForBoard.clear();
	}

	@Override
	public void run() {
		// Probes each port with a 1000 timeout until a packet with valid checksums arrives; that
		// port is kept open.
		List<String> ports = MrxReceiver.findReceiverPorts();
		Iterator<String> i = ports.iterator();
		while (i.hasNext()) {
			PowerControlPort = i.next();
			pmPort = new Port();
			pmPort.openPort(PowerControlPort);
			pmPort.setPortParameters(57600, 8, 1, 0, 0, 1000);
			// Empty the buffer so bytes left over from the previous port are never parsed as this
			// port's data.
			readBuffer.limit(0);
			readBuffer.position(0);
			// Set for each port here rather than in readPacket, so close() is not undone.
			ContinueChecking = true;
			readPacket();
			if (ControlBoardFound) {
				break;
			}
			pmPort.closePort();
		}
		// Set even when nothing was found, so threads waiting on WaitForBoard are released.
		WaitForBoard.set();
		if (!ControlBoardFound) {
			pmPort = null;
			return;
		}
		// Monitoring uses a 60000 timeout instead of the 1000 used while probing.
		pmPort.setPortParameters(57600, 8, 1, 0, 0, 60000);
		// Ends when close() clears ContinueChecking or when readPacket gives up, which also sets
		// it false.
		while (ContinueChecking) {
			 readPacket();
		}
	}

	/**
	 * Stops the read loop and waits for the thread before closing the port.
	 */
	public void close() {
		ContinueChecking = false;
		try {
			join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (pmPort != null) {
			pmPort.closePort();
		}
	}

	private enum PacketState {

		START, LENGTH, LENGTH_CHECK, BODY, CHECKSUMA, CHECKSUMB;

	}

	private static final byte START_VALUE = (byte) 0xAA;
	private byte _length;
	private byte[] _body;
	private int _bodyIndex;
	private byte _checksumA;
	private byte _checksumB;
	private final PowerStatus powerStatus = new PowerStatus((byte) -1,
			(byte) -1);

	private final ByteBuffer readBuffer = ByteBuffer.allocate(256);

	/**
	 * Reads from the port until a complete packet with valid checksums has
	 * been received and processes it. Gives up when no start value is seen
	 * after more than 20 bytes or when reading fails.
	 */
	private void readPacket() {
		// Counts only bytes read in START, including those after a rejected frame. The 22nd such
		// byte ends the attempt and clears ControlBoardFound and PowerControlPort.
		int loopCount = 0;
		while (ContinueChecking) {
			byte byteValue = getByte();
			switch (_state) {
			case START: {
				// Wait for start value.
				if (loopCount++ > 20) {
					ControlBoardFound = false;
					ContinueChecking = false;
					PowerControlPort = "";
					return;
				}
				if (byteValue == START_VALUE) {
					_state = PacketState.LENGTH;
				}
			}
				break;
			case LENGTH: {
				_length = byteValue;
				_state = PacketState.LENGTH_CHECK;
			}
				break;
			case LENGTH_CHECK: {
				// _length is a signed byte, and a packet has a body, so only lengths 1 to 127 can
				// match. For example, length 2 needs the check byte 0xFD.
				_state = (_length > 0 && _length == 255 - (byteValue & 0xFF)) ? PacketState.BODY
						: PacketState.START;
				if (_state == PacketState.BODY) {
					_body = new byte[_length];
					_bodyIndex = 0;
					// Both checksums cover the body only. A is the byte sum and B the sum of the
					// running A values, both wrapping at 8 bits.
					_checksumA = _checksumB = 0;
				}
			}
				break;
			case BODY: {
				_body[_bodyIndex++] = byteValue;
				_checksumA += byteValue;
				_checksumB += _checksumA;
				if (_bodyIndex >= _length) {
					_state = PacketState.CHECKSUMA;
				}
			}
				break;
			case CHECKSUMA: {
				_state = (_checksumA == byteValue) ? PacketState.CHECKSUMB
						: PacketState.START;
			}
				break;
			case CHECKSUMB: {
				// reset the state in case the checksum does not match.
				_state = PacketState.START;
				if (_checksumB == byteValue) {
					ControlBoardFound = true;
					WaitForBoard.set();
					processPacket();
					return;
				} else {
					_length = 0;
				}
			}
			break;
			}
		}
	}

	private PacketState _state = PacketState.START;

	/**
	 * Process the packet that is contained in the _body.
	 */
	private void processPacket() {
		// Little-endian for the 2-byte minute counts.
		ByteBuffer buffer = ByteBuffer.wrap(_body);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		byte type = buffer.get();
		if (type == 0x01) {
			// Status packet.
			powerStatus.Shutdown = ((buffer.get() & 0x01) == 0);
			Shutdown = powerStatus.Shutdown;
		} else if (type == 0x02) {
			// Battery Status Packet.

			powerStatus.BatteryStateA = PowerStatus.getState(buffer.get());
			powerStatus.MinutesRemainingA = buffer.getShort();
			powerStatus.BatteryStateB = PowerStatus.getState(buffer.get());
			powerStatus.MinutesRemainingB = buffer.getShort();
			logger.info("Fire PowerStatus frame event.");
			MrxReceiver.fireSetFrameEvent(powerStatus);
			// Events fire only when the text changed and LogReady is set within the wait.
			// Otherwise _powerStatusString keeps its old value, so the next packet tries again.
			if (!_powerStatusString.equals(powerStatus.toString())) {
				if (StatusLogger.LogReady.boolWait(1)) {
					_powerStatusString = powerStatus.toString();
					StatusEvents.fireScanEvent(NOLED,
							"Battery Status " + powerStatus.headers());
					StatusEvents.fireScanEvent(NOLED,
							"Battery Status " + powerStatus.toString());
				}
			}
		}
	}

	/**
	 * Returns the next byte from the port, refilling the read buffer when it
	 * is empty.
	 * 
	 * @return The next byte on the stream.
	 */
	private byte getByte() {
		if (readBuffer.hasRemaining()) {
			return readBuffer.get();
		}
		readBuffer.position(0);
		readBuffer.limit(readBuffer.capacity());
		try {
			pmPort.read(readBuffer);
		} catch (Port.MRXIoException e) {
			// On a read failure, returns 0 and clears ContinueChecking, which ends both readPacket
			// and the monitoring loop in run().
			ControlBoardFound = false;
			ContinueChecking = false;
			PowerControlPort = "";
			return 0;
		}
		// After refilling, the next byte is taken through the same path.
		return getByte();
	}

	/**
	 * Event codes; StatusLogger has names for 0 to 9.
	 */
	public static final byte NOLED = 0;
	public static final byte NOIGNITION = 1;
	public static final byte STARTING = 2;
	public static final byte NORECEIVER = 3;
	public static final byte RUNNING = 4;
	public static final byte RUNNINGBANDSCAN = 5;
	public static final byte STOPPING = 6;
	public static final byte STOP = 7;
	public static final byte ERROR = 8;
	public static final byte TESTLED = 10;
	public static final byte NOCONFIG = 9;

	public static final byte SHUTDOWN = (byte) 0xFA;

	public void sendStatus(String annotation, byte status) {
		logger.info(new StringBuilder("Status: ").append(status).append(", ")
				.append(annotation).toString());
		// Without a board, the status is only logged.
		if (pmPort == null)
			return;
		setBody(status);
		pmPort.writeNoException(packet);
	}

	private void setBody(byte status) {
		packet.put(4, status);  // target status.

		// checksums over the packet body.
		int tempInt = (status & 0xFF) + 1;
		// Checksums for the body {0x01, status}, following readPacket's A/B rule. The int's high
		// byte is added to its low byte before truncating. For example, status 4 gives 1 + 4 = 5
		// and 5 + 1 = 6; the bytes count unsigned, so SHUTDOWN (0xFA) gives 0xFB and 0xFC.
		byte checksum1 = (byte) (((tempInt & 0xFF) + (tempInt >> 8)));
		packet.put(5, checksum1);
		tempInt = (checksum1 & 0xFF) + 1;
		byte checksum2 = (byte) (((tempInt & 0xFF) + (tempInt >> 8)));
		packet.put(6, checksum2);
	}

	@Override
	public void setEvent(byte event, String value) {
		sendStatus(value, event);
	}
}
