package com.vallaria.mobile;

/** Use this to acquire and release locks instead of calling synchronized(SomeObject). **/

public class Mutex {

  /**
   * Reentrant lock. owner is null exactly when lockCount is 0, and each successful acquire by the
   * owner needs a matching release().
   */
  private Thread owner = null;
  private int lockCount = 0;
  private boolean bDebug = false;


  // Wait until lock is acquired:
  public boolean acquire() {
    debugPrint("acquire", "mutex=" + this.toString());

    synchronized (this) {
      long waitStart = System.currentTimeMillis();
      boolean bAcquired = false;

      try {
        if (owner == null) {        // Nobody owns the lock; this thread gets it
          owner = Thread.currentThread();
          lockCount = 1;
          debugPrint("acquire", "Acquired unowned mutex=" + this.toString());
          bAcquired = true;
        }

        else {
          if (owner == Thread.currentThread()) {  // This thread already owns the lock; re-use it
            lockCount += 1;
            debugPrint("acquire", "This thread already owns mutex=" + this.toString() + "; owner=" + owner + "; lockCount=" + String.valueOf(lockCount));
            bAcquired = true;
          }

          else {
            while (owner != null) {  // Another thread owns the lock; wait for it to become available
              debugPrint("acquire", "Waiting to acquire mutex=" + this.toString() + "; owner=" + owner + "; lockCount=" + String.valueOf(lockCount));
              // Looping guards against spurious wakeups and against another thread taking the lock
              // first after notify(). An InterruptedException lands in the catch below and returns
              // false with the lock not owned.
              this.wait();          // No timeout; wait until we acquire mutex
            }

            if (owner == null) {    // Thread that previously owned lock released it; this thread gets it
              owner = Thread.currentThread();
              lockCount = 1;
              debugPrint("acquire", "Acquired mutex=" + this.toString() + "; waited ~" + String.valueOf(System.currentTimeMillis() - waitStart) + " ms");
              bAcquired = true;
            }
          }
        }
      }

      catch (Exception e) {
        e.printStackTrace();
        debugPrint("acquire", "Got Exception: " + e.toString() + "; mutex=" + this.toString() + "; owner=" + owner + "; lockCount=" + String.valueOf(lockCount));
      }

      if (!bAcquired) {
        debugPrint("acquire", "Failed to acquire mutex=" + this.toString() + "; owner=" + owner + "; lockCount=" + String.valueOf(lockCount) + "; waited ~" + String.valueOf(System.currentTimeMillis() - waitStart) + " ms");
      }

      return bAcquired;
    }
  }


  // Wait until lock is acquired or time expires;
  // a timeout of zero or less fails at once if another thread owns the lock.
  public boolean tryAcquire(long timeout) {
    debugPrint("tryAcquire", "mutex=" + this.toString() + "; timeout=" + String.valueOf(timeout));

    synchronized (this) {
      long waitStart = System.currentTimeMillis();
      boolean bAcquired = false;

      try {
        if (owner == null) {        // Nobody owns the lock; this thread gets it
          owner = Thread.currentThread();
          lockCount = 1;
          debugPrint("tryAcquire", "Acquired unowned mutex=" + this.toString());
          bAcquired = true;
        }

        else {
          if (owner == Thread.currentThread()) {  // This thread already owns the lock; re-use it
            ++lockCount;
            debugPrint("tryAcquire", "This thread already owns mutex=" + this.toString() + "; owner=" + owner + "; lockCount=" + String.valueOf(lockCount));
            bAcquired = true;
          }

          else if (timeout > 0) {
            // waitStart is reset here so that timeRemaining covers only the waiting time.
            waitStart = System.currentTimeMillis();
            long timeRemaining = timeout;

            while (timeRemaining > 0 && owner != null) {  // Another thread owns the lock; wait for it to become available
              debugPrint("tryAcquire", "Waiting to acquire mutex=" + this.toString() + "; owner=" + owner + "; lockCount=" + String.valueOf(lockCount) + "; time remaining=" + String.valueOf(timeRemaining));
              this.wait(timeRemaining);
              // Recomputed from the start time, so wakeups don't extend the total wait. For
              // example, with a 500 ms timeout and a wakeup after 200 ms, the next wait is at most
              // 300 ms.
              timeRemaining = timeout - (System.currentTimeMillis() - waitStart);
            }

            // If the owner releases just as time runs out (timeRemaining <= 0), this still fails
            // even though owner is null.
            if ((timeRemaining > 0) && (owner == null)) {  // Thread that previously owned lock released it; this thread gets it
              owner = Thread.currentThread();
              lockCount = 1;
              debugPrint("tryAcquire", "Acquired mutex=" + this.toString() + "; waited ~" + String.valueOf(System.currentTimeMillis() - waitStart) + " ms");
              bAcquired = true;
            }
          }
        }
      }

      catch (Exception e) {
        e.printStackTrace();
        debugPrint("tryAcquire", "Got Exception: " + e.toString() + "; mutex=" + this.toString() + "; owner=" + owner + "; lockCount=" + String.valueOf(lockCount));
      }

      if (!bAcquired) {
        debugPrint("tryAcquire", "Failed to acquire mutex=" + this.toString() + "; owner=" + owner + "; lockCount=" + String.valueOf(lockCount) + "; waited ~" + String.valueOf(System.currentTimeMillis() - waitStart) + " ms");
      }

      return bAcquired;
    }
  }


  public boolean release() {
    debugPrint("release", "mutex=" + this.toString());
    boolean bReleased = false;

    synchronized (this) {
      try {
        if (owner == Thread.currentThread()) {
          // Only the last nested release frees the lock. After three acquires, the first two
          // releases just lower lockCount to 2, then 1.
          if (--lockCount <= 0) {    // Don't let LockCount go negative; reset to 0 if it drops below that
            owner = null;
            lockCount = 0;
            // Every waiter is woken: a timed waiter whose time has run out gives up without
            // passing a single wakeup on. Each rechecks owner, and one gets the lock.
            this.notifyAll(); // Wake all waiting threads
          }

          debugPrint("release", "Released mutex=" + this.toString() + "; owner=" + owner + "; lockCount=" + String.valueOf(lockCount));
          bReleased = true;
        }

        else {
          // A thread that doesn't own the lock gets false and changes nothing.
          debugPrint("release", "This thread does not own mutex=" + this.toString() + "; owner=" + owner);
        }
      }

      catch (Exception e) {
        e.printStackTrace();
        debugPrint("release", "Got Exception: " + e.toString() + "; mutex=" + this.toString() + "; owner=" + owner + "; lockCount=" + String.valueOf(lockCount));
      }

      if (!bReleased) {
        debugPrint("release", "Failed to release mutex=" + this.toString() + "; owner=" + owner + "; lockCount=" + String.valueOf(lockCount));
      }

      return bReleased;
    }
  }


  private void debugPrint(String functionName, String message) {
    if (bDebug) {
      System.out.println("Mutex." + functionName + "(): " + message + "; thread=" + Thread.currentThread().toString());
    }
  }
}
