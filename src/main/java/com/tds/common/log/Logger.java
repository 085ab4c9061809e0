/*
 * Writes warnings to android.util.Log under the logger's name; getDefault shares one instance,
 * while getLogger makes a new one on each call.
 */
package com.tds.common.log;

import android.util.Log;

/**
 * A named logger writing to android.util.Log under its name.
 */
public final class Logger {

    private static final Logger DEFAULT = new Logger("tds_common");

    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public static Logger getDefault() {
        return DEFAULT;
    }

    /**
     * The tag argument becomes the message text, and a null wrapper logs it without a throwable.
     */
    public void log(String tag, ThrowableWrapper wrapper) {
        Log.w(name, tag, wrapper != null ? wrapper.getThrowable() : null);
    }
}
