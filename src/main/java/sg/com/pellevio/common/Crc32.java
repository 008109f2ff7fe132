/*
 * Keeps one java.util.zip.CRC32 running across every Add call, so successive calls extend the same
 * checksum until ComputeChecksum resets it, while Crc reads the value without resetting.
 */
package sg.com.pellevio.common;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/**
 * Link checksum of the receiver protocol: standard CRC-32 over the bytes of the header,
 * payload and padding, words taken low byte first.
 */
public class Crc32 {
	private CRC32 _crc = new CRC32();

	public void Add(int word) {
		for (int i = 0; i < 4; i++) {
			// CRC32.update(int) takes only the low 8 bits, so shifts of 0, 8, 16 and 24 feed the
			// word low byte first: 0x11223344 adds 44, 33, 22, 11.
			_crc.update(word >>> (8 * i));
		}
	}

	public void Add(byte b) {
		_crc.update(b);
	}

	/**
	 * Adds the bytes [0, limit) of the buffer; its position is ignored.
	 */
	public void Add(ByteBuffer data) {
		Add(data, 0, data.limit());
	}

	/**
	 * Adds the bytes [start, position) of a buffer being written; its position is kept.
	 */
	public void Add(ByteBuffer data, int start) {
		Add(data, start, data.position());
	}

	private void Add(ByteBuffer data, int start, int end) {
		for (int i = start; i < end; i++) {
			_crc.update(data.get(i));
		}
	}

	public int Crc() {
		// getValue lies in [0, 2^32); the cast keeps all 32 bits, so sums above 0x7FFFFFFF come
		// back negative.
		return (int) _crc.getValue();
	}

	/**
	 * Fresh checksum of the bytes [0, position) of the buffer; its position is unchanged.
	 */
	public int ComputeChecksum(ByteBuffer data) {
		// Drops whatever earlier Add calls had gathered.
		_crc.reset();
		Add(data, 0, data.position());
		return Crc();
	}
}
