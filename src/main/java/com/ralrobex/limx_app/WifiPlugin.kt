/*
 * Serves a Flutter method channel that scans nearby Wi-Fi, joins a hotspot, pins the app process
 * to a Wi-Fi network, forgets saved hotspots whose SSID starts with ROBOT_SSID_PREFIX, and reports
 * the current SSID and gateway. On API 29+ a connect request opens the system WLAN settings and is
 * finished later in onActivityResult, so the host activity must forward its results here. The
 * pending-result fields carry the request across that round trip, keyed by the request code. The
 * scan and bind paths race a broadcast, a network callback or a timeout, and an AtomicReference
 * lets only the first of them answer the Flutter call.
 */
package com.ralrobex.limx_app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicReference

/**
 * 管理 WiFi 扫描、连接与进程网络绑定的 Flutter 插件。
 *
 * API级别适配：
 * - API 29+（Android 10+）: 打开系统 WLAN 设置由用户手动连接，返回后通过 WifiNetworkSpecifier 请求网络并绑定进程
 * - API < 29: 使用 WifiConfiguration 直接连接
 */
class WifiPlugin(private val activity: Activity) : MethodChannel.MethodCallHandler {

    /**
     * Shared constants; the two request codes let onActivityResult tell which pending Flutter call
     * a return from the settings screen should settle.
     */
    companion object {
        private const val TAG = "WifiPlugin"

        // ── 硬编码兜底值 ──
        private const val ROBOT_SSID_PREFIX = ""   // 机器人热点 SSID 前缀
        private const val DEFAULT_GATEWAY = ""     // 机器人默认网关 IP

        /**
         * Passed as the requestNetwork timeout in milliseconds; when it expires without a match,
         * the callback's onUnavailable fires.
         */
        private const val CONNECT_TIMEOUT_MS = 3_000       // requestNetwork 连接超时
        private const val BIND_WIFI_TIMEOUT_MS = 3_000     // bindToWifi 超时
        private const val SCAN_TIMEOUT_MS = 4_000L         // WiFi 扫描超时
        private const val RC_WIFI_SETTINGS = 9001          // 连接 WLAN 专用 requestCode
        private const val RC_OPEN_WIFI_SETTINGS = 9002     // 仅浏览 WLAN 设置 requestCode
    }

