/*
 * Runs a process-wide debug sampler that logs network, navigation and location state for the
 * attached map provider. start launches one coroutine on a background scope, and that coroutine
 * calls snapshot every 30 seconds. Every fourth tick, snapshot also runs dumpsys through
 * ShizukuTools and calls probe, which does a DNS lookup and a HEAD request on a one-thread
 * executor with a bounded wait. A generation counter that stop bumps serves as each loop's token,
 * and emit and the loop drop output once their token is stale. Calling start again with the same
 * provider while the loop is active only logs the scene line.
 */
package io.github.alletro.carui

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.provider.Settings
import app.navigation.NavigationState
import app.prefs.SettingsStore
import io.github.alletro.session.SessionManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import shizuku.shell.ShizukuTools

/**
 * One snapshot loop owned by the process, not the Activity. [stop] bumps
 * [generation] before cancelling the job; cancellation alone is not enough
 * because previously formatted text can race a just-flipped toggle.
 *
 * Logging enablement is evaluated immediately before every SessionManager.logDebug
 * call, so toggles do not emit stale diagnostics. Network probes are the only
 * active transfer and run on every fourth tick while debug logging is enabled.
 */
object MapDiagnostics {
    /**
     * With network work on every fourth tick, DNS and HTTPS probes repeat about every 120 seconds.
     */
    private const val NETWORK_INTERVAL_MS = 30_000L
    /**
     * Each network tick probes at most three networks, so it can block for up to 3 × 4 s = 12 s in
     * probe.
     */
    private const val NETWORKS_PER_TICK = 3
    /**
     * This value only appears in the timeout message text, and probe also waits four seconds.
     */
    private const val NETWORK_PROBE_TIMEOUT_MS = 4_000L
    private const val HOST = "www.amap.com"
    private const val HTTPS_URL = "https://www.amap.com/"

    /**
     * SupervisorJob keeps the scope usable for later starts if one launched loop fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * There is one worker and one queue slot, so at most one probe runs and one waits. A third
     * submission throws RejectedExecutionException, which probe reports as busy.
     */
    private val probes = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.SECONDS,
        ArrayBlockingQueue(1),
        { runnable -> Thread(runnable, "map-network-probe").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy(),
    )
    /**
     * Reads go through the synchronized current and writes go through the synchronized stop. Each
     * loop keeps the value it saw at launch as its token.
     */
    private var generation: Long = 0
    private var job: Job? = null
    /**
     * start compares this id to decide whether the running loop can be kept.
     */
    private var providerId: String? = null

    @Synchronized
    private fun current(token: Long) = token == generation

    /**
     * Both checks run at call time, so a line formatted before stop or before the toggle flips is
     * dropped.
     */
    private fun emit(token: Long, line: String) {
        if (current(token) &&
            SettingsStore.requirePrefs().getBoolean("debug_log_enabled", false)
        ) SessionManager.logDebug(line)
    }

    /**
     * Blocks the caller until the probe answers, fails or hits the four-second wait, then returns
     * a one-line summary.
     */
    private fun probe(network: Network): String {
        val result = try {
            probes.submit(Callable {
                val t0 = SystemClock.elapsedRealtime()
                val addresses = try {
                    network.getAllByName(HOST).size
                } catch (e: Exception) {
                    // A DNS failure ends the probe early, so no HTTPS attempt is made without an
                    // address.
                    return@Callable "dns=${e.javaClass.simpleName} https=not-tested"
                }
                var connection: HttpURLConnection? = null
                try {
                    connection = network.openConnection(URL(HTTPS_URL)) as HttpURLConnection
                    // Connect and read each get 1.5 s, which keeps the HEAD request within the
                    // outer four-second wait unless DNS was slow.
                    connection.connectTimeout = 1_500
                    connection.readTimeout = 1_500
                    // A redirect is reported as its status code instead of being followed to
                    // another host.
                    connection.instanceFollowRedirects = false
                    connection.requestMethod = "HEAD"
                    val status = connection.responseCode
                    "dns=ok($addresses) https=$status elapsed=${SystemClock.elapsedRealtime() - t0}ms"
                } catch (t: Exception) {
                    "dns=ok($addresses) https=${t.javaClass.simpleName}"
                } finally {
                    connection?.disconnect()
                }
            })
        } catch (_: RejectedExecutionException) {
            // This happens when the worker and the queue slot are both still occupied by earlier
            // probes.
            return "busy (previous DNS/probe still pending)"
        }
        // This default stays in place only when the wait times out.
        var value = "timeout=${NETWORK_PROBE_TIMEOUT_MS}ms dns/https stage unknown"
        try {
            value = try {
                result.get(4L, TimeUnit.SECONDS)
            } catch (_: TimeoutException) {
                value
            } catch (t: Exception) {
                "probe=${t.javaClass.simpleName}"
            }
        } finally {
            // cancel(true) interrupts the worker if it is still running. purge removes cancelled
            // tasks so the single queue slot is free for the next probe.
            result.cancel(true)
            probes.purge()
        }
        return value
    }

