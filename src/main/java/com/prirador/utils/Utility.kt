/*
 * Debug logging behind a global switch under the PRIRADOR tag; the throwable overload also logs
 * the stack trace.
 */
package com.prirador.utils

import android.util.Log

object Utility {
    /**
     * Turns the library's debug logs on.
     */
    var debugLogging = false

    fun debugLog(message: String) {
        if (debugLogging) Log.d("PRIRADOR", message)
    }

    fun debugLog(throwable: Throwable) {
        if (debugLogging) Log.d("PRIRADOR", throwable.message, throwable)
    }
}
