package com.lanvilia.alone.analytics

import android.content.Context
import com.lanvilia.alone.util.AppLogger
import java.util.UUID

/**
 * Analytics wrapper. The analytics service (Umeng) is not served here, so every call is written to
 * AppLogger under the tag "UmengAnalytics" instead of being sent.
 */
class UmengAnalytics {
    companion object {
        private const val TAG = "UmengAnalytics"
        private const val PREFS = "umeng_analytics"
        private const val KEY_DEVICE_ID = "device_id"

        private var preInited = false

        fun preInit(context: Context) {
            preInited = true
            AppLogger.log(TAG, "preInit " + context.packageName)
        }

        /**
         * Completes the initialisation started by preInit; without a preInit it does nothing and
         * answers null.
         */
        fun init(context: Context): Unit? {
            if (!preInited) {
                return null
            }
            AppLogger.log(TAG, "init " + context.packageName)
            return Unit
        }

        fun onEventObject(context: Context, eventId: String, params: Map<String, Any?>) {
            AppLogger.log(TAG, "event $eventId $params")
        }

        fun trackEvent(context: Context, eventId: String, params: Map<String, Any?>) {
            onEventObject(context, eventId, params)
        }

        fun onResume(context: Context) {
            AppLogger.log(TAG, "onResume " + context.javaClass.simpleName)
        }

        fun onPause(context: Context) {
            AppLogger.log(TAG, "onPause " + context.javaClass.simpleName)
        }

        fun onKillProcess(context: Context) {
            AppLogger.log(TAG, "onKillProcess")
        }

        /**
         * The analytics id of this install: made once at random, then kept in SharedPreferences.
         */
        fun getDeviceId(context: Context): String {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            var id = prefs.getString(KEY_DEVICE_ID, null)
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "")
                prefs.edit().putString(KEY_DEVICE_ID, id).apply()
            }
            return id
        }
    }
}
