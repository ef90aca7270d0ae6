/*
 * Builds a JSON snapshot of the device's connectivity and SIM cards. getAvailableSimCardDetails is
 * the entry point. Without READ_PHONE_STATE it falls back to getDefaultSimCardDetails, which reads
 * only the default TelephonyManager; otherwise it lists every active subscription from
 * SubscriptionManager. Both paths use getNetworkType for currentTransportType and emit the same
 * keys, write booleans as the strings "true" and "false", and put per-card data under a "carriers"
 * array.
 */
package com.prirador.tesseract.sim

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.content.ContextCompat

import org.json.JSONArray
import org.json.JSONObject

internal class SimDetailProvider(val context: Context) {

    /**
     * Reports at most one carrier, and only when the default SIM is ready; any other SIM state,
     * such as absent or PIN-locked, is reported as not inserted.
     */
    private fun getDefaultSimCardDetails(): JSONObject {
        val simDetails = JSONObject()
        simDetails.put("currentTransportType", getNetworkType())
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        if (tm.simState == TelephonyManager.SIM_STATE_READY) {
            val carrierName = tm.networkOperatorName ?: ""
            val countryCode = tm.simCountryIso ?: ""
            val plmn = tm.simOperator ?: ""
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                simDetails.put("isMobileNetworkEnabled", tm.isDataEnabled.toString())
            }
            simDetails.put("isSimInserted", "true")
            val detailsArr = JSONArray()
            try {
                val info = JSONObject()
                info.put("carrierName", carrierName)
                info.put("isoCountryCode", countryCode)
                // the operator code is the 3-digit MCC followed by the MNC
                info.put("mobileNetworkCode", plmn.substring(3))
                info.put("mobileCountryCode", plmn.substring(0, 3))
                detailsArr.put(info)
            } catch (e: Exception) {
                Log.d("TESSERACT", "Error while getting default sim state", e)
            }
            simDetails.put("carriers", detailsArr)
        } else {
            simDetails.put("isSimInserted", "false")
        }
        return simDetails
    }

    /**
     * The checks run in order and the first matching transport wins, so a network with both Wi-Fi
     * and cellular transports reports "WiFi". When there is no active network or no capabilities,
     * the result is "No internet connection".
     */
    private fun getNetworkType(): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetwork ?: return "No internet connection"
        val networkCapabilities = cm.getNetworkCapabilities(activeNetwork) ?: return "No internet connection"
        return when {
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                "WiFi"
            }
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                "Ethernet"
            }
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                "Mobile Data"
            }
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) -> {
                "LoWPAN"
            }
            else -> {
                "Unknown"
            }
        }
    }

    fun getAvailableSimCardDetails(): JSONObject {
        val tm =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val subScrMgr =
            context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return getDefaultSimCardDetails()
        }
        val simDetails = JSONObject()
        simDetails.put("currentTransportType", getNetworkType())
        val details = subScrMgr.activeSubscriptionInfoList

        // A null list and an empty one both count as no SIM inserted, and in that case no
        // "carriers" key is written.
        if (details.isNullOrEmpty()) {
            simDetails.put("isSimInserted", "false")
        } else {
            simDetails.put("isSimInserted", "true")
            val detailsArr = JSONArray()

            for (info in details) {
                if (info == null) continue

                val carrierName = info.carrierName
                val countryCode = info.countryIso

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // This reads the shared TelephonyManager's data flag rather than one per
                    // subscription, so each pass overwrites the same top-level key with the same
                    // value.
                    simDetails.put("isMobileNetworkEnabled", tm.isDataEnabled.toString())
                }

                val carrierDetails = JSONObject()
                carrierDetails.put("carrierName", carrierName)
                carrierDetails.put("isoCountryCode", countryCode)
                // MCC and MNC strings are read only on Android 12 and later; on older versions
                // these keys are left out of each carrier object.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    info.mncString?.let { carrierDetails.put("mobileNetworkCode", it) }
                    info.mccString?.let { carrierDetails.put("mobileCountryCode", it) }
                }
                detailsArr.put(carrierDetails)
            }
            simDetails.put("carriers", detailsArr)
        }
        return simDetails
    }
}
