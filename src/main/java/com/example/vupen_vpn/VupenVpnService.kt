/*
 * Runs the device VPN. A start command supplies a server either as a JSON bundle file on disk or
 * as intent extras, and those values are copied into this service's fields. startVpnTunnel then
 * puts the service in the foreground, builds or takes an Xray config, sets up a TUN interface with
 * routes and per-app rules, and hands its file descriptor to the core held by TunnelState.
 * Companion fields share the running service, its server, its config and the connect time with the
 * rest of the process, while a heartbeat thread re-saves a connection marker every 30 seconds.
 * stopVpn, resetState and onDestroy each clear that shared state and leave foreground, but differ
 * in whether they stop the core and close the TUN.
 */
package com.example.vupen_vpn

import app.channel.ServiceController
import app.channel.Snapshot
import app.channel.TunnelHelper
import app.channel.XrayConfigBuilder
import channel.NotificationState
import channel.TunnelState
import events.NotificationHelper
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.util.Locale

class VupenVpnService : VpnService() {
  /**
   * Companion fields are process-wide, so they outlive a single service instance and can be read
   * by code outside it.
   */
  companion object {
    /**
     * Assigned only after the core reports running. stopVpn and resetState set it back to null.
     */
    @JvmField
    @Volatile
    var activeService: VupenVpnService? = null

    /**
     * Set from serverRaw once the core runs, and also by readXrayJsonFromBundle when the bundle
     * has a serverRaw. stopVpn, resetState and onDestroy reset it.
     */
    @JvmField
    @Volatile
    var activeServerRaw: String = ""

    /**
     * Holds the exact config string passed to startCore, whether it came from the bundle's
     * xrayJson or was built from the share link.
     */
    @JvmField
    @Volatile
    var activeConfigJson: String = ""

    /**
     * Wall-clock milliseconds when the core last came up. It is written under the TunnelHelper
     * lock together with the connected-at file, and no stop path resets it.
     */
    @JvmField
    @Volatile
    var connectedAtMillis: Long = 0L

    /**
     * Read and written here only inside synchronized(TunnelHelper). It is cleared at the start of
     * START_VPN and again after a successful start. When it is non-null at a TUN failure, the
     * generic TUN error is not reported.
     */
    @Volatile
    var pendingTunnelConfig: String? = null

    /** Set around [stopVpn] for a user-initiated stop; [onRevoke] then skips the superseded event. */
    @Volatile
    var stopRequested: Boolean = false

    /**
     * True only after tun + XrayCoreManager started successfully in this process.
     */
    @JvmField
    var vpnRunning: Boolean = false
  }

  /**
   * Descriptor of the established TUN; its fd goes to the core. stopVpn, onDestroy and the
   * core-start failure path close it and set it to null.
   */
  @JvmField
  var tunInterface: ParcelFileDescriptor? = null
  var serverLabel: String = "not-selected"
  /**
   * startVpnTunnel refuses to start when this is blank, even if xrayJson is present. The heartbeat
   * and connection marker are saved with this value.
   */
  var serverRaw: String = ""
  /**
   * routingJson, dnsJson and profileContextJson only feed XrayConfigBuilder.parseShareLink when no
   * xrayJson is set. Empty or blank input is stored as null.
   */
  var routingJson: String? = null
  var dnsJson: String? = null
  var profileContextJson: String? = null
  /** Xray JSON from the tunnel bundle; used instead of building a config from serverRaw. */
  var xrayJson: String? = null
  /** Paths to the geoip / geosite data files. */
  var geoIpPath: String? = null
  /**
   * Passed with geoPreSliced and the geo paths to TunnelState.instance.initialize. Each START_VPN
   * resets these to false, so only a bundle can turn them on.
   */
  var requireBundledGeodata: Boolean = false
  var geoPreSliced: Boolean = false
  var geoSitePath: String? = null
  /** When [VupenVpnService.appFilterIncludeOnly] is false: packages to disallow from the VPN. */
  var appBypassPackages: List<String> = emptyList()
  /** When true: only [appBypassPackages] use the tunnel (addAllowedApplication). */
  var appFilterIncludeOnly: Boolean = false

