/*
 * Tests PriradorRepository's event and SNA calls against local MockWebServers on Robolectric. One
 * events server, built once in the companion object, serves every test's pushes, and each test
 * also gets its own SNA server. Asynchronous results come through callbacks, which the tests wait
 * for by running the main looper. Cellular requests are completed by invoking the shadow network
 * callback that the call registered. The assertions fix how answers map to ApiData, which thread
 * calls back, what is logged and the preference the warm-up writes.
 */
package com.prirador.network

import android.content.Context
import android.net.ConnectivityManager

import com.prirador.awaitOnMain
import com.prirador.isMainThread
import com.prirador.tesseract.ApiData
import com.prirador.utils.Utility

import java.net.InetAddress
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.runBlocking

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class PriradorRepositoryTest {
    companion object {
        /**
         * The events service is built once per sandbox, so every test points it at this one server. A
         * request that no test queued an answer for is cut off, as an unreachable server would.
         */
        private val events = MockWebServer().apply {
            (dispatcher as QueueDispatcher).setFailFast(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST))
            // Port 0 lets the system pick a free port, and the base URL is then taken from the
            // server.
            start(InetAddress.getByName("127.0.0.1"), 0)
            PriradorRepository.eventsBaseUrl = url("/").toString()
        }

        /**
         * Requests left by earlier tests are still queued on this shared server, so bodies are
         * read one by one until one carries the named event. A 5-second wait with nothing gives
         * null, which ends the sequence, and first then throws.
         */
        private fun receivedEvent(name: String) = generateSequence { events.takeRequest(5, TimeUnit.SECONDS) }
            .map { it.body.readUtf8() }.first { "\"event\":\"$name\"" in it }.let(::JSONObject)
    }

    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    /**
     * Each test gets its own SNA server, which is shut down after it.
     */
    private val sna = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

    private fun json(code: Int, body: String) = MockResponse().setResponseCode(code).setBody(body)

    /** Debug logging is on in every test, so that whichever builds the events service first builds it with it on. */
    @Before
    fun logDebug() {
        Utility.debugLogging = true
    }

    @After
    fun tearDown() {
        // Reset, since the switch is global and would otherwise stay on for other test classes.
        Utility.debugLogging = false
        sna.shutdown()
    }

    @Test
    fun pushEventSendsTheMapAsJsonWithoutLoggingItAndCallsBackOnTheMainThread() {
        // A 500 on purpose: any HTTP answer is expected to count as Success.
        events.enqueue(json(500, "any answer counts"))
        var result: ApiData<Void>? = null
        var calledOnMain = false

        PriradorRepository.pushEventAsync(mapOf("event" to "sim_changed", "user" to "payload-secret")) {
            result = it
            calledOnMain = isMainThread()
        }
        awaitOnMain { result != null }

        assertEquals(ApiData.Success<Void>(null), result)
        assertTrue(calledOnMain)
        assertEquals("payload-secret", receivedEvent("sim_changed").getString("user"))
        // The payload value must not show up in any log, even with debug logging on.
        assertTrue(ShadowLog.getLogs().none { "payload-secret" in it.msg.orEmpty() })
    }

    @Test
    fun pushEventWithABuilderBuildsTheMapAndCallsBackOnTheIoThread() {
        events.enqueue(json(200, ""))
        var builtOnMain = true
        var result: ApiData<Void>? = null
        var calledOnMain = true

        val job = PriradorRepository.pushEventAsync({
            builtOnMain = isMainThread()
            mapOf("event" to "built")
        }) {
            result = it
            calledOnMain = isMainThread()
        }
        // The builder form returns a Job. Joining it waits for both the build and the callback,
        // which are both expected off the main thread.
        runBlocking { job.join() }

        assertFalse(builtOnMain)
        assertFalse(calledOnMain)
        assertEquals(ApiData.Success<Void>(null), result)
        receivedEvent("built")
    }

    @Test
    fun pushEventToAnUnreachableServerGivesAnErrorWithItsMessage() {
        // Nothing is queued, so the fail-fast answer cuts the connection, and the Error is
        // expected to carry a non-empty message.
        val result = runBlocking { PriradorRepository.pushEvent(mapOf("event" to "lost")) }

        assertTrue((result as ApiData.Error).throwable.message!!.isNotEmpty())
    }

    @Test
    fun requestSnaGivesTheJsonBodyOfA200OnTheMainThread() {
        sna.enqueue(json(200, """{"a":1,"b":"x"}"""))
        var result: ApiData<JSONObject>? = null
        var calledOnMain = false

        PriradorRepository.requestSnaAsync(sna.url("/sna?id=1").toString()) {
            result = it
            calledOnMain = isMainThread()
        }
        awaitOnMain { result != null }

        val data = (result as ApiData.Success).data!!
        assertEquals(1, data.getInt("a"))
        assertEquals("x", data.getString("b"))
        assertTrue(calledOnMain)
    }

    @Test
    fun requestSnaTurnsEveryStatusButA200IntoAnError() {
        // The three calls below use these answers in order. A JSON error gives its "message" and
        // keeps the JSON. A plain-text error gives the body as its message and no JSON. Even a 201
        // is an Error.
        sna.enqueue(json(403, """{"message":"denied","reason":"r"}"""))
        sna.enqueue(json(500, "plain failure"))
        sna.enqueue(json(201, """{"a":1}"""))
        val url = sna.url("/sna").toString()

        val jsonError = (runBlocking { PriradorRepository.requestSna(url) } as ApiData.Error).throwable
        assertEquals("denied", jsonError.message)
        assertEquals(403, jsonError.code)
        assertEquals("r", jsonError.json!!.getString("reason"))

        val textError = (runBlocking { PriradorRepository.requestSna(url) } as ApiData.Error).throwable
        assertEquals("plain failure", textError.message)
        assertEquals(500, textError.code)
        assertNull(textError.json)

        val created = (runBlocking { PriradorRepository.requestSna(url) } as ApiData.Error).throwable
        assertEquals(201, created.code)
    }

    @Test
    fun requestSnaOnCellularNetworkGoesOutOverTheNetworkAndroidHandsOver() {
        sna.enqueue(json(200, """{"verified":true}"""))
        var result: ApiData<JSONObject>? = null
        var calledOnMain = false

        PriradorRepository.requestSnaOnCellularNetwork(PriradorConnectivityManager(app), sna.url("/sna?id=2").toString()) {
            result = it
            calledOnMain = isMainThread()
        }
        // Net id 7. A boundSocketCount of 1 shows the request went out on a socket bound to this
        // network.
        val cellular = ShadowNetwork.newInstance(7)
        connectivity.networkCallbacks.single().onAvailable(cellular)
        awaitOnMain { result != null }

        assertTrue((result as ApiData.Success).data!!.getBoolean("verified"))
        assertTrue(calledOnMain)
        assertEquals(1, shadowOf(cellular).boundSocketCount())
    }

    @Test
    fun requestSnaOnCellularNetworkWithoutANetworkGivesError58() {
        var result: ApiData<JSONObject>? = null

        PriradorRepository.requestSnaOnCellularNetwork(PriradorConnectivityManager(app), sna.url("/sna").toString()) { result = it }
        // No looper run follows, so the error is expected to reach the callback directly from
        // onUnavailable, with code 58.
        connectivity.networkCallbacks.single().onUnavailable()

        val error = (result as ApiData.Error).throwable
        assertEquals("Cellular network is not available", error.message)
        assertEquals(58, error.code)
    }

    @Test
    fun warmupSnaRequestsEveryUrlOverCellularThenStoresTheCompletionTime() {
        // /a answers 200 with JSON and every other path answers 404 with a message, so the warm-up
        // meets one success and one failure.
        sna.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/a") json(200, """{"warm":"a"}""") else json(404, """{"message":"no b"}""")
        }
        val prefs = app.getSharedPreferences("host_prefs", Context.MODE_PRIVATE)

        PriradorRepository.warmupSna(PriradorConnectivityManager(app), arrayOf(sna.url("/a").toString(), sna.url("/b").toString()), prefs)
        connectivity.networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(8))
        // The warm-up logs the 404's message, and that log marks the end. By then the completion
        // time should be stored, both URLs requested and the 200 body logged as its JSON text.
        awaitOnMain { ShadowLog.getLogsForTag("PRIRADOR").any { it.msg == "no b" } }

        assertTrue(prefs.getLong("prirador_url_cache_complete_time", 0) > 0)
        assertEquals(2, sna.requestCount)
        assertTrue(ShadowLog.getLogsForTag("PRIRADOR").any { it.msg == """{"warm":"a"}""" })
    }
}