    private suspend fun snapshot(context: Context, map: MapProvider, token: Long, networks: Boolean) {
        // Without a ConnectivityManager the tick logs nothing.
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return
        val boundNetwork = connectivity.boundNetworkForProcess
        val activeNetwork = connectivity.activeNetwork
        val allNetworks = connectivity.allNetworks.toList()
        // Only the three listed modes are reported, and null or any other value becomes unknown.
        val privateDns = Settings.Global.getString(context.contentResolver, "private_dns_mode")
            ?.takeIf { it in listOf("off", "opportunistic", "hostname") } ?: "unknown"
        // Other providers get null, so their line prints null for state and maneuver.
        val guidance = NavigationState.currentGuidance()
            .takeIf { map == MapProvider.AMAP }
        val vpnPresent = allNetworks.any { network ->
            connectivity.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
        emit(token, "MAP-NET: processBound=$boundNetwork appActive=$activeNetwork privateDns=$privateDns vpn=$vpnPresent")
        emit(token, "MAP-NAV: provider=${map.id} guidanceState=${guidance?.state} maneuver=${guidance?.maneuver}; route/position rendering unknown; callback is not internet proof")

        // Picks the first network that has both cellular transport and internet capability.
        val cellular = allNetworks.firstOrNull { network ->
            connectivity.getNetworkCapabilities(network)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true &&
                    connectivity.getNetworkCapabilities(network)
                        ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        }
        // Order is bound, active, then cellular. distinct removes repeats, so a bound network that
        // is also active is listed once.
        val selected = listOfNotNull(boundNetwork, activeNetwork, cellular).distinct()
            .take(NETWORKS_PER_TICK)
        for (network in selected) {
            val capabilities = connectivity.getNetworkCapabilities(network)
            val links = connectivity.getLinkProperties(network)
            // VPN is checked first, so a VPN carried over cellular is labelled VPN.
            val transport = when {
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true -> "VPN"
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "CELLULAR"
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "WIFI"
                else -> "OTHER"
            }
            // This is null when link properties are missing. A default route whose gateway is null
            // does not count as present.
            val gateway = links?.routes?.any { it.isDefaultRoute && it.gateway?.isAnyLocalAddress == false }
            val privateDnsActive = links?.isPrivateDnsActive
            emit(token, "MAP-NET: network=$network transport=$transport validated=${capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)} internet=${capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)} dnsCount=${links?.dnsServers?.size} gatewayPresent=$gateway privateDnsActive=$privateDnsActive")
        }

        // On non-network ticks this branch logs nothing. On network ticks without Shizuku it logs
        // one unavailable line.
        if (!networks || !ShizukuTools.isGranted()) {
            if (networks) emit(token, "MAP-LOC: shell unavailable; systemDefault/GPS cache unknown")
        } else {
            // Each shell query is capped at four seconds.
            val defaultNetwork = ShizukuTools.execSuspend("dumpsys connectivity | head -n 30", 4_000L)
            emit(token, "MAP-NET: systemDefault=${MapDiagnosticText.systemDefault(defaultNetwork.out)} shellExit=${defaultNetwork.code}")
            val location = ShizukuTools.execSuspend("dumpsys location | head -n 240", 4_000L)
            emit(token, "MAP-LOC: ${MapDiagnosticText.location(location.out, map.packageName, SystemClock.elapsedRealtime())} shellExit=${location.code}; system cache, not map-consumption confirmation")
        }
        if (networks) for (network in selected) {
            // Probes come last and each one blocks. Checking cancellation and the token before
            // each probe stops a superseded loop from starting more.
            coroutineContext.ensureActive()
            if (!current(token)) return
            // The probe runs on a daemon thread and is cancelled after one
            // bounded HTTPS attempt.
            emit(token, "MAP-PROBE: network=$network ${probe(network)}; one public host only, not all-app connectivity proof")
        }
    }

    /**
     * Synchronized with stop and current, so generation and job change together.
     */
    @Synchronized
    fun start(context: Context, provider: MapProvider, display: Int, presentation: MapPresentation, carMode: Boolean) {
        // Turning logging off also ends any loop that is already running.
        if (!SettingsStore.requirePrefs().getBoolean("debug_log_enabled", false)) {
            stop(); return
        }
        SessionManager.logDebug(
            "MAP-SCENE: attached provider=${provider.id} display=$display mode=$presentation carMode=$carMode; rendered route/car marker not observable"
        )
        // The scene line above is still logged on every call, even when the existing loop is kept.
        if (job?.isActive == true && providerId == provider.id) return
        stop()
        // The token is captured after stop's increment, so it stays current until the next stop.
        val token = generation
        providerId = provider.id
        // The loop holds the application context rather than the caller's context.
        val appContext = context.applicationContext
        job = scope.launch {
            var tick = 0
            while (isActive) {
                // Stop sampling once superseded or once debug logging is turned off.
                if (!current(token) ||
                    !SettingsStore.requirePrefs().getBoolean("debug_log_enabled", false)
                ) return@launch
                try {
                    // Ticks 0, 4 and 8 set networks to true, so the first tick already runs shell
                    // queries and probes.
                    val networks = tick++ % 4 == 0
                    snapshot(appContext, provider, token, networks)
                } catch (t: CancellationException) {
                    // Cancellation is rethrown so the loop exits instead of logging it as a
                    // snapshot error.
                    throw t
                } catch (t: Exception) {
                    emit(token, "MAP-DIAG: snapshot error=${t.javaClass.simpleName}")
                }
                // delay is also a cancellation point, so a cancelled job ends here between ticks.
                delay(NETWORK_INTERVAL_MS)
            }
        }
    }

    @Synchronized
    fun stop() {
        // The increment comes first, so code already running with the old token goes silent even
        // before cancellation reaches it.
        generation++
        job?.cancel(); job = null; providerId = null
    }
}
