/*
 * Stand-in for the events server and the SNA server, which can't be reached from here: okhttp's
 * MockWebServer on 127.0.0.1. It keeps each event POSTed to it and answers 200. It answers a GET with 200
 * and a JSON object made from the request's query parameters, and a GET without a query with 400 and a
 * JSON "message" that says why.
 */
package com.prirador.stubs

import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import org.json.JSONObject

class StandInServer {
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
    }

    /** The bodies of the events received, in order. */
    val events = CopyOnWriteArrayList<String>()

    fun start() {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun url(path: String): String = server.url(path).toString()

    fun shutdown() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.method == "POST") {
            events.add(request.body.readUtf8())
            return MockResponse()
        }
        val url = request.requestUrl
        if (url == null || url.querySize == 0) {
            return json(400, JSONObject().put("message", "An SNA request needs query parameters"))
        }
        val body = JSONObject()
        for (i in 0 until url.querySize) {
            body.put(url.queryParameterName(i), url.queryParameterValue(i))
        }
        return json(200, body)
    }

    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())
}
