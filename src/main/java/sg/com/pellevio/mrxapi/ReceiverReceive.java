package sg.com.pellevio.mrxapi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import k2win.K2WinLibrary;

import org.bridj.Pointer;

import sg.com.pellevio.common.Crc32;
import sg.com.pellevio.common.Port;

/**
 * Reads framed packets from the receiver. ProcessData parses them into a queue of at most 200,
 * GetPackets hands them to listeners, and HeartBeat requests a restart when the receiver goes
 * quiet.
 */
public class ReceiverReceive extends K2WinLibrary.SetPacket_t {
	private static Logger logger = Logger.getLogger("sg.venture.com.mrxapi.receiverreceive");
	
	private int _readSequence;
	private boolean _sequenceReset = true;

	private static final int PACKET_QUEUE_CAP = 200;
	/**
	 * put blocks the parsing thread while 200 packets wait undelivered.
	 */
	private BlockingQueue<Packet> _packetQueue = new LinkedBlockingQueue<Packet>(PACKET_QUEUE_CAP);
	// Each thread runs only while it is the one the latest start made.
	private volatile Thread _processDataThread;
	protected boolean ContinueProcessing = true;
	
	private volatile Thread _firePackets;
	private volatile Thread _heartBeat;
	protected boolean ContinueFireing = true;
	
	protected ByteBuffer _readBuffer;
	protected int _bytesRead;

	private Date _lastPacketTime;
	private Crc32 _readCrc = new Crc32();
	
	private Packeter _packeter;

	// When set, read errors and heartbeat timeouts do not restart the receiver.
	protected boolean _disableRestart = false;
	protected boolean _disableRestartWhileFlashing = false;

	protected Vector<PacketEvent> _listeners;
	//---------------------------------------------------------
	/**************************************************************************
	 * Declarations for raw packet read.
	 *************************************************************************/
	
	// Magic numbers to put around packet
	// [ START ][Header][ DATA... ][ END ][CRC]
	private static final int START_VALUE = 0x45534302;
	private static final int END_VALUE = 0x4553430D;
	private static final int ESC_VALUE = 0x4553431B;
	
	// State of the state machine
	private enum ParseState {
		START,
		DATA,
		CHECKSUM,
		COMPLETE,
	}
	
	private enum PacketDelimiter {
		NONE,
		START_OF_PACKET,
		END_OF_PACKET,
	}
	
	// Type of delimiter from last call to getWord()
	private PacketDelimiter _delimiter = PacketDelimiter.NONE;

	protected ReceiverReceive(Packeter packeter) {
		this._packeter = packeter;
		
		_readBuffer = ByteBuffer.allocate(4096);
		// An empty buffer makes the first getByte call fetch fresh data.
		_readBuffer.limit(0);
	}

	/**
	 * Only valid after start, since the thread fields are null before it. HeartBeat is not
	 * interrupted; it ends within about a second once ContinueProcessing is false.
	 */
	protected void close() {
		ContinueProcessing = false;
		_processDataThread.interrupt();
		_processDataThread = null;

		ContinueFireing = false;
		_firePackets.interrupt();
		_firePackets = null;
		
		// Discard any remaining packets.
		_packetQueue.clear();
	}
	
	protected void start(Packeter packeter) {
		
		this._packeter = packeter;
		
		// Start packet reception.
		ContinueProcessing = true;
		_processDataThread = new Thread(new ProcessData());
		_processDataThread.start();
		
		// Start fireing off packets.
		ContinueFireing = true;
		_firePackets = new Thread(new GetPackets());
		_firePackets.start();
		
		_heartBeat = new Thread(new HeartBeat());
		_heartBeat.start();
	}
	
	/**
	 * True while processing goes on and the calling thread belongs to the latest start.
	 */
	protected boolean processing() {
		return ContinueProcessing && (Thread.currentThread() == _processDataThread || Thread.currentThread() == _heartBeat);
	}
	
	private Packet getPacket() {
		Packet packet = null;
		try {
			// Returns null when interrupted, as close does.
			packet = _packetQueue.take();
		} catch (InterruptedException e) {
		}
		return packet;
	}

