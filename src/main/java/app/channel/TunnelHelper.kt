/*
 * Holds process-wide tunnel state in the companion object. Small files in the app's files
 * directory outlive the process: the connected-at time, a connection marker, a superseded flag and
 * the advanced settings. A startup failure is stored with reportError and handed out once by
 * consumeStartupError, both under the companion lock. The connected-at time is reported only while
 * VupenVpnService.vpnRunning is true.
 */
package app.channel

import android.content.Context
import android.util.Log
import com.example.vupen_vpn.VupenVpnService
import libv2ray.CoreCallbackHandler
import libv2ray.Libv2ray
import org.json.JSONObject
import java.io.File
import java.util.Locale

/**
 * The tunnel's shared state and the core's callback handler. VupenVpnService and the channel
 * dispatcher lock on the companion object around the startup error and the pending tunnel config.
 */
class TunnelHelper : CoreCallbackHandler {

  @Volatile
  var appContext: Context? = null

  fun attachContext(ctx: Context) {
    // Storing the application context avoids holding on to an activity or service. A context whose
    // applicationContext is null is kept as given.
    appContext = ctx.applicationContext ?: ctx
  }

  override fun onEmitStatus(code: Long, message: String?): Long {
    Log.i("VupenXray", "core status $code: $message")
    // Status from the core is only logged, and the core always receives 0 as the reply.
    return 0L
  }

  companion object {
    @JvmField
    val INSTANCE = TunnelHelper()

    /** The last startup failure, read by peekStartupError and cleared by consume/clear. */
    @JvmField
    @Volatile
    var startupError: String? = null

    @JvmStatic
    fun configFile(ctx: Context, name: String): File = File(ctx.applicationContext.filesDir, name)

    @JvmStatic
    fun reportError(message: String) {
      synchronized(this) { startupError = message }
    }

    @JvmStatic
    fun consumeStartupError(): String? = synchronized(this) {
      val error = startupError
      // Reading and clearing happen in one locked step, so when two callers race only one of them
      // gets the error.
      startupError = null
      error
    }

    /** The connected-at time that VupenVpnService writes, or null when none is stored. */
    @JvmStatic
    fun readConnectedAt(ctx: Context): Long? = try {
      // Surrounding whitespace is trimmed. A missing file, a read failure or text that is not a
      // whole number all give null.
      configFile(ctx, "vupen_vpn_connected_at_utc_ms").readText().trim().toLongOrNull()
    } catch (_: Exception) {
      null
    }

    @JvmStatic
    fun getVpnConnectedDateMs(ctx: Context): Long? =
      if (VupenVpnService.vpnRunning) readConnectedAt(ctx) else null

    @JvmStatic
    fun saveConnectionMarker(ctx: Context, serverRaw: String, connectedAt: Long) {
      val marker = JSONObject()
        .put("serverRaw", serverRaw)
        .put("connectedAtMs", connectedAt)
      // Replaces any earlier marker. For example, serverRaw "x" at 1000 writes
      // {"serverRaw":"x","connectedAtMs":1000}.
      configFile(ctx, "vupen_vpn_connection_marker.json").writeText(marker.toString())
    }

    /** The tunnel is down: the connected-at time no longer applies. */
    @JvmStatic
    fun notifyStopped(ctx: Context) {
      // The in-memory time and its file are cleared together in one step under the companion lock.
      synchronized(this) {
        VupenVpnService.connectedAtMillis = 0L
        configFile(ctx, "vupen_vpn_connected_at_utc_ms").delete()
      }
    }

    /** Reads and clears the flag that onRevoke leaves when another VPN took over. */
    @JvmStatic
    fun consumeSupersededPending(ctx: Context): Boolean {
      val file = configFile(ctx, "vupen_tunnel_superseded_pending")
      // delete runs only when the file exists, and true needs a successful delete, so the flag is
      // reported once. A file that cannot be deleted reads as false.
      return file.isFile && file.delete()
    }

    /** The process's own memory figures, in MB as text; empty when none can be read. */
    @JvmStatic
    fun getMemoryStats(ctx: Context): Map<String, String> {
      val stats = LinkedHashMap<String, String>()
      try {
        File("/proc/self/status").forEachLine { line ->
          val kb = line.substringAfter(':').trim().substringBefore(' ').toLongOrNull()
          if (kb != null && line.startsWith("VmRSS:")) stats["residentMb"] = "%.1f".format(Locale.ROOT, kb / 1024.0)
        }
      } catch (_: Exception) {
      }
      return stats
    }

    /** Stores the core's memory limit in the advanced settings and hands it to a running core; true when that core took it. */
    @JvmStatic
    fun applyGoMemLimit(ctx: Context, limitMb: Int): Boolean {
      val file = configFile(ctx, "vupen_tunnel_advanced.json")
      // A missing or unparsable settings file starts a fresh object; only in that case are other
      // stored keys lost.
      val json = try {
        JSONObject(file.readText())
      } catch (_: Exception) {
        JSONObject()
      }
      // The limit is saved before the core is asked, so it is kept even when no core is running or
      // the core refuses it.
      file.writeText(json.put("goMemLimitMb", limitMb).toString())
      // The && skips setRuntimeEnv when there is no running core, and runCatching turns an
      // exception from that call into false.
      return channel.TunnelState.core?.isRunning == true &&
        runCatching { Libv2ray.setRuntimeEnv(JSONObject().put("goMemLimitMb", limitMb).toString()) }.isSuccess
    }
  }
}
