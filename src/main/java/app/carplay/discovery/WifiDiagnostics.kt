/*
 * Writes Wi-Fi diagnostic lines for one request toward a target SSID. Every line goes through log,
 * which prefixes the per-instance request id and the milliseconds since construction before
 * passing the text to logger. finish runs and clears the listener, then records station state and
 * the scan cache. logSystemState skips a summary equal to the last one it logged. Each snapshot is
 * wrapped in runCatching, so a platform exception becomes a logged error field instead of
 * propagating.
 */
package app.carplay.discovery

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.SystemClock
import app.util.ssidMatch
import java.net.Inet4Address
import java.util.UUID

internal class WifiDiagnostics(
    context: Context,
    private val target: String,
    private val logger: (String) -> Unit,
) {
    /**
     * Random per instance, so lines from overlapping requests can be told apart in one log.
     */
    val requestId = UUID.randomUUID().toString()
    private val startedAtMs: Long = SystemClock.elapsedRealtime()
    val wifiManager = context.applicationContext.getSystemService(WifiManager::class.java)
    private var lastSummary: String? = null

    /**
     * Optional hook run by finish; a throw is only logged, and it is set to null afterwards so a
     * later finish does not run it again.
     */
    var listener: (() -> Unit)? = null

    fun log(message: String) {
        val elapsedMs = SystemClock.elapsedRealtime() - startedAtMs
        this.logger("request_id=$requestId elapsed_ms=$elapsedMs $message")
    }

    fun finish() {
        runCatching { listener?.invoke() }
            .onFailure { failure -> log("failure_listener_remove_error=${failure.javaClass.simpleName}") }
        listener = null
        logSystemState()
        logScanCache("end_request")
    }

    fun logLossSnapshot(
        cm: ConnectivityManager,
        network: Network,
        phase: String,
    ) {
        // Describes each Wi-Fi transport network by handle, SSID match, IPv4 addresses and route
        // count, alongside the station supplicant state.
        val snapshot = runCatching {
            val info = wifiManager?.connectionInfo
            val visibleWifi = cm.allNetworks.mapNotNull { candidate ->
                val capabilities = cm.getNetworkCapabilities(candidate)
                if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != true) return@mapNotNull null
                val linkProperties = cm.getLinkProperties(candidate)
                val ipv4 = linkProperties
                    ?.linkAddresses
                    ?.filter { it.address is Inet4Address }
                    ?.map { it.toString() }
                val ssid = (capabilities.transportInfo as? WifiInfo)?.ssid
                "${candidate.networkHandle}/ssid_match=${ssidMatch(ssid, target)}/ipv4=$ipv4/routes=${linkProperties?.routes?.size}"
            }
            // Non-null capabilities mean the system still reports the lost handle at the time of
            // this snapshot.
            val lostStillPresent = cm.getNetworkCapabilities(network) != null
            "supplicant=${info?.supplicantState} sta_ssid_match=${ssidMatch(info?.ssid, target)} lost_handle_visible=$lostStillPresent visible_wifi=$visibleWifi"
        }.getOrElse { "snapshot_error=${it.javaClass.simpleName}" }
        log("loss_snapshot phase=$phase handle=${network.networkHandle} $snapshot")
    }

    fun logScanCache(phase: String) {
        val snapshot = runCatching {
            // A null WifiManager or scan list yields "unavailable"; SSIDs are compared exactly
            // with target here, without ssidMatch.
            wifiManager?.scanResults?.let { results ->
                val matchingTimes = results.filter { it.SSID == target }.maxOfOrNull { it.timestamp }
                // Scan timestamps are in microseconds since boot.
                val ageMs = matchingTimes?.let { (SystemClock.elapsedRealtime() - (it / 1_000L)).coerceAtLeast(0L) }
                "entries=${results.size} target_seen=${matchingTimes != null} newest_age_ms=${ageMs}"
            } ?: "unavailable"
        }.getOrElse { "unavailable=${it.javaClass.simpleName}" }
        log("scan_cache phase=$phase $snapshot")
    }

    fun logSystemState() {
        val snapshot = runCatching {
            val info = wifiManager?.connectionInfo
            val matched = ssidMatch(info?.ssid, target)
            val state = info?.supplicantState?.toString() ?: "unknown"
            "system_sta ssid_match=$matched supplicant=$state"
        }.getOrElse { "system_sta unavailable=${it.javaClass.simpleName}" }
        // A summary equal to the previous one is dropped, so repeated finish calls with unchanged
        // state add no lines.
        if (snapshot != lastSummary) {
            lastSummary = snapshot
            log(snapshot)
        }
    }
}
