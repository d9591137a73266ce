/*
 * Connects the Flutter engine's wifi channel to a WifiPlugin and passes activity results on to it.
 * configureFlutterEngine must run before any result arrives, because it is what creates the
 * lateinit plugin.
 */
package com.ralrobex.limx_app

import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    private lateinit var wifiPlugin: WifiPlugin

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        wifiPlugin = WifiPlugin(this)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.ralrobex.limx_app/wifi")
            .setMethodCallHandler(wifiPlugin)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passing the result on lets a plugin call that opened another activity answer when the
        // user comes back.
        wifiPlugin.onActivityResult(requestCode, resultCode, data)
    }
}
