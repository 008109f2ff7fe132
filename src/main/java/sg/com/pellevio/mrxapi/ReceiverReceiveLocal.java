/*
 * Feeds the inherited packet parser from the K2Win library callback instead of a port. The
 * constructor registers this object as the callback, apply copies each delivered block into a
 * queue of at most 50 buffers, and getByte drains those buffers one byte at a time.
 */
package sg.com.pellevio.mrxapi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.LinkedBlockingQueue;

import k2win.K2WinLibrary;

import org.bridj.Pointer;

public class ReceiverReceiveLocal extends ReceiverReceive {

	private LinkedBlockingQueue<ByteBuffer> _dataQueue;

		
	protected ReceiverReceiveLocal (Packeter packeter) {
		super(packeter);
		_dataQueue = new LinkedBlockingQueue<ByteBuffer>(50);
		
		Pointer<K2WinLibrary.SetPacket_t> callBack = Pointer.pointerTo((K2WinLibrary.SetPacket_t)this);
		K2WinLibrary.vdSetPacket(callBack);
	}
		
	public int apply(int size, org.bridj.Pointer<Integer> Data)
	{
		if (size > 0) {
			// size counts 32-bit words, so a call with 3 words reads 12 bytes.
			ByteBuffer ary = Data.getByteBuffer(size * 4);
			
			// The bytes are copied into a heap buffer, so the queued block no longer refers to
			// Data.
			ByteBuffer copy = ByteBuffer.allocate(ary.remaining());
			copy.order(ByteOrder.LITTLE_ENDIAN);
			
			copy.put(ary);
			copy.flip();
		
			try {
				_dataQueue.put(copy);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		
		}
		return 0;
	}
	
	/**
	 * Unlike the port version, this never checks processing(), so it returns only when a byte
	 * arrives or the wait is interrupted.
	 */
	protected  byte getByte() {
		
		// Data is delivered by the K2Win library callback.
		// Packets may be up to 3 * 40000 bytes + 4 long.
		
		if (_readBuffer.hasRemaining()) {
			return _readBuffer.get();
		} else {
			
			try {
				// The recursive call returns the first byte of the new block.
				_readBuffer = _dataQueue.take();
				_bytesRead = _readBuffer.remaining();
				return getByte();
			} catch (InterruptedException e) {
				e.printStackTrace();
				
				_readBuffer.clear();			
			}
		}

		return 0;
	}

}
