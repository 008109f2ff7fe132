package sg.com.pellevio.common;

import java.nio.ByteBuffer;

//  Used to stream bytes between a writer thread and a reader thread.
//
//  The buffer is either in "read" mode (flipped) or in "write" mode
//  (compacted), switched on demand.
//
//  The notEmpty / notFull semaphores are used by the reader / writer
//  to wait while the buffer is empty or full respectively.

public class ByteQueue {
  enum Mode {Read, Write};

  ByteBuffer buf;
  BoolSem    notEmpty    = new BoolSem();
  BoolSem    notFull     = new BoolSem();
  Mode       mode        ;
  boolean    endOfData   ;

  //-------------------------------------------------------------------
  //  Constructor is called from writeThread only.
  //-------------------------------------------------------------------
  public ByteQueue(int sizeBytes) {
    buf = ByteBuffer.allocate(sizeBytes);
    clear();
  }


  //-------------------------------------------------------------------
  //  Reset. Called from writeThread only.
  //-------------------------------------------------------------------
  public void clear() {
    buf.clear();
    mode = Mode.Write;
    notEmpty.clear();
    // A fresh queue is empty, so the writer may proceed and the reader must wait.
    notFull.set();
    endOfData = false;
  }

  //-------------------------------------------------------------------
  //  Called from readThread.
  //  Return true if empty and end of data has been signalled.
  //-------------------------------------------------------------------
  public boolean isEnd() {
    boolean end;
    synchronized(this) {    // locked
      set(Mode.Read);
      end = !buf.hasRemaining() && endOfData;
    }      // unlocked
    return end;
  }

  //-------------------------------------------------------------------
  //  Check and wait for data for reading. Called from readThread.
  //  Return false if empty.
  //
  //  post: empty if returns false, not empty if returns true.
  //-------------------------------------------------------------------
  public boolean waitForData() {
    boolean ready = false;
    while (!ready) {
      // Clearing before the check means a set() from the writer after the check still wakes the
      // wait below instead of being lost.
      notEmpty.clear();

      synchronized(this) {    // locked
        set(Mode.Read);
        ready = buf.hasRemaining() || endOfData;
      }       // unlocked
      
      if (!ready) {
        notEmpty.boolWait();
      } 
    }
    // Returns false only once end has been signalled and every byte has been read.
    return buf.hasRemaining();
  }

  //-------------------------------------------------------------------
  //  This may only be called when waitForData is returning true.
  //-------------------------------------------------------------------
  public ByteBuffer reader() {    // for reading (only called on reader thread)
    set(Mode.Read);
    // The reader is about to consume bytes, so the writer is woken to retry for space.
    notFull.set();
    return buf;
  }

  //-------------------------------------------------------------------
  //  Write data, waiting while the buffer is full.
  //  Stops early once end of data has been signalled.
  //-------------------------------------------------------------------
  public void write(ByteBuffer data) {
    while (data.hasRemaining()) {
      if (!waitForSpace()) {
        break;
      }

      synchronized(this) {    // locked
        set(Mode.Write);
        // put(ByteBuffer) throws if the source holds more than the queue can take, so data is
        // narrowed to size bytes and its limit is restored. The rest goes in on later passes.
        int size = Math.min(data.remaining(), buf.remaining());
        int limitSave = data.limit();
        data.limit(data.position() + size); // limit data to written bytes
        buf.put(data);
        data.limit(limitSave);
      }      // unlocked

      notEmpty.set();
    }
  }

  //-------------------------------------------------------------------
  //  Write data, waiting while the buffer is full.
  //  Stops early once end of data has been signalled.
  //-------------------------------------------------------------------
  public void write(byte[] data, int size) {
    int index = 0;

    while (index < size) {
      if (!waitForSpace()) {
        break;
      }

      synchronized(this) {    // locked
        set(Mode.Write);
        int size2 = Math.min(size - index, buf.remaining());
        buf.put(data, index, size2);
        index += size2;
      }      // unlocked
      
      notEmpty.set();
    }
  }

  //-------------------------------------------------------------------
  //  Wait, return according to endOfData ...
  //-------------------------------------------------------------------
  private boolean waitForSpace() {
    while (bufFull() && !endOfData) {
      // Clearing after waking consumes the signal, so the next pass waits for a new one.
      notFull.boolWait().clear();
    }
    // Once end is signalled the writer stops, and any unwritten data is dropped.
    return !endOfData;
  }

  //-------------------------------------------------------------------
  //  Check whether buffer is full.
  //-------------------------------------------------------------------
  private boolean bufFull() {
    synchronized(this) {    // locked
      set(Mode.Write);
      return !buf.hasRemaining();
    }      // unlocked
  }

  //-------------------------------------------------------------------
  //  Switch the buffer between read and write mode.
  //-------------------------------------------------------------------
  private void set(Mode newMode) {
    // A second flip would discard the unread bytes, so the buffer only changes on a real mode
    // change.
    if (mode == newMode) {
      return;
    }
    if (newMode == Mode.Read) {
      // Flipping exposes the bytes written so far for reading.
      buf.flip();
    } else {
      buf.compact(); // removes dispatched bytes, leaving remainder in buf
    }
    mode = newMode;
  }

  public void end() {
    endOfData = true;
    notEmpty.set(); // wake a waiting reader
  }
}
