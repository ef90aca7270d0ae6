/*
 * awaitOnMain runs the main looper every 10 ms until the condition holds and fails after ten
 * seconds. isMainThread tells whether code runs on that looper.
 */
package com.prirador

import android.os.Looper

import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, as Android would, until the condition holds.
 */
fun awaitOnMain(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()
