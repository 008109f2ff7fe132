/*
 * Packeter frames Packets onto a Port and keeps each sent frame queued until it is acknowledged.
 * Each frame holds a start word, a header word with sequence, Arg and flags, an escaped payload
 * padded to 4 bytes, an end word and a CRC. acknowledgeTo drops frames older than an acknowledged
 * sequence and releases their waiters. A ResendPackets thread resends the queue when resendFrom
 * signals it, and otherwise sends a no-wait ACK command after each second with no request.
 * openPort must succeed before anything is sent, because reSend blocks on _portSem and returns at
 * once while resending is off.
 */
package sg.com.pellevio.mrxapi;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.logging.Logger;

import sg.com.pellevio.common.BoolSem;
import sg.com.pellevio.common.Crc32;
import sg.com.pellevio.common.Port;

public class Packeter {
	
	private static Logger logger = Logger.getLogger("sg.venture.com.mrxapi.packeter");
	
	/**
	 * Builds one frame in a little-endian buffer; the CRC covers the header word and the padded
	 * payload, but not the framing words or the CRC itself.
	 */
	private class SendBuffer {
		private ByteBuffer _sendBuffer;
		private Crc32      _writeCrc;
		protected SendBuffer(int size) {
			_writeCrc = new Crc32();
			_sendBuffer = ByteBuffer.allocate(size);
			_sendBuffer.order(ByteOrder.LITTLE_ENDIAN);
		}
		
		protected void addWord(int word, boolean addToChecksum) {
			_sendBuffer.putInt(word);
			if (addToChecksum) {
				_writeCrc.Add(word);
			}
		}
		
		/**
		 * A 4-byte window slides over the payload, and the oldest byte goes out only once four are
		 * held. A payload word equal to a framing word is therefore preceded by an ESC_VALUE word
		 * before any of its bytes are written. The CRC is taken over the unescaped bytes.
		 */
		protected void addBytes(ByteBuffer data) {
			int examineWord = 0;
			
			int byteCount  = 0;
			data.position(0);
			while (data.hasRemaining()) {
				examineWord <<= 8;
				examineWord |= (0xFF & data.get());
				byteCount++;
				// Escape any data word that matches a framing word. The window holds the bytes in
				// the order they go out, so it is compared as the little-endian word they form.
				int wireWord = Integer.reverseBytes(examineWord);
				if (wireWord == START_VALUE || wireWord == END_VALUE || wireWord == ESC_VALUE) {
					_sendBuffer.putInt(ESC_VALUE);
				}
				if (byteCount == 4) {
					byte outByte = (byte)(0xFF & (examineWord >>> 24));
					_sendBuffer.put(outByte);
					byteCount--;
				}
			}
			// Flushes the up to three bytes still held in the window, oldest first.
			while (byteCount-- > 0) {
				examineWord <<= 8;
				byte outByte = (byte)(0xFF & (examineWord >>> 24));
				_sendBuffer.put(outByte);
			}
			_writeCrc.Add(data);
			// Pads with zero bytes to a 4-byte boundary, and the CRC includes them; for example, a
			// 5-byte payload after the 8 bytes of start and header ends at 13 and gets 3 zero
			// bytes.
			while (_sendBuffer.position() % 4 != 0) {
				_sendBuffer.put((byte)0);
				_writeCrc.Add((byte)0);
			}
		}
		
		protected int checkSum() {
			return _writeCrc.Crc();
		}
		
		protected ByteBuffer buffer() {
			return _sendBuffer;
		}
		
		protected int count() {
			return _sendBuffer.position();
		}
	}

	private Queue<Packet> _sentPackets = new LinkedList<Packet>();
	
	private static final int	START_VALUE = 0x45534302;
	private static final int	END_VALUE   = 0x4553430D;
	private static final int	ESC_VALUE   = 0x4553431B;
	
	private int                 _writeSequence;
	
	protected BoolSem           _portSem = new BoolSem();
	protected BoolSem           _recvrReady = new BoolSem();
	protected String            _portStr;
	protected Port			    _port;
	
	private Thread              _resendThread;
	private boolean             _continueResending;
	private BoolSem				_resendWait;
	private int                 _resendFrom;
	
	/**
	 * Both semaphores start cleared, so reSend blocks until openPort has run.
	 */
	protected Packeter(String port) {
		super();
		logger.info("Packeter created with port: " + port);
		_portStr = port;
		_portSem.clear();
		_recvrReady.clear();
	}
	
	protected boolean openPort() {
		logger.info("openPort()");
		
		_port = new Port();
		if (!_port.openPort(_portStr)) {
			return false;
		}
		_port.setPortParameters(921600, 8, 1, 0, 3, 2000);

		// The queue and counter are reset before _portSem is set, so the first frame written after
		// opening carries sequence 0.
		_sentPackets.clear();
		_writeSequence = 0;
		_portSem.set();
		// Fails and closes the port if _recvrReady is not set within 2000 ms.
		if (! _recvrReady.boolWait(2000)) {
			_port.closePort();
			return false;
		}
		
		_resendThread = new Thread(new ResendPackets());
		// Must be true before sendResetSequence, since reSend returns without writing while it is
		// false.
		_continueResending = true;
		_resendWait = new BoolSem();
		_resendWait.clear();
		_resendThread.start();		
		
		sendResetSequence();
		return true;
	}
	
	protected void shutdown() {
		_continueResending = false;
		// Wakes the resend thread at once instead of after its 1000 ms timeout, so it sees the
		// stop flag and ends.
		_resendFrom = Integer.MAX_VALUE;
		_resendWait.set();
		try {
		_resendThread.join();
		} catch (InterruptedException e) {
			logger.severe("Ending resend thread: " + e.getMessage());
		}
		// No acknowledgement comes once the link is shut down: release the senders waiting for one.
		synchronized (_sentPackets) {
			for (Packet packet : _sentPackets) {
				if (packet.AckSem != null) {
					packet.AckSem.set();
				}
			}
		}
	}
	
