/*
 * Hosts the Flutter UI of the VPN app and supplies the native helpers its channel dispatchers rely
 * on. These helpers cover v2ray delay probes, TCP connect timing, HTTP requests routed direct,
 * tunneled or through the core, app icon rendering and permission checks. configureChannels binds
 * each channel name to a ChannelCallDispatcher built with this activity and a mode number. Core
 * delay measurements run as futures on asyncExecutor and are tracked in pendingFutures while they
 * run. A VPN consent reply parked in pendingConsent is answered from onActivityResult when request
 * code 1001 returns.
 */
package com.example.vupen_vpn

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.channel.ChannelCallDispatcher
import app.channel.ProxyConnectTask
import app.channel.ServiceController
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import channel.TunnelState
import events.NotificationHelper
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import libv2ray.Libv2ray
import org.json.JSONObject
import messaging.Messenger
import reply.ChannelResult
import tasks.HeartbeatTask

class MainActivity : FlutterActivity() {

    companion object {
        /** Measures the outbound delay of [config] towards [url]; HEAD uses the core's HEAD probe when it has one. */
        @JvmStatic
        fun measureDelay(timeout: Int, config: String, url: String, method: String): Long {
            // The method name is uppercased before the check, so "head" also counts; any other
            // method skips straight to the plain measurement below.
            if (method.uppercase() == "HEAD") {
                try {
                    // Catching Throwable rather than Exception also covers linkage errors raised
                    // when the core binding lacks this function.
                    return Libv2ray.measureOutboundDelayHeadTimeout(config, url, timeout.toLong())
                } catch (_: Throwable) {
                    // Falls back to the HEAD probe without timeout, then to the plain delay measurement.
                    try {
                        // Reflection avoids a compile-time reference to the two-argument HEAD
                        // probe; a missing method, a failed invoke or a non-Long result throws an
                        // Exception and ends in the plain measurement.
                        return Libv2ray::class.java
                            .getMethod("measureOutboundDelayHead", String::class.java, String::class.java)
                            .invoke(null, config, url) as Long
                    } catch (_: Exception) {
                        return Libv2ray.measureOutboundDelay(config, url)
                    }
                }
            }
            return Libv2ray.measureOutboundDelay(config, url)
        }

        /** True when the package requests the INTERNET permission in its manifest. */
        @JvmStatic
        fun hasInternetPermission(manager: PackageManager, packageName: String): Boolean {
            try {
                // API 33 added the PackageInfoFlags overload; older releases take the int flag
                // form.
                val requestedPermissions = (if (Build.VERSION.SDK_INT >= 33) {
                    manager.getPackageInfo(
                        packageName,
                        PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong())
                    )
                } else {
                    manager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
                }).requestedPermissions
                // requestedPermissions is null for a package that requests nothing, and the name
                // must match exactly.
                if (requestedPermissions != null && requestedPermissions.contains("android.permission.INTERNET")) {
                    return true
                }
            } catch (_: PackageManager.NameNotFoundException) {
            }
            // An unknown package name yields false instead of an exception.
            return false
        }

        /** Parses the status code out of an HTTP status line, or null when it is not one. */
        @JvmStatic
        fun parseHttpStatus(line: String?): Int? {
            if (line.isNullOrBlank()) return null
            // Example: "HTTP/1.1 200 OK" splits into three parts and gives 200; "http/2 404"
            // passes the uppercase check and gives 404; "HTTP/1.1 abc" gives null through
            // toIntOrNull.
            val parts = line.trim().split(Regex("\\s+"))
            if (parts.size < 2) return null
            if (!parts[0].uppercase().startsWith("HTTP/")) return null
            return parts[1].toIntOrNull()
        }

