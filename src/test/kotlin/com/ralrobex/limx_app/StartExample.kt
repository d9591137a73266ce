package com.ralrobex.limx_app

import android.app.Activity
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app and plays the Dart side: sends the channel method named by -Dmethod
 * (with -Dssid, -Dpassword, -DkeepSsid when given) and prints WifiPlugin's reply.
 * Run as: mvn -q test -Dtest=StartExample -Dmethod=getCurrentSsid
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val arguments = listOf("ssid", "password", "keepSsid")
            .mapNotNull { key -> System.getProperty(key)?.let { key to it } }.toMap()
        var replied = false
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(
            "com.ralrobex.limx_app/wifi",
            MethodCall(System.getProperty("method", "getCurrentSsid"), arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) { replied = true; println("reply: $result") }
                override fun notImplemented() { replied = true; println("reply: not implemented") }
            },
        )
        val looper = shadowOf(Looper.getMainLooper())
        repeat(5) {
            if (replied) return@repeat
            // The user comes back from a settings page that the plugin opened.
            shadowOf(activity).nextStartedActivityForResult?.let {
                shadowOf(activity).receiveResult(it.intent, Activity.RESULT_CANCELED, null)
            }
            looper.idleFor(Duration.ofSeconds(1))
        }
        if (!replied) println("no reply")
    }
}
