/*
 * Turns an InputStream into Message frames, reading through a 1024-byte array. read() scans for
 * STX, takes class, id and a little-endian length, copies that many payload bytes and keeps the
 * frame only if ETX follows, otherwise discarding it and scanning on. End of stream or an
 * IOException sets _eof, and read then returns null.
 */
package sg.com.pellevio.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteStreamReader extends ByteStream {

  private InputStream _in;
  byte[] _array  = new byte[1024];
  ByteBuffer _buf = ByteBuffer.wrap(_array);
  private Message _msg   = null;
  private int     _length = 0;
  private boolean _eof   = false;


  public  ByteStreamReader(InputStream in) {
    _in = in;
  }

  public Message read() {
    _msg = null;
    while (!_eof && (_msg == null)) {
      if (getByte() == Byte_STX) {
        _msg = new Message();
        _msg.Class = getByte();
        _msg.Id    = getByte();
        _length = 0;
        //  Length is received least significant byte first.
        for (int i=0; i<Integer.SIZE/Byte.SIZE; i++) {
          // Bytes 0x10 0x00 0x00 0x00 give 16; a last byte of 0x80 or more makes the sum negative,
          // which is rejected below.
          _length += (getByte() & 0xFF) << i*8;
        }
        if (_length < 0) {
          _msg = null;  // error: invalid length, discard message
          continue;
        }
        //  Payload grows with the bytes actually received, up to _length.
        _msg.Payload = ByteBuffer.allocate(Math.min(_length, _array.length)).order(ByteOrder.LITTLE_ENDIAN);

        while (!_eof && _msg.Payload.position() < _length) {
          fillBuffer();
          if (!_msg.Payload.hasRemaining()) {
            _msg.Payload = grow(_msg.Payload, _length);
          }
          int n = Math.min(_msg.Payload.remaining(), _buf.remaining());
          int save = _buf.limit();
          // Limiting _buf to n bytes keeps put from overflowing Payload; restoring the limit keeps
          // the rest for the next frame.
          _buf.limit(_buf.position() + n);
          //  _buf now limited to the n bytes to copy.
          _msg.Payload.put(_buf);
          _buf.limit(save);
        }
        _msg.Payload.flip();
        if (getByte() != Byte_ETX)  {
          _msg = null;  // error: missing ETX, discard message
        }
      } else if (_eof) {
        return null;
      }
    }
    return _msg;
  }

  private static ByteBuffer grow(ByteBuffer payload, int length) {
    // Doubles capacity but stops at length, in long so doubling can't overflow: capacity 1024 with
    // length 3000 becomes 2048, then 3000.
    int capacity = (int) Math.min((long) payload.capacity() * 2, (long) length);
    ByteBuffer larger = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
    payload.flip();
    larger.put(payload);
    return larger;
  }

  private byte getByte() {
    while (!_buf.hasRemaining()) {
      if (_eof) {
        // 0 is neither STX nor ETX, so at end of stream callers fall out through _eof.
        return 0;
      }
      fillBuffer();
    }
    return _buf.get();
  }

  private int fillBuffer() {
    if (_buf.hasRemaining()) {
      return _buf.remaining();
    } else {
      _buf.clear();
      int bytesRead = 0;
      try {
        bytesRead = _in.read(_array);  // refill array from stream
      } catch (IOException ex) {
        _eof = true;
      }
      if (bytesRead < 0) {
        _eof = true;
      }
      if (_eof) {
        return 0;
      }
      _buf.limit(bytesRead);
      return bytesRead;
    }
  }
}
