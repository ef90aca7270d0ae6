/*
 * Sends event maps and requestSna calls over HTTP through Retrofit services that share one OkHttp
 * client, and turns each outcome into ApiData. Every service comes from String.build, which adds
 * Gson with a JSONObject adapter and a client from getClient with timeouts, optional body logging
 * and an optional network socket factory. Suspend calls run through makeConnection or
 * makeConnectionForRawResponse, which run the request on the IO dispatcher and turn thrown
 * exceptions into ApiData.Error. The Async variants launch these and hand the result to a
 * callback, and the cellular variants first wait for a network from the connectivity manager.
 */
package com.prirador.network

import android.content.SharedPreferences
import android.net.Network
import android.util.Log

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.prirador.tesseract.ApiData
import com.prirador.tesseract.ApiException
import com.prirador.utils.Utility

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object PriradorRepository {
    /**
     * Base client for every service; newBuilder in getClient derives per-service clients that
     * share its connection pool and dispatcher.
     */
    private val mOkHttpClient = OkHttpClient.Builder().build()

    /**
     * The events server's base URL, read when the events service is first built.
     */
    var eventsBaseUrl = "https://events.example/"

    /**
     * Built on first use, so changes to eventsBaseUrl after that have no effect; logging is always
     * off for events.
     */
    private val pushEventService by lazy {
        eventsBaseUrl.build(withLogging = false).create(EventService::class.java)
    }

    /**
     * Uses the default network and allows body logging when debug logging is enabled.
     */
    private val snaService by lazy {
        "http://sna.example/".build(null).create(SnaService::class.java)
    }

    /**
     * Treats the receiver string as the Retrofit base URL; network and withLogging are passed
     * straight to getClient.
     */
    private fun String.build(network: Network? = null, withLogging: Boolean = true): Retrofit {
        return Retrofit.Builder().apply {
            baseUrl(this@build)
            // Gson can't fill org.json's JSONObject by reflection, so it is made from the body's JSON text.
            val gson = GsonBuilder()
                .registerTypeAdapter(JSONObject::class.java, JsonDeserializer { json, _, _ -> JSONObject(json.toString()) })
                .create()
            addConverterFactory(GsonConverterFactory.create(gson))
            client(getClient(network, withLogging))
        }.build()
    }

    /**
     * Each client gets 30-second connect, read and write timeouts.
     */
    private fun getClient(network: Network? = null, withLogging: Boolean = true): OkHttpClient {
        val builder = mOkHttpClient.newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
        // Body logging needs both the global debug flag and the caller's consent, so the events
        // service never logs bodies.
        if (Utility.debugLogging && withLogging) {
            val interceptor = HttpLoggingInterceptor { Utility.debugLog(it) }
            interceptor.level = HttpLoggingInterceptor.Level.BODY

            builder.addInterceptor(interceptor)
        }

        // Sends the requests over the given network instead of the default one
        network?.let { net ->
            with(builder) {
                socketFactory(net.socketFactory)
            }
        }

        return builder.build()
    }

    /**
     * A thrown exception, including a network failure, reaches the handler and becomes
     * ApiData.Error with the message or an empty string, so the caller never receives the
     * exception.
     */
    private suspend fun <T> makeConnection(dataCallback: suspend () -> Response<T>): ApiData<T> {
        var apiResult: ApiData<T>? = null

        val handler = CoroutineExceptionHandler { _, throwable ->
            apiResult = ApiData.Error(ApiException(throwable.message ?: ""))
        }

        val scope = CoroutineScope(Dispatchers.IO + handler)

        val job = scope.launch {
            apiResult = parseResponse(dataCallback())
        }

        job.join()

        // Set either by parseResponse or by the handler before join returns.
        return apiResult!!
    }

    /**
     * Returns the raw Response unparsed, so any HTTP status, even 500, counts as Success; only
     * exceptions give Error.
     */
    private suspend fun <T> makeConnectionForRawResponse(dataCallback: suspend () -> Response<T>): ApiData<Response<T>> {
        var apiResult: ApiData<Response<T>>? = null

        val handler = CoroutineExceptionHandler { _, throwable ->
            apiResult = ApiData.Error(ApiException(throwable.message ?: ""))
        }

        val scope = CoroutineScope(Dispatchers.IO + handler)

        val job = scope.launch {
            apiResult = ApiData.Success(dataCallback())
        }

        job.join()

        return apiResult!!
    }

    /**
     * A 200 response needs a body; a 204, for example, has no error body and becomes "error with
     * no error body" with code 204.
     */
    private fun <T> parseResponse(response: Response<T>): ApiData<T> {
        val code = response.code()

        if (code == 200) {
            val successBody = response.body() ?: return ApiData.Error(ApiException("No body error"))

            return ApiData.Success(successBody)
        }

        val errorBody = response.errorBody()
            ?: return ApiData.Error(ApiException("error with no error body", code))

        val data = errorBody.string()

        val exception = try {
            // A non-JSON body such as an HTML page makes this throw, so the raw text becomes the
            // message instead.
            val jsonObject = JSONObject(data)
            // optString gives an empty string when "message" is missing.
            val errorMessage = jsonObject.optString("message")

            ApiException(errorMessage, code, jsonObject)
        } catch (e: Exception) {
            ApiException(data, code)
        }

        return ApiData.Error(exception)
    }

    /**
     * Throws away the response and reports Success(null) whenever no exception occurred.
     */
    suspend fun pushEvent(map: Map<String, String?>): ApiData<Void> {
        val response = makeConnectionForRawResponse { pushEventService.pushEvent(map) }

        return when (response) {
            is ApiData.Error -> {
                ApiData.Error(response.throwable)
            }

            is ApiData.Success -> {
                ApiData.Success(null)
            }
        }
    }

    /**
     * The callback runs on Main in a child coroutine, so the returned Job finishes only after the
     * callback has run.
     */
    fun pushEventAsync(map: Map<String, String?>, apiCallback: (ApiData<Void>) -> Unit): Job {
        return CoroutineScope(Dispatchers.IO).launch {
            val response = pushEvent(map)

            launch(Dispatchers.Main) {
                apiCallback(response)
            }
        }
    }

    suspend fun requestSna(url: String): ApiData<JSONObject> {
        return makeConnection { snaService.requestSna(url) }
    }

    fun requestSnaAsync(url: String, callback: (ApiData<JSONObject>) -> Unit): Job {
        return CoroutineScope(Dispatchers.IO).launch {
            val response = requestSna(url)

            launch(Dispatchers.Main) {
                callback(response)
            }
        }
    }

    fun requestSnaOnCellularNetwork(connectivityManager: PriradorConnectivityManager, url: String, callback: (ApiData<JSONObject>) -> Unit) {
        connectivityManager.requestNetwork { network ->
            if (network != null) {
                // The lazy service is built on first access inside the coroutine, so it is built
                // on the IO dispatcher and its client sends traffic through the given network's
                // socket factory.
                val snaService by lazy { "http://sna.example/".build(network).create(SnaService::class.java) }

                CoroutineScope(Dispatchers.IO).launch {
                    val result = makeConnection { snaService.requestSna(url) }

                    launch(Dispatchers.Main) {
                        callback(result)
                    }
                }
            } else {
                // Runs the callback directly, on whatever thread requestNetwork invokes its
                // lambda.
                callback(ApiData.Error(ApiException("Cellular network is not available", 58)))
            }
        }
    }

    fun warmupSna(connectivityManager: PriradorConnectivityManager, urls: Array<String>, sharedPref: SharedPreferences) {
        connectivityManager.requestNetwork { network ->
            if (network != null) {
                val snaService by lazy { "http://sna.example/".build(network).create(SnaService::class.java) }

                // The async calls are children of this coroutine and are awaited in list order, so
                // resultList lines up with urls.
                CoroutineScope(Dispatchers.IO).launch {
                    val currentTime = System.currentTimeMillis()

                    // Requests all urls concurrently and waits for each in order
                    val resultList =
                        urls.map { snaUrl ->
                            async { makeConnection { snaService.requestSna(snaUrl) } }
                        }.map { it.await() }

                    // Written once all requests finish, whatever their results, because
                    // makeConnection turns failures into Error values.
                    sharedPref.edit().putLong("prirador_url_cache_complete_time", System.currentTimeMillis()).apply()

                    if (Utility.debugLogging) {
                        val timeDiffInMillis = System.currentTimeMillis() - currentTime

                        Utility.debugLog("warmup url diff: $timeDiffInMillis")
                        resultList.forEach {
                            if (it is ApiData.Success) {
                                Utility.debugLog(it.data.toString())
                            } else if (it is ApiData.Error) {
                                Utility.debugLog(it.throwable)
                            }
                        }
                    }
                }
            } else {
                if (Utility.debugLogging) {
                    Log.d("PRIRADOR", "Cellular network is not available")
                }
            }
        }
    }

    /**
     * Builds the map on the IO dispatcher, and unlike the other overload it calls apiCallback on
     * that IO coroutine rather than on Main.
     */
    fun pushEventAsync(callback: () -> Map<String, String?>, apiCallback: (ApiData<Void>) -> Unit): Job {
        return CoroutineScope(Dispatchers.IO).launch {
            val body = callback()
            val response = pushEvent(body)

            apiCallback(response)
        }
    }
}