	//! Top level close port.
	/*! Release resources and sets port state to Closed
	 *  \return true if port successfully closed.
	*/
	protected boolean closePort() {
		logger.info("Closing port.");

		_portSem.clear();
		return _port.closePort();
	}

	protected boolean sendCommand(ByteBuffer data, int destination, Packet.WaitFlag wait) {

		Packet packet = new Packet();
		packet.Arg = destination;
		packet.AckMe = (wait == Packet.WaitFlag.WAIT);
		packet.Data = data;
		packet.AckSem = new BoolSem();
		
		send(packet);
		
		// When resending has stopped, no acknowledgement can arrive, so the call returns without
		// waiting.
		if (wait == Packet.WaitFlag.WAIT && _continueResending)
		{
			waitForAcknowledgements(packet);
			logger.info("Exit waitForAck: " + packet.Sequence);
		}
		return true;
	}
	
	public boolean waitForAcknowledgements(Packet packet) {
		// No acknowledgement comes once a write error has stopped resending.
		while (!packet.AckSem.boolWait(1000)) {
			if (!_continueResending) {
				return false;
			}
		}
		return true;
	}
	
	protected boolean sendAckCommand(int timeOut) {
		return sendAck(Packet.WaitFlag.WAIT);
	}
	
	protected boolean sendAck() {
		return sendAck(Packet.WaitFlag.NO_WAIT);
	}
	
	protected boolean sendAck(Packet.WaitFlag flag) {
		// The payload is the ACK code as a single little-endian word.
		ByteBuffer commandData = ByteBuffer.allocate(4);
		commandData.order(ByteOrder.LITTLE_ENDIAN);
		commandData.putInt(Packet.ACK);
		return sendCommand(commandData, Packet.COMMAND, flag);
	}
	
	private boolean sendResetSequence() {
		logger.fine("SendResetSequence");
		// A packet-layer frame with no payload and no AckSem; it is queued like any other frame
		// and resent until acknowledged.
		Packet packet = new Packet();
		packet.AckMe = false;
		packet.PacketLayer = true;
		packet.Arg = Packet.RESET_SEQUENCE;
		send(packet);
		return true;
	}
	
	private void send(Packet packet) {
		// Numbering, queueing and writing share one lock, so queue order matches both sequence
		// order and wire order; the sequence wraps from 65535 to 0.
		synchronized (_sentPackets) {
			packet.Sequence = _writeSequence++ & 0xFFFF;
			_sentPackets.add(packet);
			reSend(packet);
		}
	}
	
	private void reSend(Packet packet) {
		if (!_continueResending) {
			return;
		}
		
		_portSem.boolWait();
		logger.info(_portStr + " ==> " + packet.ToString());
		
		SendBuffer buffer = new SendBuffer(5120);
		
		buffer.addWord(START_VALUE, false);
		// Header layout: sequence in bits 0-15, Arg from bit 16, PacketLayer at bit 28, AckMe at
		// bit 31; for example, sequence 5 to COMMAND with AckMe gives 0x8F060005.
		int outputWord = packet.Sequence;
		outputWord |= (packet.Arg << 16);
		outputWord |= packet.AckMe ? 0x80000000 : 0;
		outputWord |= packet.PacketLayer ? 0x10000000 : 0;
		buffer.addWord(outputWord, true);
		
		if (packet.Data != null) {
			buffer.addBytes(packet.Data);
		}
		buffer.addWord(END_VALUE, false);
		// The CRC word follows the end word; the frame, escapes included, must fit in the
		// 5120-byte buffer.
		buffer.addWord(buffer.checkSum(), false);
		
		try {
			_port.write(buffer.buffer(), buffer.count());
		} catch (IOException e) {
			logger.severe("IOException: " + e.getMessage() + "\nRestarting.");
			// Stops both resending and waiting senders before the restart event is fired.
			_continueResending = false;
			MrxReceiver.fireRestartEvent();
		}
	}

	protected void resendFrom(int sequenceNumber) {
		_resendFrom = sequenceNumber;
		_resendWait.set();
	}
	
	protected void acknowledgeTo(int sequenceNumber) {
		while (_sentPackets.size() > 0) {
			Packet packet = _sentPackets.peek();
			// Signed 16-bit distance from the acknowledged number; for example, sequence 65534
			// against 2 gives -4, so the frame counts as older and is removed.
			int diff = ((packet.Sequence - sequenceNumber + 32768) & 0xFFFF) - 32768;
			// The queue is in sequence order, so the first frame that is not older ends the scan.
			if (diff >= 0) {
				break;
			}
			synchronized (_sentPackets) {
				_sentPackets.poll();
				if (packet.AckSem != null) {
					packet.AckSem.set();
				}
			}
		}
	}
	
	private class ResendPackets implements Runnable {

		@Override
		public void run() {
			Thread.currentThread().setName("ResendPackets");
			
			while (_continueResending) {
				if (_resendWait.boolWait(1000)) {
					// Cleared first, so a request made while the queue is resent is kept.
					_resendWait.clear();
					// Drops every frame before the requested sequence so that only the rest are
					// resent.
					acknowledgeTo(_resendFrom);
					synchronized (_sentPackets) {
						Iterator<Packet> iter = _sentPackets.iterator();
						while (iter.hasNext() && _continueResending) {
							Packet packet = iter.next();
							reSend(packet);
						} 
					}
				} else {
					// No resend request came within 1000 ms, so a no-wait ACK command is queued
					// and sent; it takes a new sequence number.
					sendAck();
				}
			}
		}
	}
}