  /**
   * True only after startForeground succeeds. Teardown uses it to show the idle notification and
   * detach from foreground at most once per start.
   */
  var foregroundStarted: Boolean = false

  /**
   * Created on the first successful start and reused by later starts; only onDestroy quits it.
   */
  var heartbeatThread: HandlerThread? = null
  var heartbeatHandler: Handler? = null
  /**
   * Saves the marker and then reposts itself, so it repeats every 30 seconds on the heartbeat
   * thread until a stop path removes it. Save errors are swallowed so the loop keeps running.
   */
  val heartbeatTask: Runnable = Runnable {
    try {
      connectedAtMillis?.let { ts ->
        TunnelHelper.saveConnectionMarker(this, serverRaw, ts)
      }
    } catch (_: Exception) {
      // Best-effort
    }
    heartbeatHandler?.postDelayed(heartbeatTask, 30_000L)
  }

  /**
   * The connected-at time comes from TunnelHelper.readConnectedAt, with 0 when that returns null,
   * rather than from connectedAtMillis.
   */
  fun buildNotification(text: String): Notification {
    return NotificationState.buildForService(
      this,
      text,
      serverLabel,
      serverRaw,
      TunnelHelper.readConnectedAt(applicationContext) ?: 0L,
    )
  }

  /**
   * Reads xrayJson from the tunnel bundle at [path]. Returns null if the file is missing,
   * unreadable or has no xrayJson.
   *
   * Side effect: when present, also takes serverRaw / serverLabel from the bundle.
   */
  fun readXrayJsonFromBundle(path: String): String? {
    return try {
      val file = File(path)
      if (!file.isFile || !file.canRead()) return null
      val root = JSONObject(file.readText(Charsets.UTF_8))
      // A missing or empty xrayJson returns here, before serverRaw or serverLabel change and
      // before the file could be deleted.
      val xray = root.optString("xrayJson", "").takeIf { it.isNotEmpty() } ?: return null
      val sr = root.optString("serverRaw", "")
      if (sr.isNotEmpty()) {
        serverRaw = sr
        activeServerRaw = sr
      }
      val sl = root.optString("serverLabel", "")
      if (sl.isNotEmpty()) serverLabel = sl
      // Delete the bundle unless it is to be kept.
      if (!ServiceController.isLastTunnelConfig(this, path)) {
        try {
          // Deletion errors are ignored, and the parsed xrayJson is still returned.
          file.delete()
        } catch (_: Exception) {
        }
      }
      xray
    } catch (e: Exception) {
      // Any read or parse error becomes null. Fields assigned before the error keep their new
      // values.
      Log.e("VupenVpnService", "readXrayJsonFromBundle", e)
      null
    }
  }