        /** Renders the application icon of [packageName] as a PNG of [sizePx] x [sizePx]; empty on failure. */
        @JvmStatic
        fun getAppIconPng(pm: PackageManager, packageName: String, sizePx: Int): ByteArray {
            val drawable = try {
                pm.getApplicationIcon(packageName)
            } catch (_: Exception) {
                // A missing package returns before any bitmap is allocated.
                return ByteArray(0)
            }
            // sizePx must be positive, because createBitmap throws for zero or negative sizes and
            // this call is outside the try.
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            try {
                drawable.setBounds(0, 0, sizePx, sizePx)
                drawable.draw(canvas)
                // Only the starting buffer capacity; for sizePx 96 it is 9216 / 4 + 1024 = 3328
                // bytes, and the stream grows if the PNG is larger.
                val estimated = (sizePx * sizePx) / 4 + 1024
                val out = ByteArrayOutputStream(estimated)
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) return ByteArray(0)
                return out.toByteArray()
            } catch (_: Exception) {
                return ByteArray(0)
            } finally {
                // Recycling in finally frees the pixels on every path, including the early return
                // when compress fails.
                bitmap.recycle()
            }
        }

        /** Measures the TCP connect time to [host]:[port]; the socket is always closed afterwards. */
        @JvmStatic
        fun tcpPing(override: Socket?, host: String, port: Int, timeoutMs: Int, modeTag: String): Map<String, Any?> {
            // Timing starts before the socket is created, so the reported time includes socket
            // setup as well as the connect.
            val startNanos = System.nanoTime()
            var socket = override
            try {
                // A caller-supplied socket is used as given and is closed in finally just like one
                // created here.
                if (socket == null) socket = Socket()
                socket.tcpNoDelay = true
                socket.connect(InetSocketAddress(host, port), timeoutMs)
                // Integer division truncates: a connect of 42,300,000 ns reports 42 ms.
                val elapsedMs = (System.nanoTime() - startNanos) / 1_000_000L
                val ms = if (elapsedMs < 0L) 0L else elapsedMs
                return mapOf("mode" to modeTag, "ms" to ms.toInt())
            } catch (ex: Exception) {
                return mapOf("mode" to modeTag, "error" to classifyError(ex))
            } finally {
                try {
                    socket?.close()
                } catch (_: Exception) {
                }
            }
        }

        /**
         * Maps an exception to a short error tag; order matters, so a SocketTimeoutException with
         * no message still becomes "timeout" through its class name, "Connection refused" becomes
         * "refused", "Unable to resolve host" becomes "dns", and anything unmatched, including a
         * null message, becomes "no_reply".
         */
        @JvmStatic
        fun classifyError(ex: Exception): String {
            val msg = ex.message?.lowercase() ?: ""
            val name = ex.javaClass.simpleName.lowercase()
            return when {
                msg.contains("timed out") || name.contains("timeout") -> "timeout"
                msg.contains("refused") -> "refused"
                msg.contains("unreachable") || msg.contains("no route") -> "unreachable"
                msg.contains("unknown host") || msg.contains("unable to resolve") -> "dns"
                else -> "no_reply"
            }
        }
    }

    /**
     * Cached pools create threads on demand and reuse idle ones, with no fixed upper bound.
     */
    @JvmField
    val executor: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Runs the ProxyConnectTask suppliers started by measureCoreDelay.
     */
    @JvmField
    val asyncExecutor: ExecutorService = Executors.newCachedThreadPool()

    // Delay measurements still in flight
    @JvmField
    val pendingFutures = CopyOnWriteArrayList<CompletableFuture<Long>>()

    /**
     * Returns the first match in allNetworks order, or null when no ConnectivityManager is
     * available or no network qualifies.
     */
    fun findUnderlyingNetwork(): Network? {
        // Physical network with validated internet access; VPN transports are skipped.
        val cm = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        for (network in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(network) ?: continue
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                return network
            }
        }
        return null
    }

    /**
     * Used below as the name of the tunnel method channel.
     */
    @JvmField
    val tunnelDir = "vupen/tunnel"

    /**
     * Used below as the name of the tunnel event channel, whose stream handler is
     * NotificationHelper.INSTANCE.
     */
    @JvmField
    val supersededTunnelDir = "vupen/tunnel_superseded"

    /**
     * Holds one reply at a time; onActivityResult clears it before replying, so each reply is sent
     * at most once.
     */
    @JvmField
    var pendingConsent: ChannelResult? = null


    /** The channels the UI calls: probes (mode 0), tunnel control (mode 1), APK install (mode 2), and tunnel events. */
    override fun configureChannels(messenger: Messenger) {
        MethodChannel(messenger, "vupen/probe").setMethodCallHandler(ChannelCallDispatcher(this, 0))
        MethodChannel(messenger, tunnelDir).setMethodCallHandler(ChannelCallDispatcher(this, 1))
        // The install channel is also stored in ServiceController.channel, so code that holds
        // ServiceController reaches the same channel object.
        ServiceController.channel = MethodChannel(messenger, "vupen/install").also { it.setMethodCallHandler(ChannelCallDispatcher(this, 2)) }
        EventChannel(messenger, supersededTunnelDir).setStreamHandler(NotificationHelper.INSTANCE)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Staggered retries of the same task shortly after start.
        val appCtx = applicationContext
        val h = Handler(Looper.getMainLooper())
        // Each delay posts a new HeartbeatTask on the main looper, at 0, 1.5, 4 and 8 seconds. The
        // task gets the application context, so it holds no reference to this activity.
        for (delay in longArrayOf(0L, 1500L, 4000L, 8000L)) {
            h.postDelayed(HeartbeatTask(12, appCtx), delay)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Portrait lock applies only to non-TV devices.
        if (resources.getBoolean(R.bool.vupen_orientation_locked) && !isTelevision()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    fun isTelevision(): Boolean {
        val uiModeManager = getSystemService(UI_MODE_SERVICE) as? android.app.UiModeManager
        // A null UiModeManager makes the comparison false, and the feature checks decide.
        if (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return true
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            || packageManager.hasSystemFeature("android.hardware.type.television")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 1001 with a waiting reply is consumed here; every other result goes to
        // super, so Flutter plugins still receive theirs.
        if (requestCode == 1001 && pendingConsent != null) {
            val result = pendingConsent
            pendingConsent = null
            // Only RESULT_OK counts as granted; a cancelled dialog replies false.
            val granted = resultCode == RESULT_OK
            ServiceController.log("prepare: consent result ok=$granted")
            result?.success(granted)
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun httpRequest(
        url: String,
        method: String,
        body: String?,
        headerMap: Map<String, String>,
        direct: Boolean,
        viaCore: Boolean,
        connectTimeoutMs: Int,
        readTimeoutMs: Int
    ): Map<String, Any?> {
        // This branch always returns, so method, body, headers, direct and connectTimeoutMs are
        // ignored and only readTimeoutMs reaches the core.
        if (viaCore) {
            // Requests through the running core go out as GET; the core answers with {"status", "body"} JSON.
            val core = TunnelState.core
            // A missing or stopped core, a throwing call or unparsable JSON all end as
            // "core_unavailable".
            val response = if (core != null && core.isRunning) {
                try {
                    val json = JSONObject(core.httpGetViaCore(url, readTimeoutMs))
                    // Missing fields fall back to defaults: {"status":204} gives (204, "").
                    json.optInt("status", 0) to json.optString("body", "")
                } catch (_: Exception) {
                    null
                }
            } else {
                null
            }
            if (response == null) {
                return mapOf("ok" to false, "error" to "core_unavailable", "mode" to "core")
            }
            return mapOf(
                "ok" to true,
                "statusCode" to response.first,
                "body" to response.second,
                "headers" to emptyMap<String, String>(),
                "mode" to "core"
            )
        }
        val mode = when {
            viaCore -> "loopback_socks"
            direct -> "direct"
            else -> "tunneled"
        }
        // A blank URL is rejected before any URI parsing, with the error tag "host".
        if (url.isBlank()) return mapOf("ok" to false, "error" to "host", "mode" to mode)
        var conn: HttpURLConnection? = null
        try {
            // A malformed or relative URL throws from URI or toURL and is reported through
            // classifyError in the catch below.
            val uri = URI(url)
            // Direct requests are bound to the underlying network instead of the VPN.
            val bindNetwork = if (direct && !viaCore) findUnderlyingNetwork() else null
            val url4 = uri.toURL()
            conn = (when {
                viaCore -> url4.openConnection(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10809)))
                bindNetwork != null -> bindNetwork.openConnection(url4)
                else -> url4.openConnection()
            }) as HttpURLConnection
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            // HttpURLConnection does not follow redirects that switch between http and https, even
            // with this flag set.
            conn.instanceFollowRedirects = true
            conn.requestMethod = method
            conn.doOutput = method == "POST"
            for ((k, v) in headerMap) {
                // Headers with blank names are skipped; later duplicates replace earlier values.
                if (k.isNotBlank()) conn.setRequestProperty(k, v)
            }
            if (method == "POST") {
                val bytes = (body ?: "").toByteArray(Charsets.UTF_8)
                // The caller's own Content-Length is kept, matched without regard to case. The
                // computed value counts UTF-8 bytes, so "hé" sends 3, not 2.
                if (headerMap.keys.none { it.equals("Content-Length", ignoreCase = true) }) {
                    conn.setRequestProperty("Content-Length", bytes.size.toString())
                }
                conn.outputStream.use { it.write(bytes) }
            }

            // For non-POST methods, reading the response code is what sends the request.
            val code = conn.responseCode
            // 401 and 403 are the only statuses reported as not ok, carrying the error body as
            // "http_401" or "http_403" and no headers.
            if (code == 401 || code == 403) {
                val errorBody = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                return mapOf(
                    "ok" to false,
                    "error" to "http_$code",
                    "statusCode" to code,
                    "body" to errorBody,
                    "mode" to mode
                )
            }
            // Other non-2xx statuses still return ok with the error body; a null errorStream gives
            // an empty body.
            val `is` = if (code in 200..299) conn.inputStream else conn.errorStream
            val resp = `is`?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

            val respHeaders = mutableMapOf<String, String>()
            // The status line appears under a null key and is dropped; repeated headers are joined
            // with ", ".
            conn.headerFields.forEach { (k, vs) ->
                if (k != null && !vs.isNullOrEmpty()) respHeaders[k] = vs.joinToString(", ")
            }
            return mapOf(
                "ok" to true,
                "statusCode" to code,
                "body" to resp,
                "headers" to respHeaders,
                "mode" to mode
            )
        } catch (ex: Exception) {
            return mapOf("ok" to false, "error" to classifyError(ex), "mode" to mode)
        } finally {
            try {
                // disconnect runs on every path, and its own failure is ignored so it cannot
                // replace the returned map.
                conn?.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    /** Measures the delay to [targetUrl] through the active tunnel config; -1 when unavailable or failed. */
    fun measureCoreDelay(targetUrl: String, timeoutSec: Int): Int {
        val cfg = VupenVpnService.activeConfigJson.trim()
        // Both a non-empty active config and a running VPN are required.
        if (cfg.isEmpty() || !VupenVpnService.vpnRunning) return -1
        val task = CompletableFuture.supplyAsync(
            ProxyConnectTask(this, cfg, targetUrl, "GET", timeoutSec),
            asyncExecutor
        )
        // Listed while running so other code can see measurements in flight; removal in finally
        // happens on every path.
        pendingFutures.add(task)
        return try {
            // Waits three seconds beyond the measurement's own timeout.
            val result = task.get(timeoutSec + 3L, TimeUnit.SECONDS)
            // Any negative result maps to -1; non-negative Long values are narrowed with toInt.
            if (result >= 0L) result.toInt() else -1
        } catch (_: Exception) {
            -1
        } finally {
            pendingFutures.remove(task)
        }
    }
}
