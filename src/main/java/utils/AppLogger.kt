package utils

import android.util.Log

object AppLogger {
    fun log(msg: String, tag: String) {
        Log.d(tag, msg)
    }

    fun logError(tag: String, msg: String, throwable: Throwable) {
        Log.e(tag, msg, throwable)
    }
}
