/*
 * Checks that SIM_STATE_CHANGED broadcasts are saved and passed to listeners on the main thread,
 * and how saved entries are read back. Entries are seeded by writing the preference directly.
 */
package com.prirador.tesseract.sim

import android.content.Context
import android.content.Intent
import android.os.Looper

import com.prirador.awaitOnMain
import com.prirador.isMainThread
import com.prirador.tesseract.SimStateEntry

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PriradorSimStateReceiverTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val received = mutableListOf<List<SimStateEntry>>()
    private var calledOnMain = true
    /**
     * Once any call comes off the main thread, the flag stays false.
     */
    private val listener: (List<SimStateEntry>) -> Unit = {
        calledOnMain = calledOnMain && isMainThread()
        received.add(it)
    }

    /**
     * A string set, so the order given here is not kept; commit writes before the test goes on.
     */
    private fun storeEntries(vararg entries: String) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
            .putStringSet(SIM_EJECTION_ENTRY_KEY, entries.toSet()).commit()
    }

    @After
    fun removeListener() {
        // The listener list is a global object, so a listener left in it would hear later tests'
        // broadcasts.
        PriradorSimStateReceiverApi.simStateChangeListeners.remove(listener)
    }

    @Test
    fun simStateBroadcastIsSavedAndHandedToListenersOnTheMainThread() {
        storeEntries("READY-100")
        PriradorSimStateReceiverApi.simStateChangeListeners.add(listener)

        context.sendBroadcast(Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "ABSENT"))
        awaitOnMain { received.isNotEmpty() }

        // The new entry comes first, then the seeded one.
        assertEquals(listOf("ABSENT", "READY"), received.single().map { it.state })
        assertTrue(calledOnMain)
        assertEquals(listOf("ABSENT", "READY"), getSavedSimEjectionEntries(context).map { it.state })
    }

    @Test
    fun broadcastsInQuickSuccessionAreAllSaved() {
        PriradorSimStateReceiverApi.simStateChangeListeners.add(listener)
        val states = (1..20).map { "S$it" }

        states.forEach { context.sendBroadcast(Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", it)) }
        awaitOnMain { received.size == states.size }

        // Compared as sets: the test checks only that no state is lost, not their order.
        assertEquals(states.toSet(), getSavedSimEjectionEntries(context).map { it.state }.toSet())
    }

    @Test
    fun otherActionsAreIgnoredAndAMissingStateIsSavedEmpty() {
        PriradorSimStateReceiverApi.simStateChangeListeners.add(listener)
        val receiver = PriradorSimStateReceiver()

        receiver.onReceive(context, Intent("android.intent.action.AIRPLANE_MODE").putExtra("ss", "ABSENT"))
        receiver.onReceive(context, Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("slot", 0))
        awaitOnMain { received.isNotEmpty() }
        // Waits a little longer and runs the looper again, so that a listener call for the ignored
        // action would also be counted.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()

        // A SIM_STATE_CHANGED without the ss extra is expected to be saved with an empty state.
        assertEquals(listOf(""), getSavedSimEjectionEntries(context).map { it.state })
        assertEquals(1, received.size)
    }

    @Test
    fun savedEntriesComeNewestFirstAndMalformedOnesAreSkipped() {
        storeEntries("A-100", "B-300", "C-200", "no time", "D-later", "E-F-400")

        // Expected newest first by time (300, 200, 100). "no time", "D-later" and "E-F-400" are
        // expected to be skipped.
        assertEquals(listOf("B", "C", "A"), getSavedSimEjectionEntries(context).map { it.state })
    }
}