    /**
     * The application context is used to register and unregister the scan receivers, so the
     * registration does not belong to the activity.
     */
    private val context: Context = activity.applicationContext
    private val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * Holds the callback registered by bindProcessToTargetWifi; releaseNetworkCallback unregisters
     * it before the next API 29+ connect attempt.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Set together by connectToWifiQ and read together, then cleared, by onActivityResult, so all
     * three are either set or null.
     */
    private var pendingConnectResult: MethodChannel.Result? = null
    private var pendingConnectSsid: String? = null
    private var pendingConnectPassword: String? = null
    // bindToWifi 的网络回调
    private var bindWifiCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Callbacks from the broadcast receiver and ConnectivityManager post their replies through
     * this main-looper handler so each Flutter Result is answered on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Routes each channel method to its handler; an unknown name is answered with notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "scanWifiNetworksDetailed" -> scanWifiNetworksDetailed(result)
            "scanWifiNetworks" -> scanWifiNetworks(result)
            "connectToWifi" -> {
                // A missing ssid or password becomes an empty string; connectToWifi then rejects a
                // blank ssid with false.
                val ssid = call.argument<String>("ssid") ?: ""
                val password = call.argument<String>("password") ?: ""
                connectToWifi(ssid, password, result)
            }
            "bindToWifi" -> bindToWifi(result)
            "unbindNetwork" -> unbindNetwork(result)
            "getCurrentSsid" -> result.success(getCurrentSsid())
            "getGatewayIp" -> result.success(getGatewayIp())
            "openWifiSettings" -> openWifiSettings(result)
            "forgetOtherRobotNetworks" -> {
                // The reply is true without waiting, because the outcome of each forget only
                // reaches the log.
                val keepSsid = call.argument<String>("keepSsid") ?: ""
                forgetOtherRobotNetworks(keepSsid)
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    // ── 扫描 WiFi ──

    /**
     * 扫描附近 WiFi，返回去重后的 SSID 列表。
     * 使用 BroadcastReceiver 等待扫描完成后读取结果。
     */
    private fun scanWifiNetworks(result: MethodChannel.Result) {
        // Answers with a deduplicated SSID list by one of three paths: the scan-results broadcast,
        // a fallback after SCAN_TIMEOUT_MS, or the cached results when startScan is refused.
        // Without a WifiManager it replies with an empty list.
        val wm = wifiManager
        if (wm == null) {
            result.success(emptyList<String>())
            return
        }

        // Wi-Fi is only switched on when it is off. The scan continues even if the request has no
        // effect, which is the case for ordinary apps from API 29.
        if (!wm.isWifiEnabled) {
            Log.w(TAG, "WiFi is disabled, trying to enable")
            @Suppress("DEPRECATION")
            wm.isWifiEnabled = true
        }

        try {
            // The receiver, the timeout and the throttled branch each claim the Result with
            // getAndSet(null), so only the first of them replies and the others return quietly.
            val pendingResult = AtomicReference(result)

            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    try {
                        // Unregistering first stops later scan broadcasts from reaching this
                        // one-shot receiver. The exception is swallowed in case another path
                        // already unregistered it.
                        context.unregisterReceiver(this)
                    } catch (_: Exception) {}

                    val r = pendingResult.getAndSet(null) ?: return
                    val ssids = collectScanResults()
                    Log.d(TAG, "Scan completed, found ${ssids.size} networks: $ssids")
                    mainHandler.post { r.success(ssids) }
                }
            }

            val filter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            // From API 33 a runtime-registered receiver must declare whether it is exported; the
            // system scan broadcast still reaches a non-exported receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }

            // fallback 超时，避免无限等待
            mainHandler.postDelayed({
                // Fires 4 s after registration. If the receiver already answered, getAndSet
                // returns null and nothing more happens; otherwise it unregisters the receiver and
                // replies with whatever results are cached.
                val r = pendingResult.getAndSet(null) ?: return@postDelayed
                try {
                    context.unregisterReceiver(receiver)
                } catch (_: Exception) {}
                val ssids = collectScanResults()
                Log.d(TAG, "Scan timeout fallback, found ${ssids.size} networks: $ssids")
                r.success(ssids)
            }, SCAN_TIMEOUT_MS)

            // startScan returns false when the platform throttles or refuses the scan, in which
            // case no fresh broadcast can be expected.
            val scanStarted = @Suppress("DEPRECATION") wm.startScan()
            Log.d(TAG, "startScan() returned $scanStarted")
            if (!scanStarted) {
                // startScan 被限流，用已有结果
                val r = pendingResult.getAndSet(null)
                if (r != null) {
                    try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
                    val ssids = collectScanResults()
                    Log.d(TAG, "startScan throttled, using cached ${ssids.size} networks: $ssids")
                    r.success(ssids)
                }
            }
        } catch (e: SecurityException) {
            // A missing location or Wi-Fi permission yields an empty list rather than a channel
            // error.
            Log.e(TAG, "scanWifiNetworks permission denied", e)
            result.success(emptyList<String>())
        } catch (e: Exception) {
            Log.e(TAG, "scanWifiNetworks error", e)
            result.success(emptyList<String>())
        }
    }

    /**
     * Drops null or blank SSIDs, such as hidden networks, and keeps the first occurrence of each
     * name in scan order; for example ["Lab", "Lab", ""] becomes ["Lab"].
     */
    private fun collectScanResults(): List<String> {
        val results = @Suppress("DEPRECATION") wifiManager?.scanResults ?: emptyList()
        return results
            .mapNotNull { it.SSID?.takeIf { s -> s.isNotBlank() } }
            .distinct()
    }

    /**
     * 扫描附近 WiFi，返回包含信号强度和安全类型的详细信息列表。
     * 每项为 Map，包含 ssid、level、isSecured、frequency 等字段。
     */
    private fun scanWifiNetworksDetailed(result: MethodChannel.Result) {
        // Follows the same receiver, timeout and throttle race as scanWifiNetworks but replies
        // with one map per network.
        val wm = wifiManager
        if (wm == null) {
            result.success(emptyList<Map<String, Any>>())
            return
        }

        if (!wm.isWifiEnabled) {
            Log.w(TAG, "WiFi is disabled, trying to enable")
            @Suppress("DEPRECATION")
            wm.isWifiEnabled = true
        }

        try {
            val pendingResult = AtomicReference(result)

            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    try {
                        context.unregisterReceiver(this)
                    } catch (_: Exception) {}

                    val r = pendingResult.getAndSet(null) ?: return
                    val networks = collectScanResultsDetailed()
                    mainHandler.post { r.success(networks) }
                }
            }

            val filter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }

            mainHandler.postDelayed({
                val r = pendingResult.getAndSet(null) ?: return@postDelayed
                try {
                    context.unregisterReceiver(receiver)
                } catch (_: Exception) {}
                val networks = collectScanResultsDetailed()
                r.success(networks)
            }, SCAN_TIMEOUT_MS)

            val scanStarted = @Suppress("DEPRECATION") wm.startScan()
            if (!scanStarted) {
                val r = pendingResult.getAndSet(null)
                if (r != null) {
                    try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
                    val networks = collectScanResultsDetailed()
                    r.success(networks)
                }
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "scanWifiNetworksDetailed permission denied", e)
            result.success(emptyList<Map<String, Any>>())
        } catch (e: Exception) {
            Log.e(TAG, "scanWifiNetworksDetailed error", e)
            result.success(emptyList<Map<String, Any>>())
        }
    }

    /**
     * Deduplicates by SSID, so when one name is broadcast by several access points or bands, only
     * the first scan entry describes it.
     */
    private fun collectScanResultsDetailed(): List<Map<String, Any>> {
        val scanResults = @Suppress("DEPRECATION") wifiManager?.scanResults ?: emptyList()
        val seen = mutableSetOf<String>()
        val out = mutableListOf<Map<String, Any>>()
        for (sr in scanResults) {
            val ssid = sr.SSID?.takeIf { it.isNotBlank() } ?: continue
            if (!seen.add(ssid)) continue
            // Maps the RSSI in dBm onto the range 0 to 4.
            val level = WifiManager.calculateSignalLevel(sr.level, 5)
            val capabilities = sr.capabilities ?: ""
            // Security is inferred from substrings of the capabilities text;
            // "[WPA2-PSK-CCMP][ESS]" gives true and "[ESS]" gives false.
            val isSecured = capabilities.contains("WEP") ||
                capabilities.contains("WPA") ||
                capabilities.contains("SAE")
            @Suppress("DEPRECATION")
            val freq = sr.frequency
            // The range is in MHz and includes both ends; 5180 gives true and 2437 gives false.
            val is5GHz = freq in 4900..5900
            out.add(
                mapOf<String, Any>(
                    "ssid" to ssid,
                    "level" to level,
                    "isSecured" to isSecured,
                    "frequency" to freq,
                    "is5GHz" to is5GHz,
                )
            )
        }
        return out
    }

    /** 跳转系统 WLAN 设置页（仅浏览，不尝试连接） */
    private fun openWifiSettings(result: MethodChannel.Result) {
        // The Result is stored only after the settings screen has started, and onActivityResult
        // answers it with true whatever the user did there.
        val settingsIntent = Intent(Settings.ACTION_WIFI_SETTINGS)
        try {
            activity.startActivityForResult(settingsIntent, RC_OPEN_WIFI_SETTINGS)
            pendingOpenSettingsResult = result
            Log.d(TAG, "Opened WLAN settings (browse only)")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open WLAN settings", e)
            result.success(false)
        }
    }

    /**
     * Pending reply for the browse-only settings visit, consumed under RC_OPEN_WIFI_SETTINGS.
     */
    private var pendingOpenSettingsResult: MethodChannel.Result? = null

    // ── 连接 WiFi ──

    private fun connectToWifi(ssid: String, password: String, result: MethodChannel.Result) {
        // Rejects the call with false when Wi-Fi service is unavailable or the SSID is blank,
        // before choosing a connect strategy by API level.
        if (wifiManager == null) {
            result.success(false)
            return
        }
        if (ssid.isBlank()) {
            result.success(false)
            return
        }

        Log.d(TAG, "connectToWifi: ssid=$ssid, SDK=${Build.VERSION.SDK_INT}")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectToWifiQ(ssid, password, result)
        } else {
            connectToWifiLegacy(ssid, password, result)
        }
    }

    /**
     * API 29+：打开系统 WLAN 设置页，等待用户手动连接，
     * 返回 App 后在 onActivityResult 中检查连接结果。
     */
    private fun connectToWifiQ(ssid: String, password: String, result: MethodChannel.Result) {
        // Unregisters any earlier bind callback and clears the process binding so that an older
        // pinned network does not carry over into the new attempt.
        releaseNetworkCallback()

        // Any earlier pending values are overwritten by this request.
        pendingConnectResult = result
        pendingConnectSsid = ssid
        pendingConnectPassword = password

        // The app cannot join the network itself on this path; the user picks it in the settings
        // screen and the outcome is checked on return.
        val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
        try {
            activity.startActivityForResult(intent, RC_WIFI_SETTINGS)
            Log.d(TAG, "Opened system WLAN settings, expecting user to connect $ssid")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open WLAN settings", e)
            // If the settings screen cannot open, the pending state is cleared so a later
            // onActivityResult will not answer this Result a second time.
            pendingConnectResult = null
            pendingConnectSsid = null
            pendingConnectPassword = null
            result.success(false)
        }
    }

    /**
     * Must be called by the host activity with its own activity results. Request codes other than
     * the two defined here are ignored.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            RC_WIFI_SETTINGS -> {
                // If any pending value is missing there is nothing to settle, so the method
                // returns and leaves the fields as they are.
                val r = pendingConnectResult ?: return
                val ssid = pendingConnectSsid ?: return
                val password = pendingConnectPassword ?: return
                // The fields are cleared before replying so that a repeated return from settings
                // cannot reach the same Result again.
                pendingConnectResult = null
                pendingConnectSsid = null
                pendingConnectPassword = null

                val currentSsid = getCurrentSsid()
                Log.d(TAG, "Returned from WLAN settings: current=$currentSsid, target=$ssid")

                // Success is judged by the SSID prefix of the network now connected, not by
                // equality with the requested ssid. The binding below then uses that connected
                // SSID with the password given for the target.
                if (currentSsid != null && currentSsid.startsWith(ROBOT_SSID_PREFIX)) {
                    Log.d(TAG, "Connected to robot hotspot: $currentSsid")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Android 10+ 通过 requestNetwork 将进程绑定到当前连接的热点
                        bindProcessToTargetWifi(currentSsid, password, r)
                    } else {
                        r.success(true)
                    }
                } else {
                    Log.w(TAG, "Not connected to any robot hotspot after returning from settings")
                    r.success(false)
                }
            }
            // Settles a browse-only visit with true; without a pending Result the return is
            // ignored.
            RC_OPEN_WIFI_SETTINGS -> {
                pendingOpenSettingsResult?.let {
                    pendingOpenSettingsResult = null
                    Log.d(TAG, "Returned from WLAN settings (browse only)")
                    it.success(true)
                }
            }
        }
    }

    /**
     * API 29+ 尝试将进程绑定到目标 WiFi。
     *
     * 即使绑定失败也返回 true（系统 WiFi 已由用户连接，Dart 侧可继续工作）。
     */
    private fun bindProcessToTargetWifi(ssid: String, password: String, result: MethodChannel.Result) {
        // The reply is true on every path shown here, whether the process ends up bound or not;
        // only onAvailable actually pins the process to the matched network.
        val cm = connectivityManager
        if (cm == null) {
            // 没有 ConnectivityManager 也返回 true —— 用户手动在系统设置连接 WiFi，走普通网络即可
            result.success(true)
            return
        }

        // Describes a WPA2-PSK network by SSID and passphrase, which the request below uses to
        // match a specific Wi-Fi network.
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(password)
            .build()

        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(specifier)
            .build()

        // Prevents a second reply when several callbacks, or the exception path, try to answer.
        val resultRef = AtomicReference<MethodChannel.Result?>(result)

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                Log.d(TAG, "bindProcess onAvailable: $network")
                // Binding the process makes its sockets use this network by default; the reply is
                // then posted to the main thread.
                cm.bindProcessToNetwork(network)
                mainHandler.post {
                    Log.d(TAG, "Connected & bound: System WiFi=${getCurrentSsid()}, target=$ssid")
                    resultRef.getAndSet(null)?.success(true)
                }
            }
            // Called when no matching network appears within CONNECT_TIMEOUT_MS.
            override fun onUnavailable() {
                // 无法通过 WifiNetworkSpecifier 绑定特定 SSID，
                // 但系统 WiFi 已由用户手动连接，仍返回 true 让上游继续走正常流程。
                Log.d(TAG, "bindProcess onUnavailable, system WiFi should already be connected")
                mainHandler.post {
                    resultRef.getAndSet(null)?.success(true)
                }
            }
            // Loss is only logged here, so any process binding stays until releaseNetworkCallback
            // clears it.
            override fun onLost(network: Network) {
                Log.d(TAG, "bindProcess onLost: $network")
            }
        }

        // Kept so that the next connectToWifiQ can unregister the request.
        networkCallback = callback

        try {
            cm.requestNetwork(request, callback, CONNECT_TIMEOUT_MS)
        } catch (e: Exception) {
            Log.e(TAG, "bindProcess requestNetwork error", e)
            networkCallback = null
            resultRef.getAndSet(null)?.success(true)
        }
    }

    /**
     * API < 29 使用 WifiConfiguration 直接连接。
     */
    private fun connectToWifiLegacy(ssid: String, password: String, result: MethodChannel.Result) {
        // WifiConfiguration expects quoted text for ASCII SSIDs and passphrases, so an ssid of Lab
        // is stored as "\"Lab\"".
        val config = android.net.wifi.WifiConfiguration().apply {
            this.SSID = "\"$ssid\""
            this.preSharedKey = "\"$password\""
            this.status = android.net.wifi.WifiConfiguration.Status.ENABLED
        }

        try {
            // 清除旧的同前缀网络配置
            wifiManager?.configuredNetworks?.forEach { existing ->
                val existingSsid = existing.SSID?.trim('"') ?: ""
                // Every saved configuration whose unquoted SSID starts with ROBOT_SSID_PREFIX is
                // removed before the new one is added.
                if (existingSsid.startsWith(ROBOT_SSID_PREFIX)) {
                    wifiManager?.removeNetwork(existing.networkId)
                    Log.d(TAG, "Removed old robot network: $existingSsid")
                }
            }

            // addNetwork signals failure with -1; a null manager is mapped to the same value.
            val netId = wifiManager?.addNetwork(config) ?: -1
            if (netId == -1) {
                Log.e(TAG, "addNetwork failed for $ssid")
                result.success(false)
                return
            }
            // Disconnects, enables the new network with disableOthers set to true so that the
            // others are turned off, then reconnects. The reply is enableNetwork's result, not a
            // confirmed connection.
            wifiManager?.disconnect()
            val enabled = wifiManager?.enableNetwork(netId, true) ?: false
            wifiManager?.reconnect()
            Log.d(TAG, "Legacy connect: netId=$netId, enabled=$enabled")
            result.success(enabled)
        } catch (e: Exception) {
            Log.e(TAG, "connectToWifiLegacy error", e)
            result.success(false)
        }
    }

    // ── 绑定 WiFi 网络 ──

    /**
     * 请求 WiFi 传输的网络，并将进程绑定到该网络。
     */
    private fun bindToWifi(result: MethodChannel.Result) {
        // Pins the process to any Wi-Fi network and replies true on the first onAvailable, or
        // false on timeout or a request error.
        val cm = connectivityManager
        if (cm == null) {
            result.success(false)
            return
        }

        // 先释放旧回调
        releaseBindWifiCallback()

        // Removing the INTERNET capability lets a Wi-Fi network with no internet access still
        // match the request.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        val resultRef = AtomicReference<MethodChannel.Result?>(result)

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                cm.bindProcessToNetwork(network)
                Log.d(TAG, "bindToWifi: bound process to WiFi network $network")
                mainHandler.post {
                    resultRef.getAndSet(null)?.success(true)
                }
            }
            override fun onLost(network: Network) {
                Log.d(TAG, "bindToWifi: WiFi network lost $network")
                // When the bound network goes away the process binding is cleared, so traffic
                // falls back to the default network.
                cm.bindProcessToNetwork(null)
            }
            override fun onUnavailable() {
                Log.w(TAG, "bindToWifi: no WiFi network available")
                mainHandler.post {
                    resultRef.getAndSet(null)?.success(false)
                }
            }
        }

        // Kept so that releaseBindWifiCallback can unregister it on the next bind or on
        // unbindNetwork.
        bindWifiCallback = callback

        try {
            // If no Wi-Fi network is found within BIND_WIFI_TIMEOUT_MS, onUnavailable answers
            // false.
            cm.requestNetwork(request, callback, BIND_WIFI_TIMEOUT_MS)
        } catch (e: Exception) {
            Log.e(TAG, "bindToWifi requestNetwork error", e)
            bindWifiCallback = null
            resultRef.getAndSet(null)?.success(false)
        }
    }

    /**
     * Always replies true once the callback is released and the process binding is cleared.
     */
    private fun unbindNetwork(result: MethodChannel.Result) {
        releaseBindWifiCallback()
        result.success(true)
    }

    /**
     * The process binding is cleared even when no callback is stored. Because a process has one
     * binding, this also clears a binding made by bindProcessToTargetWifi.
     */
    private fun releaseBindWifiCallback() {
        bindWifiCallback?.let { cb ->
            try { connectivityManager?.unregisterNetworkCallback(cb) } catch (_: Exception) {}
            bindWifiCallback = null
        }
        try { connectivityManager?.bindProcessToNetwork(null) } catch (_: Exception) {}
    }

    /**
     * Unregisters the callback from bindProcessToTargetWifi and clears the process binding.
     */
    private fun releaseNetworkCallback() {
        networkCallback?.let { cb ->
            try { connectivityManager?.unregisterNetworkCallback(cb) } catch (_: Exception) {}
            networkCallback = null
        }
        // 同时解绑当前进程网络
        try { connectivityManager?.bindProcessToNetwork(null) } catch (_: Exception) {}
    }

    /** 遍历系统已配置网络，把机器人 SSID（除目标外）全部 forget。 */
    private fun forgetOtherRobotNetworks(keepSsid: String) {
        // Saved networks whose SSID has the prefix and differs from keepSsid are passed to forget;
        // an SSID equal to keepSsid is skipped.
        try {
            val configs = wifiManager?.configuredNetworks ?: run {
                Log.d(TAG, "forgetOther: configuredNetworks is null")
                return
            }
            for (c in configs) {
                val s = c.SSID?.trim('"') ?: ""
                if (!s.startsWith(ROBOT_SSID_PREFIX) || s == keepSsid) continue
                try {
                    // Looks up the non-public WifiManager.forget(int, ActionListener) method by
                    // reflection. Any failure here or in the call drops to removeNetwork for that
                    // configuration.
                    val m = WifiManager::class.java.getMethod(
                        "forget", Int::class.javaPrimitiveType, Class.forName("android.net.wifi.WifiManager\$ActionListener")
                    )
                    // A dynamic proxy stands in for the listener interface; it logs onSuccess and
                    // onFailure, and returns null for every method.
                    val listener = java.lang.reflect.Proxy.newProxyInstance(
                        Class.forName("android.net.wifi.WifiManager\$ActionListener").classLoader,
                        arrayOf(Class.forName("android.net.wifi.WifiManager\$ActionListener")),
                    ) { _, method, args ->
                        when (method.name) {
                            "onSuccess" -> Log.d(TAG, "forget($s) success")
                            "onFailure" -> Log.w(TAG, "forget($s) failed: reason=${args?.getOrNull(0)}")
                        }
                        null
                    }
                    m.invoke(wifiManager, c.networkId, listener)
                    Log.d(TAG, "forget() called for $s (netId=${c.networkId})")
                } catch (e: Exception) {
                    // 反射调用失败，退化为 removeNetwork
                    val ok = wifiManager?.removeNetwork(c.networkId) ?: false
                    // The fallback's boolean result is only logged.
                    Log.d(TAG, "removeNetwork fallback for $s: $ok")
                }
            }
        } catch (e: SecurityException) {
            // Listing saved networks can throw SecurityException; in that case nothing is
            // forgotten and only a warning is logged.
            Log.w(TAG, "forgetOther: cannot list configuredNetworks: ${e.message}")
        }
    }

    // ── 查询相关 ──

    private fun getCurrentSsid(): String? {
        // API 31+ 使用 ConnectivityManager 获取 SSID
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31+ the SSID is read from the WifiInfo attached to the active network's
            // capabilities. If the active network is not Wi-Fi, or no SSID is found, the method
            // falls through to WifiManager.
            val cm = connectivityManager
            if (cm != null) {
                try {
                    val network = cm.activeNetwork
                    if (network != null) {
                        val capabilities = cm.getNetworkCapabilities(network)
                        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            val wifiInfo = capabilities.transportInfo as? WifiInfo
                            if (wifiInfo != null) {
                                var ssid = wifiInfo.ssid
                                if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                                    // Strips the surrounding quotes; "\"Lab\"" becomes Lab.
                                    ssid = ssid.substring(1, ssid.length - 1)
                                }
                                // A blank SSID, or the placeholder the platform reports when the
                                // name is withheld, is treated as no SSID.
                                if (ssid.isNullOrBlank() || ssid == "<unknown ssid>") {
                                    ssid = null
                                }
                                Log.d(TAG, "getCurrentSsid (API31+): $ssid")
                                if (ssid != null) return ssid
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "getCurrentSsid API31+ failed: ${e.message}")
                }
            }
        }

        // API < 31，或 API 31+ 未取到时：使用 WifiManager
        val wm = wifiManager ?: return null
        // The legacy path applies the same quote stripping and placeholder rule to
        // WifiManager.connectionInfo.
        try {
            val wifiInfo = @Suppress("DEPRECATION") wm.connectionInfo
            var ssid = wifiInfo?.ssid
            if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length - 1)
            }
            if (ssid.isNullOrBlank() || ssid == "<unknown ssid>") {
                ssid = null
            }
            Log.d(TAG, "getCurrentSsid (legacy): $ssid")
            return ssid
        } catch (e: SecurityException) {
            // Without the needed permission, the method returns null instead of failing the
            // channel call.
            Log.w(TAG, "getCurrentSsid SecurityException: ${e.message}")
            return null
        }
    }

    /**
     * Returns DEFAULT_GATEWAY when there is no WifiManager, no DHCP info, a zero gateway, or an
     * error.
     */
    private fun getGatewayIp(): String {
        val wm = wifiManager ?: return DEFAULT_GATEWAY
        try {
            @Suppress("DEPRECATION")
            val dhcpInfo = wm.dhcpInfo
            // A gateway of 0 means DHCP has supplied no address.
            if (dhcpInfo != null && dhcpInfo.gateway != 0) {
                val gw = dhcpInfo.gateway
                // The gateway int holds the lowest octet in its lowest byte, so 0x0101A8C0 is
                // printed as 192.168.1.1.
                return String.format(
                    "%d.%d.%d.%d",
                    gw and 0xff, gw shr 8 and 0xff, gw shr 16 and 0xff, gw shr 24 and 0xff,
                )
            }
        } catch (_: Exception) {}
        return DEFAULT_GATEWAY
    }
}
