/*
 * Holds one throwable, possibly null, for Logger.log, which hands it to Log.w.
 */
package com.tds.common.log;

/**
 * Carries a throwable to Logger.log.
 */
public class ThrowableWrapper {

    private final Throwable throwable;

    public ThrowableWrapper(Throwable throwable) {
        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
