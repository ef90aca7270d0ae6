/*
 * Records SIM state change broadcasts in shared preferences and passes the accumulated history to
 * registered listeners. onReceive parses the broadcast and, on an IO coroutine, hands a
 * timestamped SimStateEntry to saveSimEjectionStateEntry. That function merges the entry into a
 * string set under SIM_EJECTION_ENTRY_KEY and returns the merged list, which every listener in
 * PriradorSimStateReceiverApi.simStateChangeListeners then receives on the main dispatcher.
 * getSavedSimEjectionEntries reads the same "state-time" strings back, newest first.
 */
package com.prirador.tesseract.sim

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.edit

import com.prirador.tesseract.SimStateEntry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PriradorSimStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != "android.intent.action.SIM_STATE_CHANGED") return
        val extras = intent.extras ?: return
        context?.let { androidContext ->
            CoroutineScope(Dispatchers.IO).launch {
                // A missing "ss" extra is stored as an empty state, encoded as "-<time>", which
                // still splits into two parts and parses back.
                val state = extras.getString("ss") ?: ""
                val simStateEntry = SimStateEntry(state, System.currentTimeMillis())
                val entries = saveSimEjectionStateEntry(androidContext, simStateEntry)
                PriradorSimStateReceiverApi.simStateChangeListeners.forEach {
                    launch(Dispatchers.Main) {
                        it.invoke(entries)
                    }
                }
                Log.d("TESSERACT", "Sim state receiver called with state: $state at ${System.currentTimeMillis()}")
            }
        }
    }
}

const val PREF_NAME = "prirador_shared_pref_store"
const val SIM_EJECTION_ENTRY_KEY = "prirador_sim_ejection_states_time_key_94"

@Synchronized
internal fun saveSimEjectionStateEntry(context: Context, entry: SimStateEntry): List<SimStateEntry> {
    val pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    val states = pref.getStringSet(SIM_EJECTION_ENTRY_KEY, setOf()) ?: setOf()
    val list = mutableListOf<SimStateEntry>()
    list.add(entry)
    states.forEach { stored ->
        val statesTime = stored.split("-")
        // A state containing '-' splits into more than two parts and is dropped here, as is any
        // time that is not a number.
        if (statesTime.size != 2) return@forEach
        val state = statesTime[0]
        val mtime = try {
            statesTime[1].toLong()
        } catch (e: Exception) {
            return@forEach
        }
        list.add(SimStateEntry(state, mtime))
    }
    val newSet = list.map { it.state + "-" + it.transactionTime }.toSet()
    pref.edit {
        putStringSet(SIM_EJECTION_ENTRY_KEY, newSet)
    }
    // Unlike getSavedSimEjectionEntries, this result is not sorted: the new entry comes first,
    // followed by stored entries in set iteration order.
    return list
}

fun getSavedSimEjectionEntries(context: Context): List<SimStateEntry> {
    val pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    val states = pref.getStringSet(SIM_EJECTION_ENTRY_KEY, setOf()) ?: setOf()
    val list = mutableListOf<SimStateEntry>()
    states.forEach { entry ->
        val statesTime = entry.split("-")
        if (statesTime.size != 2) return@forEach
        val state = statesTime[0]
        val mtime = try {
            statesTime[1].toLong()
        } catch (e: Exception) {
            return@forEach
        }
        list.add(SimStateEntry(state, mtime))
    }
    return list.sortedByDescending {
        it.transactionTime
    }
}