  /**
   * Returns START_STICKY in every case except a failed bundle load. A null intent or unknown
   * action does nothing.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      "vupen.action.START_VPN" -> {
        // Repeated START_VPN commands while connected are ignored before they touch the running
        // tunnel's fields or its bundle.
        if (vpnRunning) return START_STICKY
        synchronized(TunnelHelper) {
          pendingTunnelConfig = null
        }
        // Bundle-only fields are reset first, so values from an earlier bundle start cannot carry
        // into an extras-based start.
        xrayJson = null
        geoIpPath = null
        geoSitePath = null
        requireBundledGeodata = false
        geoPreSliced = false
        appFilterIncludeOnly = intent?.getBooleanExtra("extra_app_filter_include_only", false) == true
        val bypassRaw = intent?.getStringArrayListExtra("extra_bypass_packages")
        appBypassPackages = if (intent == null) {
          emptyList()
        } else {
          // Entries are trimmed and blanks are dropped; for example [" a.b ", ""] becomes [a.b]. A
          // missing extra gives an empty list.
          bypassRaw?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        }
        val bundlePath = intent?.getStringExtra("extra_tunnel_config_path")?.trim()
        if (!bundlePath.isNullOrEmpty()) {
          // Every return@run false reports an error through TunnelHelper.reportError and leads to
          // stopSelf with START_NOT_STICKY, so the system does not restart the service.
          val bundleLoaded = run {
            val file = File(bundlePath)
            // keepBundle is the isLastTunnelConfig result, computed only after every field is
            // parsed and serverRaw is checked. A bundle that fails any check is never deleted.
            val keepBundle = try {
              if (!file.isFile || !file.canRead()) {
                TunnelHelper.reportError("Файл конфигурации недоступен")
                return@run false
              }
              val root = JSONObject(file.readText(Charsets.UTF_8))
              // Fields are assigned as they are read, so a later failure leaves this start's
              // partial values in the fields even though the service stops.
              serverRaw = root.optString("serverRaw")
              val sl = root.optString("serverLabel", "selected")
              // A missing or blank label becomes "selected".
              serverLabel = if (sl.isBlank()) "selected" else sl
              val xj = root.optString("xrayJson", "").takeIf { it.isNotEmpty() }
              xrayJson = xj
              val rj = root.optString("routingJson", "").takeIf { it.isNotEmpty() }
              routingJson = rj
              val dj = root.optString("dnsJson", "").takeIf { it.isNotEmpty() }
              dnsJson = dj
              val pc = root.optString("profileContextJson", "").takeIf { it.isNotEmpty() }
              profileContextJson = pc
              val gip = root.optString("geoIpPath", "").takeIf { it.isNotEmpty() }
              geoIpPath = gip
              val gsp = root.optString("geoSitePath", "").takeIf { it.isNotEmpty() }
              geoSitePath = gsp
              requireBundledGeodata = root.optBoolean("requireBundledGeodata", false)
              geoPreSliced = root.optBoolean("geoPreSliced", false)
              if (serverRaw.isBlank()) {
                TunnelHelper.reportError("В конфигурации отсутствует serverRaw")
                return@run false
              }
              ServiceController.isLastTunnelConfig(this, bundlePath)
            } catch (e: Exception) {
              Log.e("VupenVpnService", "loadTunnelBundleFromPath", e)
              TunnelHelper.reportError("Ошибка чтения конфигурации: ${e.message ?: e.javaClass.simpleName}")
              return@run false
            }
            // Deletion errors are ignored and the start continues.
            if (!keepBundle) {
              try {
                file.delete()
              } catch (_: Exception) {
              }
            }
            true
          }
          if (!bundleLoaded) {
            stopSelf()
            return START_NOT_STICKY
          }
        } else {
          // Without a bundle, xrayJson stays null, so the config is always built from the share
          // link. A blank serverRaw here is rejected later by startVpnTunnel.
          serverRaw = intent?.getStringExtra("extra_server_raw") ?: ""
          serverLabel = intent?.getStringExtra("extra_server_label") ?: "selected"
          routingJson = intent?.getStringExtra("extra_routing_json")?.takeIf { it.isNotBlank() }
          dnsJson = intent?.getStringExtra("extra_dns_json")?.takeIf { it.isNotBlank() }
          profileContextJson = intent?.getStringExtra("extra_profile_context_json")?.takeIf { it.isNotBlank() }
        }

        // Catches Throwable, not just Exception, so errors from the start path are also reported
        // and lead to resetState.
        try {
          startVpnTunnel()
        } catch (t: Throwable) {
          Log.e("VupenVpnService", "startVpn crashed", t)
          TunnelHelper.reportError("Сбой при запуске VPN: ${t.message ?: t.javaClass.simpleName}")
          resetState()
        }
      }

      "vupen.action.STOP_VPN" -> {
        stopRequested = true
        stopVpn()
        // Reset even when no revoke arrived, so any later revoke counts as superseded.
        stopRequested = false
      }
    }

    return START_STICKY
  }

  /**
   * Steps run in a fixed order: permission and serverRaw checks, notification channel, foreground,
   * config, route plan, builder, establish, core start. Each failure reports an error and stops,
   * and only full success sets vpnRunning.
   */
  fun startVpnTunnel() {
    if (vpnRunning) {
      return
    }

    // VpnService.prepare returns a consent intent when the user has not yet approved this app. A
    // service cannot show that consent screen, so the start ends here.
    val prepare = prepare(this)
    if (prepare != null) {
      android.util.Log.e("VupenVpnService", "VPN permission not granted; open Prepare VPN first")
      TunnelHelper.reportError("Нет разрешения VPN. Сначала нажмите «Подготовить VPN».")
      stopSelf()
      return
    }

    if (serverRaw.isBlank()) {
      TunnelHelper.reportError("Пустой serverRaw — нечего подключать")
      stopSelf()
      return
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // The channel is created only once. Low importance with no sound, lights or vibration keeps
      // the ongoing notification quiet.
      if (manager.getNotificationChannel(NotificationState.CHANNEL_ID) == null) {
        val channel = NotificationChannel(
          NotificationState.CHANNEL_ID,
          getString(R.string.vpn_notification_channel_name),
          NotificationManager.IMPORTANCE_LOW,
        )
        channel.description = getString(R.string.vpn_notification_channel_description)
        channel.setShowBadge(false)
        channel.enableLights(false)
        channel.enableVibration(false)
        channel.setSound(null, null)
        manager.createNotificationChannel(channel)
      }
    }

    val notif = buildNotification(getString(R.string.vpn_notification_starting, serverLabel))

    // API 34+ passes the special-use type, API 29–33 pass type 0, and older versions use the
    // two-argument call. A failure reports, stops and returns before any TUN exists.
    try {
      val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
      } else {
        0
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(10042, notif, type)
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(10042, notif, type)
      } else {
        startForeground(10042, notif)
      }
      foregroundStarted = true
    } catch (e: SecurityException) {
      android.util.Log.e("VupenVpnService", "startForeground failed", e)
      TunnelHelper.reportError("Не удалось показать уведомление VPN: ${e.message}")
      vpnRunning = false
      stopSelf()
      return
    } catch (e: Exception) {
      android.util.Log.e("VupenVpnService", "startForeground failed", e)
      TunnelHelper.reportError("Ошибка foreground: ${e.message}")
      vpnRunning = false
      stopSelf()
      return
    }