	public void addListener(PacketEvent listener) {
		
		if(_listeners == null) {
			_listeners = new Vector<PacketEvent>();
		}
		_listeners.addElement(listener);
	}

	public void deleteListener(PacketEvent listener) {
		if(_listeners != null) {
			if(_listeners.contains(listener)) {
				_listeners.remove(listener);
			}
		}
	}
	
	/**
	 * Runs on the GetPackets thread, and every listener gets the same Packet object.
	 */
	protected void firePacketEvent(Packet packet) {
		if(_listeners == null) {
			return;
		}
		if(_listeners.isEmpty()) {
			return;
		}
		Enumeration<PacketEvent> listeners = _listeners.elements();
		while (listeners.hasMoreElements()) {
			PacketEvent e = listeners.nextElement();
			e.setPacket(packet);
		}
	}

	//---------------------------------------------------------
	/**
	 * Read a packet from the receiver.
	 * 
	 * Packet layer packets (acknowledge / resend) are handled here
	 * and the next packet is read instead.
	 * 
	 * @return the received packet, or null if the port is not open
	 * or no data was read.
	 */
	
	protected Packet receive() {
		if(_packeter._port == null || !_packeter._port.Opened) {
			return null;
		}

		Packet packet = new Packet();
		//---------------------------------------------------------
		// Get data packet.
		ByteBuffer packetData = readPacket();
		//---------------------------------------------------------
		if (packetData != null && packetData.limit() > 0) {
			
			// Header word: bits 0-15 are the sequence, 16-27 are Arg, bit 28 marks the packet
			// layer and bit 31 is ack-me. For example, 0x90021234 gives Sequence 0x1234, Arg 2 and
			// both flags set.
			int inputWord = packetData.getInt();

			// Break out header and save in our packet.
			packet.Sequence = inputWord & 0xFFFF;
			packet.Arg = (inputWord >>> 16) & 0xFFF;
			packet.AckMe = (inputWord & 0x80000000) != 0;				// FLG_ACK_ME
			packet.PacketLayer = (inputWord & 0x10000000) != 0;		// FLG_PKT
			
			//---------------------------------------------------------
			// Check sequence number.
			if (_sequenceReset) {
				_readSequence = packet.Sequence;
				_sequenceReset = false;
			} else if ((++_readSequence & 0xFFFF) != packet.Sequence) {
				logger.severe("Out of sequence packet, expected: " + _readSequence + " got: " + packet.Sequence);
				
				_sequenceReset = true;
			}
			//---------------------------------------------------------
			// Copy remaining data to the buffer for the packet.
			int dataLen = packetData.remaining();
			packet.Data = ByteBuffer.allocate(dataLen);
			packet.Data.put(packetData);
			// The byte order only affects later multi-byte reads, so setting it after put still
			// applies to all reads of Data.
			packet.Data.order(ByteOrder.LITTLE_ENDIAN);
			packet.Data.flip();
			
			logger.info(_packeter._portStr + " <== " + packet.ToString());
			
			//---------------------------------------------------------
			if(packet.PacketLayer) {
				
				// Packet-layer packets carry a sequence in their first data word. ACKNOWLEDGE_TO
				// acknowledges, ACK_TO_AND_RESEND_FROM asks for a resend, and other values are ignored.
				int sequence = packet.Data.getInt(0);
				
				if (packet.Arg == Packet.ACKNOWLEDGE_TO) {
					// A received packet has been acknowledged.
					_packeter.acknowledgeTo(sequence);
				} else if (packet.Arg == Packet.ACK_TO_AND_RESEND_FROM) {
					// Resend from here.
					_packeter.resendFrom(sequence);
				}
				
				// Keeps reading until a data packet arrives; each consecutive packet-layer packet
				// adds a stack frame.
				return receive();
			} else {
				return packet;
			}
		} else {
			return null;
		}
	}
	
