/*
 * Runs the library end to end on Robolectric against a StandInServer and prints each step's result
 * rather than asserting it. The steps run in this order: SIM broadcasts, SIM details, an event
 * push, SNA on the default network, SNA over a handed-over cellular network, and finally the
 * warm-up with debug logs printed.
 */
package com.prirador

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.telephony.TelephonyManager

import com.prirador.network.PriradorConnectivityManager
import com.prirador.network.PriradorRepository
import com.prirador.stubs.StandInServer
import com.prirador.tesseract.ApiData
import com.prirador.tesseract.SimStateEntry
import com.prirador.tesseract.sim.PriradorSimStateReceiverApi
import com.prirador.tesseract.sim.SimDetailProvider
import com.prirador.tesseract.sim.getSavedSimEjectionEntries
import com.prirador.utils.Utility

import kotlinx.coroutines.runBlocking

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork

/**
 * The library's start: Robolectric's Android and the stand-in server in stubs/ play the host, and this
 * class the caller. Run with `mvn -B test -Dtest=Example`; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))

    /**
     * An error built without a code prints its code as null.
     */
    private fun describe(result: ApiData<*>) = when (result) {
        is ApiData.Success -> "Success ${result.data}"
        is ApiData.Error -> "Error ${result.throwable.code}: ${result.throwable.message}"
    }

    /** Runs the call, then hands it a cellular network as Android would. */
    private fun overCellular(call: (PriradorConnectivityManager) -> Unit) {
        // Callbacks registered by earlier steps may still be in the shadow's list, so the one this
        // call added is found by set difference. single() throws if the call added none or more
        // than one.
        val registered = connectivity.networkCallbacks.toSet()
        call(PriradorConnectivityManager(app))
        (connectivity.networkCallbacks - registered).single().onAvailable(ShadowNetwork.newInstance(1))
    }

    @Test
    fun run() {
        val server = StandInServer()
        server.start()
        PriradorRepository.eventsBaseUrl = server.url("/")

        val heard = mutableListOf<List<SimStateEntry>>()
        PriradorSimStateReceiverApi.simStateChangeListeners.add { heard.add(it) }
        for (state in listOf("ABSENT", "READY")) {
            app.sendBroadcast(Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", state))
            // The listener runs only when the main looper does, so this is one more call than has
            // been heard so far. Each state is awaited before the next one is sent.
            val count = heard.size + 1
            awaitOnMain { heard.size == count }
        }
        println("SIM state listener got: $heard")
        println("Saved SIM state entries: ${getSavedSimEjectionEntries(app)}")

        shadowOf(app.getSystemService(TelephonyManager::class.java)).apply {
            setSimState(TelephonyManager.SIM_STATE_READY)
            // Read as country code 310 and network code 260, as the SIM detail test checks.
            setSimOperator("310260")
            setNetworkOperatorName("Example Carrier")
        }
        println("SIM details: ${SimDetailProvider(app).getAvailableSimCardDetails()}")

        val pushed = runBlocking { PriradorRepository.pushEvent(mapOf("event" to "example", "state" to "READY")) }
        println("Push event: ${describe(pushed)}; the events server received ${server.events}")

        // StandInServer echoes the query as JSON, so this should be Success with session 42.
        // Without a query it answers 400 with a message, which gives an Error.
        println("SNA on the default network: ${describe(runBlocking { PriradorRepository.requestSna(server.url("/sna?session=42")) })}")
        println("SNA without a query: ${describe(runBlocking { PriradorRepository.requestSna(server.url("/sna")) })}")

        var cellular: ApiData<JSONObject>? = null
        overCellular { PriradorRepository.requestSnaOnCellularNetwork(it, server.url("/sna?over=cellular")) { result -> cellular = result } }
        // The callback comes on the main thread, which only runs inside awaitOnMain.
        awaitOnMain { cellular != null }
        println("SNA over the cellular network: ${describe(cellular!!)}")

        // The warm-up reports its results through the debug log.
        Utility.debugLogging = true
        ShadowLog.stream = System.out
        val prefs = app.getSharedPreferences("example_host", Context.MODE_PRIVATE)
        overCellular { PriradorRepository.warmupSna(it, arrayOf(server.url("/sna?warm=1"), server.url("/sna")), prefs) }
        // The bare /sna URL gets a 400, which is logged with its throwable; that log is the sign
        // to stop waiting.
        awaitOnMain { ShadowLog.getLogsForTag("PRIRADOR").any { it.throwable != null } }
        // Prints 0 if the warm-up never stored the time.
        println("Warm-up completed at ${prefs.getLong("prirador_url_cache_complete_time", 0)}")
        server.shutdown()
    }
}