    // A non-empty trimmed xrayJson is used as is; otherwise the config is built from serverRaw and
    // the optional JSON fields. A build error ends the start before the builder is created.
    val config = try {
      xrayJson?.trim().orEmpty().ifEmpty {
        XrayConfigBuilder.parseShareLink(
          serverRaw,
          routingJson,
          dnsJson,
          profileContextJson,
        )
      }
    } catch (e: Exception) {
      android.util.Log.e("VupenVpnService", "Xray config build failed", e)
      TunnelHelper.reportError("Конфиг Xray: ${e.message ?: "ошибка сборки"}")
      showNotification(getString(R.string.vpn_notification_failed))
      resetState()
      return
    }

    val excFile = applicationContext.filesDir.resolve("vupen_tunnel_exclude.json")
    val tunnelPlan = if (!excFile.isFile) {
      Snapshot(false, emptyList(), listOf("0.0.0.0/0"))
    } else {
      try {
        val root = JSONObject(excFile.readText(Charsets.UTF_8))
        if (!root.optBoolean("enabled", false)) {
          Snapshot(false, emptyList(), listOf("0.0.0.0/0"))
        } else {
          val excludes = ServiceController.parseStringList(root, "excludeCidrs")
          val rawInclude = ServiceController.parseStringList(root, "ipv4IncludedRoutes")
          // An enabled file with no included routes still falls back to the full v4 default.
          val include = rawInclude.ifEmpty { listOf("0.0.0.0/0") }
          Snapshot(true, excludes.toList(), include)
        }
      } catch (_: Exception) {
        Snapshot(false, emptyList(), listOf("0.0.0.0/0"))
      }
    }

    val builder = Builder()
      .setSession(getString(R.string.vpn_tunnel_session_label))
      .setMtu(1500)
      .addAddress("10.0.0.2", 30)
      .addDnsServer("1.1.1.1")
      .addDnsServer("8.8.8.8")

