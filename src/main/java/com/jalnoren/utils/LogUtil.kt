/*
 * Forwards error messages to Android's logcat at error level.
 */
package com.jalnoren.utils

import android.util.Log

object LogUtil {
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