	private ByteBuffer readPacket() {
		
		// Room for 3 * 40000 + 4 = 120004 bytes; a longer packet is dropped.
		ByteBuffer packetArray = ByteBuffer.allocate(3 * 40000 + 4);
		packetArray.order(ByteOrder.LITTLE_ENDIAN);
		
		ParseState state = ParseState.START;
		while(state != ParseState.COMPLETE && processing()) {
			
			// Data packets require the checksum in the received word after the last word received.
			int inputWord = getWord(state == ParseState.CHECKSUM);
			
			switch(state) {
			case START:
				if(_delimiter == PacketDelimiter.START_OF_PACKET) {
					state = ParseState.DATA;
				}
				break;
			case DATA:
				if(_delimiter == PacketDelimiter.END_OF_PACKET) {
					state = ParseState.CHECKSUM;
				} else if (packetArray.remaining() < 4) {
					// No end delimiter within the longest packet: it is dropped, and the parser
					// waits for the next START.
					state = ParseState.START;
					packetArray.clear();
				} else
					packetArray.putInt(inputWord);
				break;
			case CHECKSUM:
				int checkSum = _readCrc.ComputeChecksum(packetArray);
				// A bad checksum or a packet with no words is dropped, and the parser waits for
				// the next START.
				if(checkSum != inputWord || packetArray.position() <= 0) {
					logger.severe("Receive: Invalid checksum or no header, " +
							"Received: " + inputWord + ", Calculated: " + checkSum +
							" Count: " + packetArray.position());
							state = ParseState.START;
							packetArray.clear();
				} else {
					state = ParseState.COMPLETE;
				}
				break;
			default:
				break;
			}
		}
		// If processing stops mid-packet, the words collected so far are dropped.
		if (state != ParseState.COMPLETE)
			return null;
		packetArray.flip();
		return packetArray;
	}

	// Extract next word from data stream.
	// Each new byte is shifted into the top of a 64 bit register.
	// Return the upper 4 bytes.
	//
	// Parameter lastWord should be true if the word being received is the checksum.
	// If it is then the next received word must contain the checksum even if the
	// START or END delimiters are detected.
	
	long _shiftRegister = 0;
	int _byteCount = 0;
	
	/**
	 * Delimiters are tested against the newest four bytes on every byte, so they are found at any
	 * alignment.
	 */
	int getWord(boolean lastWord) {
		
		boolean escMode = false;
		
		while(true) {
			// Each byte enters the top of the register, so the upper word holds the last four
			// bytes least significant first: bytes 02 43 53 45 match START_VALUE.
			long inputByte = (getByte() & 0xff);
			
			// Build 64 bit value.
			_shiftRegister = (_shiftRegister >>> 8) | (inputByte << 56);
			
			// Count of bytes to extract.
			_byteCount ++;
			
			// Must see at least 4 bytes.
			if(_byteCount >= 4) {
				
				if(!escMode) {
					// The word after ESC is returned without delimiter tests, so data equal to
					// START, END or ESC can be sent escaped.
					if((_shiftRegister >>> 32) == ESC_VALUE) {
						// Don't return zero. Keep getting bytes.
						
						// Wait for data; don't set state;
						escMode = true;
						
						// Remove word from value. Keep byte count.
						_shiftRegister <<= 32;
						_byteCount -= 4;
						continue;
				
					} else if((_shiftRegister >>> 32) == START_VALUE) {
						// Return a zero.
						_byteCount = 0;
						_delimiter = PacketDelimiter.START_OF_PACKET;
						
						// Leave _shiftRegister as is;
						return 0;
						
					} else if((_shiftRegister >>> 32) == END_VALUE) {
						// Discard extra data in _shiftRegister
						_byteCount = 0;
						_delimiter = PacketDelimiter.END_OF_PACKET;
						
						// Leave _shiftRegister as is;
						return 0;
					}
				}
				
				_delimiter = PacketDelimiter.NONE;
				
				// Return next word. If escaped or the checksum, return the upper 4 bytes.
				// Otherwise return the middle 4 bytes once 7 bytes have been collected.
				if(escMode || lastWord) {
					// Extract upper 4 bytes.
					_byteCount = 0;
					return (int)(_shiftRegister >>> 32);
				} else if (_byteCount == 7){
					// Extract middle 4 bytes.
					// Preserve last byte.
					_byteCount -= 4;
					// With 7 bytes held, the oldest four form the word and the newest three stay
					// counted for the next one, so the count drops to 3.
					return (int)(_shiftRegister >>> 8);
				}
				// Otherwise keep getting data.
			}
		}
	}

