/*
 * Tests the JSON that SimDetailProvider builds from telephony and connectivity state set through
 * Robolectric shadows. It covers the default SIM when READ_PHONE_STATE is not granted, one carrier
 * per active subscription when it is, and the active network's transport type. Fields such as
 * isSimInserted are strings, not booleans.
 */
package com.prirador.tesseract.sim

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class SimDetailProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))

    /**
     * A new provider on each call, so each result reflects the shadows' state at that moment.
     */
    private fun details() = SimDetailProvider(app).getAvailableSimCardDetails()

    @Test
    fun withoutPhoneStatePermissionTheDefaultSimIsDescribed() {
        telephony.setSimState(TelephonyManager.SIM_STATE_READY)
        // Split into country code 310 and network code 260.
        telephony.setSimOperator("310260")
        telephony.setNetworkOperatorName("Carrier")

        val carrier = details().getJSONArray("carriers").getJSONObject(0)
        assertEquals("Carrier", carrier.getString("carrierName"))
        assertEquals("310", carrier.getString("mobileCountryCode"))
        assertEquals("260", carrier.getString("mobileNetworkCode"))

        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT)
        assertEquals("false", details().getString("isSimInserted"))
    }

    @Test
    fun withPhoneStatePermissionEachActiveSubscriptionIsACarrier() {
        // Granting the permission is expected to switch the provider to the subscription list.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val subscriptions = shadowOf(app.getSystemService(SubscriptionManager::class.java))
        subscriptions.setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setCarrierName("One").setMcc("310").setMnc("260").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(2).setCarrierName("Two").setMcc("234").setMnc("15").buildSubscriptionInfo(),
        )

        val withSims = details()
        assertEquals("true", withSims.getString("isSimInserted"))
        val carriers = withSims.getJSONArray("carriers")
        // Carriers are expected in subscription order, each with its own codes.
        assertEquals(listOf("One", "Two"), (0 until carriers.length()).map { carriers.getJSONObject(it).getString("carrierName") })
        assertEquals("234", carriers.getJSONObject(1).getString("mobileCountryCode"))

        // An empty list means no SIM: isSimInserted is "false" and there is no carriers key at
        // all.
        subscriptions.setActiveSubscriptionInfos()
        val withoutSims = details()
        assertEquals("false", withoutSims.getString("isSimInserted"))
        assertFalse(withoutSims.has("carriers"))
    }

    @Test
    fun currentTransportTypeFollowsTheActiveNetwork() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Gives the current active network Wi-Fi capabilities, which should read as "WiFi".
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        assertEquals("WiFi", details().getString("currentTransportType"))

        // With no active network info, the type is expected to read "No internet connection".
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals("No internet connection", details().getString("currentTransportType"))
    }
}
