package com.prirador.tesseract.sim

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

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
                // A missing "ss" extra is recorded as an empty state.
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