	/**
	 * Waits on the port semaphore, then refills the buffer from the port. Returns 0 once
	 * processing() is false.
	 */
	protected byte getByte() {
		while (processing()) {
			if (_readBuffer.hasRemaining()) {
				return _readBuffer.get();
			} else {
				_packeter._portSem.boolWait();
				try {
					_readBuffer.clear();
					_bytesRead = _packeter._port.read(_readBuffer);
				} catch (Port.MRXIoException e) {
					if (processing()) {
						if(_disableRestart || _disableRestartWhileFlashing) {
							logger.warning("IOException reading from receiver: \n  " +
												e.getMessage() + "\n  " + "Restart disabled.");
						} else {
							logger.severe("IOException reading from receiver: \n  " +
									e.getMessage() + "\n  " + "Restarting");
	
							// Cause exit from loop and restart the receiver.
							ContinueProcessing = false;
	
							// ContinueProcessing is already false, so this loop and ProcessData
							// end after the restart is requested.
							MrxReceiver.fireRestartEvent();
	
							// Cause processing of input to stop.
							_bytesRead = 0;
						} 
					}
				}
			}
		}
		return 0;
	}
	
	/**
	 * Does nothing here; ReceiverReceiveLocal overrides it to take in data.
	 */
	public int apply(int dataCount, Pointer<Integer> Data) {
		// Not used.
		return 0;
	}
	
	private class ProcessData implements Runnable {

		public ProcessData () {
			ContinueProcessing = true;
		}
		
		public void run() {
			Thread.currentThread().setName("ProcessData");
			
			logger.info("ProcessData thread started.");
			
			Packet packetIn;
			while (processing()) {
				packetIn = receive();
				if (packetIn != null) {
					_lastPacketTime = new Date();
					_packeter._recvrReady.set();
					
					try {
						_packetQueue.put(packetIn);
					} catch (InterruptedException e) {
					}
				} else {
					try {
						// The port was closed or no packet was read, so this waits before trying
						// again.
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
			}
			logger.info("End ProcessData thread.");
		}
	}
	
	private class GetPackets implements Runnable {

		public GetPackets () {
			ContinueFireing = true;
		}
		
		public void run() {
			Thread.currentThread().setName("GetPackets");
			
			logger.info("Start GetPackets Thread.");
			
			while (ContinueFireing && Thread.currentThread() == _firePackets) {
				Packet packet = getPacket();
				if (packet != null) {
					// Fire off packets to listener.
					firePacketEvent(packet);
				}
			}
			logger.info("End GetPackets");
		}
	}
	
	//---------------------------------------------------------
	private class HeartBeat implements Runnable {
		public HeartBeat () {
		
		}

		public void run() {
			Thread.currentThread().setName("HeartBeat");

			logger.info("Start HeartBeat thread.");
			// Wait for ReceiverStartup to finish and start returning packets.
			try {
				// Grace period before the first silence check.
				Thread.sleep(10000);
			} catch (InterruptedException e1) {
				logger.severe("Sleep interrupted.");
			}
			_lastPacketTime = new Date();

			while (processing()) {
				// Check that we heard something from the receiver recently.
				if (_lastPacketTime != null &&_packeter._port != null){
					Date now = new Date();
					// Restarts only when more than 2000 ms have passed without a packet and CTS is
					// low; this is checked once a second.
					if (now.getTime() - _lastPacketTime.getTime() > 2000) {
						if (!_packeter._port.getCts()) {
							if (_disableRestart || _disableRestartWhileFlashing) {
								// With restart disabled, the thread ends and the receiver is no
								// longer watched.
								logger.warning("Restart disabled.\n  Not restarting.");
								// Kill thread.
								break;
							} else {
								logger.severe("No data from receiver for 2 seconds.\nRestarting.");
								MrxReceiver.fireRestartEvent();
								ContinueProcessing = false;
							}
						}
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					logger.severe("Exception sleeping: " + e.getMessage());
				}
			}
			logger.info("End HeartBeat thread.");
		}
	}
}
