/*
 * Asks Android for a cellular network with internet access and reports the outcome through a plain
 * callback. Each requestNetwork call registers a new request and callback with Android. The answer
 * comes later and asynchronously, as either a network or null.
 */
package com.prirador.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

/**
 * Asks Android for a cellular network with internet, for requests that must not go over Wi-Fi.
 */
class PriradorConnectivityManager(context: Context) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Hands the cellular network to the callback once it is available, or null when none comes within
     * the timeout.
     */
    fun requestNetwork(callback: (Network?) -> Unit) {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
        // With this timeout overload, Android calls onUnavailable if no matching network appears
        // within the timeout, and the caller's callback then gets null.
        connectivityManager.requestNetwork(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                callback(network)
            }

            override fun onUnavailable() {
                callback(null)
            }
        }, NETWORK_REQUEST_TIMEOUT_MS)
    }

    private companion object {
        /**
         * In milliseconds, so five seconds.
         */
        const val NETWORK_REQUEST_TIMEOUT_MS = 5000
    }
}