    // The IPv6 address is tried separately, so a failure only turns off IPv6 routing instead of
    // ending the start.
    val v6added = try {
      builder.addAddress("fd00::2", 64)
      true
    } catch (e: Exception) {
      android.util.Log.w("VupenVpnService", "ipv6 addAddress failed: ${e.message}")
      false
    }
    // For example, on API 31 with an enabled plan and two excludes, useV6 is false and no :: route
    // is added. On API 33 with the same plan, IPv6 stays on.
    val useV6 = v6added &&
      !(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && tunnelPlan.enabled && tunnelPlan.excludeCidrs.isNotEmpty())
    if (useV6) {
      try {
        builder.addRoute("::", 0)
      } catch (e: Exception) {
        android.util.Log.w("VupenVpnService", "ipv6 addRoute failed: ${e.message}")
      }
    } else if (!v6added) {
      android.util.Log.w("VupenVpnService", "ipv6 route skipped: no tunnel v6 address")
    }

    // Excluded prefixes need [Builder.excludeRoute] (API 33+); older versions add the
    // included routes instead. Without excludes the full v4 default route is used.
    val androidU = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    // For example, on API 34 with excludes, the v4 default plus one excludeRoute per parsable CIDR
    // is added. On API 30 with the same plan, only the include routes are added and there is no
    // default. Unparsable CIDRs are skipped silently, and rejected ones are logged.
    when {
      tunnelPlan.enabled && tunnelPlan.excludeCidrs.isNotEmpty() && androidU -> {
        builder.addRoute("0.0.0.0", 0)
        for (cidr in tunnelPlan.excludeCidrs) {
          val pair = ServiceController.parseCidr(cidr) ?: continue
          try {
            builder.excludeRoute(
              IpPrefix(pair.first, pair.second),
            )
          } catch (e: Exception) {
            ServiceController.log("excludeRoute skip $cidr: ${e.message}")
          }
        }
        ServiceController.log("tunnel routes: default + exclude ${tunnelPlan.excludeCidrs.size} prefix(es)")
      }
      tunnelPlan.enabled && tunnelPlan.excludeCidrs.isNotEmpty() && !androidU -> {
        for (cidr in tunnelPlan.ipv4IncludedRoutes) {
          val pair = ServiceController.parseCidr(cidr) ?: continue
          try {
            builder.addRoute(pair.first, pair.second)
          } catch (e: Exception) {
            ServiceController.log("addRoute skip $cidr: ${e.message}")
          }
        }
        ServiceController.log(
          "tunnel routes: decomposed ${tunnelPlan.ipv4IncludedRoutes.size} include(s), API<${Build.VERSION_CODES.TIRAMISU}",
        )
      }
      else -> {
        builder.addRoute("0.0.0.0", 0)
      }
    }

    // VpnService.Builder cannot mix allowed and disallowed lists, so only one branch runs.
    // Include-only mode with an empty list falls to the else branch: every app except this one
    // then uses the tunnel.
    if (appFilterIncludeOnly && appBypassPackages.isNotEmpty()) {
      for (pkg in appBypassPackages) {
        if (pkg == packageName) continue
        try {
          builder.addAllowedApplication(pkg)
        } catch (e: Exception) {
          android.util.Log.w("VupenVpnService", "addAllowedApplication: $pkg — ${e.message}")
        }
      }
    } else {
      try {
        // In disallow mode, this app itself always bypasses the tunnel.
        builder.addDisallowedApplication(packageName)
      } catch (_: Exception) {
        // ignored
      }
      for (pkg in appBypassPackages) {
        if (pkg == packageName) continue
        try {
          builder.addDisallowedApplication(pkg)
        } catch (e: Exception) {
          android.util.Log.w("VupenVpnService", "addDisallowedApplication: $pkg — ${e.message}")
        }
      }
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // setMetered is available from API 29.
      builder.setMetered(false)
    }

