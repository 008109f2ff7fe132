/*
 * A resettable flag that threads can block on: set() raises it and releases one permit, clear()
 * lowers it and drains the permits, and a waiter that takes the permit puts it back, so every
 * waiter passes while the flag stays raised.
 */
package sg.com.pellevio.common;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BoolSem {

  private Semaphore _sem;
  private volatile boolean _isSet;

  public BoolSem() {
    _sem   = new Semaphore(0);
    _isSet = false;
  }

  public synchronized void set() {
    if (!_isSet) {
      _isSet = true;
      _sem.release();
    }
  }

  public synchronized void clear() {
    if (_isSet) {
      _isSet = false;
      _sem.drainPermits();
    }
  }

  public BoolSem boolWait() {
    while (!_isSet) {
      _sem.acquireUninterruptibly();
    }
    _sem.release();
    return this;
  }

  public boolean boolWait(long timeout) {
    boolean wasSet = false;
    while (!_isSet) {
      try {
        wasSet = _sem.tryAcquire(timeout, TimeUnit.MILLISECONDS);
      } catch (InterruptedException ex) {
        wasSet = false;
      }
      if (!wasSet) {
        break;
      }
    }
    if (wasSet) {
      _sem.release();
    }
    return _isSet;
  }

}
