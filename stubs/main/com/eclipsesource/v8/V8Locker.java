// Stands in for J2V8's com.eclipsesource.v8.V8Locker.
package com.eclipsesource.v8;

/**
 * V8 binds a runtime to one thread at a time. Rhino instead enters a Context on whichever thread
 * makes a call (see V8.run), so taking and giving back the lock has nothing to do.
 */
public class V8Locker {

    V8Locker() {
    }

    public void acquire() {
    }

    public void release() {
    }
}