    try {
      // establish can return null or throw, and both cases lead to the same failure path below.
      tunInterface = builder.establish()
    } catch (e: Exception) {
      android.util.Log.e("VupenVpnService", "establish failed", e)
      TunnelHelper.reportError("TUN: ${e.message ?: "не удалось создать интерфейс"}")
      tunInterface = null
    }

    if (tunInterface == null) {
      android.util.Log.e("VupenVpnService", "TUN establish failed")
      showNotification(getString(R.string.vpn_notification_failed_tun))
      // When a pending config is set, the generic TUN error is not reported, but the notification
      // still changes and state is reset.
      val pending = synchronized(TunnelHelper) {
        pendingTunnelConfig
      }
      if (pending == null) {
        TunnelHelper.reportError("Не удалось создать TUN-интерфейс")
      }
      resetState()
      return
    }

    // The isRunning check turns a start that returns without throwing but leaves the core stopped
    // into an exception, so one catch handles both cases.
    try {
      TunnelState.instance.initialize(
        this,
        geoIpPath,
        geoSitePath,
        requireBundledGeodata,
        geoPreSliced,
      )
      TunnelState.logGeodataStatus(this)
      TunnelState.instance.startCore(tunInterface!!.fd, this, config)
      if (TunnelState.core?.isRunning != true) {
        throw IllegalStateException("ядро не запустилось после startLoop")
      }
      // Shared state is published only after the core runs, so activeService and vpnRunning are
      // set only while a live tunnel exists.
      vpnRunning = true
      activeService = this
      synchronized(TunnelHelper) {
        connectedAtMillis = System.currentTimeMillis()
        try {
          File(applicationContext.filesDir, "vupen_vpn_connected_at_utc_ms")
            .writeText(connectedAtMillis.toString())
        } catch (_: Exception) {
          // Best-effort persistence
        }
      }
      activeServerRaw = serverRaw
      activeConfigJson = config
      synchronized(TunnelHelper) {
        pendingTunnelConfig = null
      }
      // An existing heartbeat thread is reused. removeCallbacks before postDelayed keeps at most
      // one heartbeat pending after a restart.
      val hb = heartbeatHandler
      val h = if (hb != null) {
        hb
      } else {
        val ht = HandlerThread("vupen-vpn-heartbeat").also { it.start() }
        heartbeatThread = ht
        Handler(ht.looper).also { heartbeatHandler = it }
      }
      h.removeCallbacks(heartbeatTask)
      h.postDelayed(heartbeatTask, 30_000L)
      showNotification(getString(R.string.vpn_notification_connected, serverLabel))
      ServiceController.refreshQsTile(this)
      // Persist the connection marker.
      val ts = TunnelHelper.readConnectedAt(this) ?: System.currentTimeMillis()
      TunnelHelper.saveConnectionMarker(
        this,
        serverRaw,
        ts,
      )
    } catch (e: Exception) {
      // Any exception after the TUN is established lands here. A hint is added when the lowercased
      // message contains both "reality" and "real certificate". The core is stopped and the TUN
      // closed before resetState, which does neither.
      android.util.Log.e("VupenVpnService", "xray start failed", e)
      val detail = e.message ?: "ошибка запуска ядра"
      val l = detail.lowercase(Locale.ROOT)
      val base = "Xray: $detail"
      val message = if (l.contains("reality") &&
          l.contains("real certificate")
      ) {
        base +
          " — Подсказка: на ПК с эмулятором отключите VPN (если тот же узел/подписка), иначе REALITY часто даёт ложный «real certificate»."
      } else {
        base
      }
      TunnelHelper.reportError(message)
      showNotification(getString(R.string.vpn_notification_xray_failed))
      TunnelState.instance.stopCore()
      try {
        tunInterface?.close()
      } catch (_: Exception) {
      }
      tunInterface = null
      vpnRunning = false
      TunnelHelper.notifyStopped(this)
      resetState()
    }
  }

  /**
   * Full teardown: clears activeService and the heartbeat, stops the core before closing the TUN
   * it reads from, clears shared state, swaps in the idle notification, detaches from foreground,
   * refreshes the tile and stops the service.
   */
  fun stopVpn() {
    activeService = null
    heartbeatHandler?.removeCallbacks(heartbeatTask)
    try {
      TunnelState.instance.stopCore()
    } catch (_: Exception) {
      // Best-effort teardown
    }
    try {
      tunInterface?.close()
    } catch (_: Exception) {
      // Best-effort teardown
    }
    tunInterface = null
    vpnRunning = false
    TunnelHelper.notifyStopped(this)
    activeServerRaw = ""
    activeConfigJson = ""
    appBypassPackages = emptyList()
    appFilterIncludeOnly = false
    if (foregroundStarted) {
      try {
        NotificationState.showIdleNotification(this)
        // STOP_FOREGROUND_DETACH leaves the idle notification showing after the service leaves
        // foreground.
        stopForeground(STOP_FOREGROUND_DETACH)
      } catch (_: Exception) {
      }
      foregroundStarted = false
    }
    ServiceController.refreshQsTile(this)
    stopSelf()
  }

  /**
   * Shared cleanup for failed starts. Unlike stopVpn it neither stops the core, closes
   * tunInterface nor changes vpnRunning, so the core-start failure path does those first.
   */
  fun resetState() {
    activeService = null
    heartbeatHandler?.removeCallbacks(heartbeatTask)
    TunnelHelper.notifyStopped(this)
    activeServerRaw = ""
    activeConfigJson = ""
    appBypassPackages = emptyList()
    appFilterIncludeOnly = false
    if (foregroundStarted) {
      try {
        NotificationState.showIdleNotification(this)
        stopForeground(STOP_FOREGROUND_DETACH)
      } catch (_: Exception) {
      }
      foregroundStarted = false
    }
    ServiceController.refreshQsTile(this)
    stopSelf()
  }

  /**
   * The system calls this when VPN consent is revoked. Unless stopRequested was set, a superseded
   * marker file is written and a superseded event is posted to the main thread, then stopVpn tears
   * down as usual.
   */
  override fun onRevoke() {
    android.util.Log.i("VupenVpnService", "onRevoke: VPN permission revoked or another VPN took over")
    val wasUserStop = stopRequested
    stopRequested = false
    if (!wasUserStop) {
      try {
        File(applicationContext.filesDir, "vupen_tunnel_superseded_pending").writeText("1")
      } catch (_: Exception) {
      }
      val map = mapOf("reason" to "superseded")
      Handler(Looper.getMainLooper()).post {
        NotificationHelper.send(map)
      }
    }
    stopVpn()
    super.onRevoke()
  }

  /**
   * Uses the same id as startForeground, so it replaces the foreground notification's text in
   * place.
   */
  fun showNotification(text: String) {
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.notify(10042, buildNotification(text))
  }

  /**
   * Clears every pending heartbeat message and quits its thread, then repeats the stopVpn teardown
   * without stopSelf, because the service is already being destroyed.
   */
  override fun onDestroy() {
    heartbeatHandler?.removeCallbacks(heartbeatTask)
    heartbeatHandler?.removeCallbacksAndMessages(null)
    heartbeatHandler = null
    heartbeatThread?.let { ht ->
      heartbeatThread = null
      try {
        ht.quitSafely()
      } catch (_: Exception) {
      }
    }
    try {
      TunnelState.instance.stopCore()
    } catch (_: Exception) {
      // Best-effort teardown
    }
    try {
      tunInterface?.close()
    } catch (_: Exception) {
      // Best-effort teardown
    }
    tunInterface = null
    vpnRunning = false
    TunnelHelper.notifyStopped(this)
    activeServerRaw = ""
    activeConfigJson = ""
    appBypassPackages = emptyList()
    appFilterIncludeOnly = false
    if (foregroundStarted) {
      try {
        NotificationState.showIdleNotification(this)
        stopForeground(STOP_FOREGROUND_DETACH)
      } catch (_: Exception) {
      }
      foregroundStarted = false
    }
    ServiceController.refreshQsTile(applicationContext)
    super.onDestroy()
  }
}
