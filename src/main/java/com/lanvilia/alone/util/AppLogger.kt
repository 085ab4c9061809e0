package com.lanvilia.alone.util

import android.util.Log

/**
 * The app's log: every line goes to android.util.Log under the caller's tag.
 */
object AppLogger {
    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun error(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
