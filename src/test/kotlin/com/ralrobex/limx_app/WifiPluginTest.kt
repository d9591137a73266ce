/*
 * Robolectric tests that drive WifiPlugin only through MainActivity's channel, the same way the
 * Dart side does, and then check both the reply and the state left in the shadowed WifiManager and
 * ConnectivityManager. Each test sets up shadow state, sends one method and, for calls that wait,
 * plays the user's return or a network callback before reading the reply. The order matters. A
 * waiting call stays unanswered until that trigger happens and the main looper has run again.
 */
package com.ralrobex.limx_app

import android.app.Activity
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Looper
import android.provider.Settings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadows.ShadowWifiManager
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WifiPluginTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity, engine and
     * plugin. The shadows come from that same application, so the plugin sees what the test sets.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val wifiManager = activity.application.getSystemService(WifiManager::class.java)!!
    private val wifi = shadowOf(wifiManager)
    private val connectivityManager = activity.application.getSystemService(ConnectivityManager::class.java)!!
    private val connectivity = shadowOf(connectivityManager)
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * answered stays false while the plugin is still waiting for a broadcast, a timeout, the
     * user's return or a network callback.
     */
    private class Reply : MethodChannel.Result {
        var answered = false
        var value: Any? = null
        var notImplemented = false
        override fun success(result: Any?) { answered = true; value = result }
        override fun notImplemented() { answered = true; notImplemented = true }
    }

    /** Sends [method] as the Dart side does, through MainActivity's channel, and runs the main looper. */
    private fun send(method: String, vararg args: Pair<String, Any?>): Reply {
        val reply = Reply()
        activity.flutterEngine!!.dartExecutor.binaryMessenger
            .send("com.ralrobex.limx_app/wifi", MethodCall(method, mapOf(*args)), reply)
        // idle() runs only the tasks that are due now, so a reply held back by a delay needs
        // idleFor instead.
        looper.idle()
        return reply
    }

    /**
     * The defaults carry no security token and a 2.4 GHz frequency, which the detailed scan
     * expects to report as open and not 5 GHz.
     */
    private fun network(ssid: String, capabilities: String = "[ESS]", frequency: Int = 2412) =
        ScanResult().apply { SSID = ssid; this.capabilities = capabilities; this.frequency = frequency }

    private fun connectTo(ssid: String) = wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) })

    /**
     * WifiConfiguration SSIDs are stored in double quotes, and the assertions compare against that
     * quoted form.
     */
    private fun saved(vararg ssids: String) = ssids.forEach { wifiManager.addNetwork(WifiConfiguration().apply { SSID = "\"$it\"" }) }

    /** Plays the user coming back from the settings page that the plugin opened for [requestCode]. */
    private fun comeBack(requestCode: Int) {
        // This takes the next recorded start-for-result, so each call uses up one settings launch.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started.intent.action)
        assertEquals(requestCode, started.requestCode)
        // MainActivity hands this result to the plugin, which is how a waiting call learns that
        // the user is back.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        looper.idle()
    }

    @Test
    fun launchesWithItsThemeAndAnswersTheChannel() {
        assertEquals(R.style.LaunchTheme, shadowOf(activity).callGetThemeResId())
        // A method the plugin does not know gets notImplemented rather than a value.
        assertTrue(send("noSuchMethod").notImplemented)
    }

    @Test
    fun scanWifiNetworksSwitchesWifiOnAndAnswersOnTheBroadcast() {
        wifiManager.isWifiEnabled = false
        // From four results, the blank " " and the second robot-1 are expected to be dropped while
        // first-seen order is kept, giving robot-1 then home.
        wifi.setScanResults(listOf(network("robot-1"), network(" "), network("home"), network("robot-1")))
        assertEquals(listOf("robot-1", "home"), send("scanWifiNetworks").value)
        assertTrue(wifiManager.isWifiEnabled)
    }

    @Test
    fun scanWifiNetworksAnswersFromCacheWhenRefusedElseAfterTheTimeout() {
        wifi.setScanResults(listOf(network("robot-1")))
        // When the scan request is refused, the reply comes at once from the cached results.
        wifi.setStartScanSucceeds(false)
        assertEquals(listOf("robot-1"), send("scanWifiNetworks").value)

        wifi.setScanResults(emptyList())
        wifi.setStartScanSucceeds(true)
        val reply = send("scanWifiNetworks")
        // An accepted scan does not answer straight away.
        assertFalse(reply.answered)
        // These results are set after the send, yet they are the ones returned. So the plugin
        // reads the results when it answers, within four seconds of looper time.
        wifi.setScanResults(listOf(network("robot-2")))
        looper.idleFor(Duration.ofSeconds(4))
        assertEquals(listOf("robot-2"), reply.value)
    }

    @Test
    fun scanWifiNetworksDetailedTellsOpenFromSecuredNetworks() {
        // The repeated cafe is dropped. The WPA2 capability marks robot-1 as secured, and 5180
        // marks it as 5 GHz.
        wifi.setScanResults(listOf(network("cafe"), network("robot-1", "[WPA2-PSK-CCMP][ESS]", 5180), network("cafe")))
        assertEquals(
            listOf(
                mapOf("ssid" to "cafe", "level" to 4, "isSecured" to false, "frequency" to 2412, "is5GHz" to false),
                mapOf("ssid" to "robot-1", "level" to 4, "isSecured" to true, "frequency" to 5180, "is5GHz" to true),
            ),
            send("scanWifiNetworksDetailed").value,
        )
    }

    @Test
    fun connectToWifiBindsTheProcessOnceTheUserHasJoined() {
        val reply = send("connectToWifi", "ssid" to "robot-1", "password" to "secret123")
        connectTo("robot-1")
        // Coming back joined to the named SSID is not enough by itself, because the reply still
        // waits for the network callback.
        comeBack(9001)
        assertFalse(reply.answered)
        val network = ShadowNetwork.newInstance(7)
        connectivity.networkCallbacks.single().onAvailable(network)
        looper.idle()
        assertEquals(true, reply.value)
        // The network that was reported available becomes the process-wide binding.
        assertEquals(network, connectivityManager.boundNetworkForProcess)
    }

    @Test
    fun connectToWifiFailsForABlankSsidOrWhenTheUserJoinedNothing() {
        // A blank SSID is answered false right away.
        assertEquals(false, send("connectToWifi", "ssid" to " ").value)
        val reply = send("connectToWifi", "ssid" to "robot-1", "password" to "secret123")
        // The user returns without having joined anything, so the reply is false.
        comeBack(9001)
        assertEquals(false, reply.value)
    }

    @Test
    fun connectToWifiBelowApi29ReplacesTheSavedRobotNetworks() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is faked to 28 to take the older path. The finally block puts it back, because
        // the static field outlives this test.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            saved("robot-1", "robot-2")
            assertEquals(true, send("connectToWifi", "ssid" to "robot-3", "password" to "secret123").value)
            // Both saved robot networks are gone, and only robot-3 is left, with its SSID and key
            // in quotes and the network enabled. It is answered without any settings page.
            val config = wifiManager.configuredNetworks.single()
            assertEquals("\"robot-3\"" to "\"secret123\"", config.SSID to config.preSharedKey)
            assertTrue(wifi.isNetworkEnabled(config.networkId))

            // If adding the network fails, the reply is false.
            wifi.setAddNetworkFailure()
            assertEquals(false, send("connectToWifi", "ssid" to "robot-4", "password" to "secret123").value)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun bindToWifiBindsOnAvailableUnbindsOnLostAndFailsWhenUnavailable() {
        val reply = send("bindToWifi")
        val network = ShadowNetwork.newInstance(7)
        val callback = connectivity.networkCallbacks.single()
        callback.onAvailable(network)
        looper.idle()
        assertEquals(true, reply.value)
        assertEquals(network, connectivityManager.boundNetworkForProcess)
        callback.onLost(network)
        // onLost drops the binding with no looper run needed.
        assertNull(connectivityManager.boundNetworkForProcess)

        val unavailable = send("bindToWifi")
        // single() also shows that the first request's callback is no longer registered.
        connectivity.networkCallbacks.single().onUnavailable()
        looper.idle()
        assertEquals(false, unavailable.value)
    }

    @Test
    fun unbindNetworkDropsTheBinding() {
        send("bindToWifi")
        connectivity.networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(7))
        assertEquals(true, send("unbindNetwork").value)
        // Unbinding removes the registered callback as well as the process binding.
        assertTrue(connectivity.networkCallbacks.isEmpty())
        assertNull(connectivityManager.boundNetworkForProcess)
    }

    @Test
    fun getCurrentSsidIsTheUnquotedNameOrNullWhenUnknown() {
        // With no connection info set, the SSID is null.
        assertNull(send("getCurrentSsid").value)
        connectTo("robot-1")
        assertEquals("robot-1", send("getCurrentSsid").value)
    }

    @Test
    fun getGatewayIpIsTheDottedDhcpGatewayOrTheDefault() {
        // With no DHCP gateway set, the expected answer is an empty string.
        assertEquals("", send("getGatewayIp").value)
        wifi.setDhcpInfo(DhcpInfo().apply { gateway = 0x04030201 })
        assertEquals("1.2.3.4", send("getGatewayIp").value)
    }

    @Test
    fun openWifiSettingsAnswersWhenTheUserComesBack() {
        // The reply is held until the user returns, with request code 9002.
        val reply = send("openWifiSettings")
        assertFalse(reply.answered)
        comeBack(9002)
        assertEquals(true, reply.value)
    }

    /** Robolectric's WifiManager does nothing for the hidden forget(): this one forgets the network. */
    @Implements(WifiManager::class)
    class ForgettingWifiManager : ShadowWifiManager() {
        @Implementation
        fun forget(netId: Int, listener: WifiManager.ActionListener?) {
            // This mirrors a successful forget by removing the saved network and then reporting
            // success.
            removeNetwork(netId)
            listener?.onSuccess()
        }
    }

    @Test
    @Config(shadows = [ForgettingWifiManager::class])
    fun forgetOtherRobotNetworksKeepsOnlyTheNamedOne() {
        saved("robot-1", "robot-2", "robot-3")
        // With keepSsid set to robot-2, robot-1 and robot-3 are expected to be forgotten.
        assertEquals(true, send("forgetOtherRobotNetworks", "keepSsid" to "robot-2").value)
        assertEquals(listOf("\"robot-2\""), wifiManager.configuredNetworks.map { it.SSID })
    }
}
