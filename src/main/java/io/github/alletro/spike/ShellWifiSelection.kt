/*
 * Lets the shell pick the Wi-Fi network for an active network request owned by another app. The
 * request is identified by that app's uid and the target SSID, with an optional BSSID. start()
 * builds one lease of local closures that share flags, registers a reflective
 * NetworkRequestMatchCallback, and picks the strongest matching scan result through the system's
 * user-selection callback. Every step re-checks the lease token, so work left over from a replaced
 * or stopped lease does nothing. The lease ends by timeout, owner death, abort, a connect result
 * or an error, and stop() returns its summary.
 */
package io.github.alletro.spike

import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import dumpsys.isOwnedActiveRequest
import java.lang.reflect.Proxy
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import app.carplay.discovery.ConnectAttempt
import wifi.FactoryState
import app.carplay.discovery.SavedNetwork

internal class ShellWifiSelection {

    /**
     * Flags are written from the worker thread and read by stop(), so they are volatile. result
     * stays "unreported" unless a connect result, an abort or a callback error sets it.
     */
    class SelectionEvidence {
        @Volatile var callbackReady = false
        @Volatile var targetSeen = false
        @Volatile var selected = false
        @Volatile var result = "unreported"

        fun summary(): String =
            "OK Wi-Fi selector released callback_ready=$callbackReady target_seen=$targetSeen " +
                "select_called=$selected result=$result"
    }

    /**
     * Holds everything stop() needs to undo one start(): the death link, the registered callback
     * and the recovery attempt, keyed by token.
     */
    data class Lease(
        val token: String,
        val binder: IBinder,
        val death: IBinder.DeathRecipient,
        val wifi: WifiManager,
        val callbackType: Class<*>,
        val callback: Any,
        val recovery: ConnectAttempt,
        val evidence: SelectionEvidence
    )

    /**
     * There is one thread, and it is also the executor for the registered callback. Retries, polls
     * and system callbacks therefore run one at a time. The thread is a daemon so it does not keep
     * the process alive.
     */
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "car-wifi-selection").apply { isDaemon = true }
    }
    private var lease: Lease? = null
    /**
     * Keeps the token and summary of the last lease that ended. A repeated stop() with that token
     * then returns the same summary instead of SKIP.
     */
    private var lastClosed: Pair<String, String>? = null

    @Synchronized
    fun start(owner: IBinder, token: String, ssid: String, bssid: String, uid: Int): String {
        // Any running lease is stopped before the arguments are checked, so even a rejected
        // start() leaves no selection active.
        lease?.let { stop(it.token) }
        // Android application uids start at 10000, so lower uids are refused.
        if (token.isBlank() || ssid.isBlank() || uid < 10_000) return "ERR invalid Wi-Fi selection scope"
        return try {
            val (wifi) = ShellCarWifi.managers()
            val recovery = ConnectAttempt()
            val evidence = SelectionEvidence()
            val callbackType =
                Class.forName("android.net.wifi.WifiManager\$NetworkRequestMatchCallback")
            val factory = FactoryState()
            var selectionCallback: Any? = null
            var selected = false
            var registered = false
            // lateinit is needed because the proxy's onAbort branch refers to register before
            // register is assigned.
            lateinit var register: () -> Unit

            // A SecurityException is logged and rethrown, so the recovery step that called this
            // fails as a whole.
            fun savedNetworks(): List<WifiConfiguration> =
                try {
                    wifi.configuredNetworks ?: emptyList()
                } catch (e: SecurityException) {
                    Log.w("AlleTro", "WIFI-SELECT: saved network permission denied; handoff unavailable")
                    throw e
                }

            fun chooseNetwork(
                rawResults: List<ScanResult>,
                cached: Boolean,
                minTimestampMillis: Long = 0L
            ) {
                // In a local function, this is the ShellWifiSelection instance, the same monitor
                // used by the @Synchronized start and stop.
                synchronized(this) {
                    // Once selected is set, every later call returns here, so select is invoked at
                    // most once per lease.
                    if (lease?.token != token || selected) return

                    // Cached results must be recent (at most 30 s old) and not older than the given start time.
                    val results = rawResults.filter {
                        // ScanResult.timestamp is in microseconds since boot, so dividing by 1000
                        // matches elapsedRealtime. For example, with now at 100000 ms, a timestamp
                        // of 85000000 µs is 15000 ms old and kept, while 60000000 µs is 40000 ms
                        // old and dropped.
                        it.SSID == ssid && (bssid.isBlank() || it.BSSID.equals(bssid, ignoreCase = true)) &&
                            (!cached || (SystemClock.elapsedRealtime() - it.timestamp / 1_000L in 0L..30_000L &&
                                it.timestamp / 1_000L >= minTimestampMillis))
                    }
                    // targetSeen can become true before the selection callback exists; it records
                    // that the target was visible.
                    if (results.isNotEmpty()) evidence.targetSeen = true
                    if (selectionCallback == null) return
                    // Without a requested BSSID, a cached pick is only made when exactly one AP matches.
                    if (cached && bssid.isBlank() && results.map { it.BSSID.lowercase() }.distinct().size != 1) return
                    // level is in dBm, so -45 wins over -70.
                    val target = results.maxByOrNull { it.level } ?: return

                    // Ownership is checked through dumpsys immediately before select, while the
                    // lock is held.
                    if (!activeRequestOwned(uid, ssid)) return
                    Class.forName("android.net.wifi.WifiManager\$NetworkRequestUserSelectionCallback")
                        .getMethod("select", WifiConfiguration::class.java)
                        .invoke(
                            selectionCallback,
                            WifiConfiguration().apply {
                                // WifiConfiguration expects a quoted SSID. The BSSID pins the
                                // chosen access point.
                                SSID = "\"$ssid\""
                                BSSID = target.BSSID
                            }
                        )
                    // This is set only after select returns. If invoke throws, selected stays
                    // false and the exception reaches the caller.
                    selected = true
                    evidence.selected = true
                    Log.i("AlleTro", "WIFI-SELECT: selected own local-only request uid=$uid cached_exact_ap=$cached")
                }
            }

            // Re-reads cached scans every 400 ms while the lease is live, unselected and before
            // the deadline. Only results newer than startedMillis qualify; an 8 s window gives
            // about 20 polls.
            fun pollRecovery(startedMillis: Long, deadlineMillis: Long) {
                worker.schedule(
                    Runnable {
                        synchronized(this) {
                            if (lease?.token == token && !selected && SystemClock.elapsedRealtime() < deadlineMillis) {
                                try {
                                    chooseNetwork(wifi.scanResults, cached = true, minTimestampMillis = startedMillis)
                                } catch (e: SecurityException) {
                                    Log.w("AlleTro", "WIFI-SELECT: recovery scan permission denied")
                                } catch (e: Exception) {
                                    Log.w("AlleTro", "WIFI-SELECT: recovery scan read failed ${e.javaClass.simpleName}")
                                }
                                // The chain ends once selected is set, the deadline passes or the
                                // lease changes, because the reschedule sits inside the guard.
                                if (!selected) pollRecovery(startedMillis, deadlineMillis)
                            }
                        }
                    },
                    400,
                    TimeUnit.MILLISECONDS
                )
            }

            // Runs once, 2 s after the selection callback arrives. It acts only if nothing was
            // selected by then, handing recovery.tryConnect lambdas for its checks and Wi-Fi
            // actions.
            fun armRecovery() {
                worker.schedule(
                    Runnable {
                        synchronized(this) {
                            if (lease?.token == token && !selected && selectionCallback != null) {
                                try {
                                    val startedMillis = SystemClock.elapsedRealtime()
                                    val started = recovery.tryConnect(
                                        ssid,
                                        {
                                            // Guard lambda: the lease must still be current and
                                            // unselected, and the app must still own an active
                                            // request.
                                            lease?.token == token && !selected && selectionCallback != null &&
                                                activeRequestOwned(uid, ssid)
                                        },
                                        {
                                            // The saved network currently connected instead of the target, if any.
                                            val info = wifi.connectionInfo
                                            val current = info.ssid.trim('"')
                                            // connectionInfo reports an unquoted "<unknown ssid>" when
                                            // not connected. In that case, or when already on the
                                            // target, there is no other network to hand off from.
                                            if (current == ssid || info.ssid == "<unknown ssid>") {
                                                null
                                            } else {
                                                // The networkId is captured here so the mapped
                                                // entries can be matched again by id and SSID.
                                                // singleOrNull yields null when zero or several
                                                // distinct entries remain.
                                                val networkId = info.networkId
                                                savedNetworks()
                                                    .filter {
                                                        it.networkId == info.networkId && it.SSID?.trim('"') == current
                                                    }
                                                    .map {
                                                        SavedNetwork(
                                                            it.networkId,
                                                            current,
                                                            it.javaClass.getField("allowAutojoin").getBoolean(it)
                                                        )
                                                    }
                                                    .filter { it.id == networkId && it.ssid == current }
                                                    .distinct()
                                                    .singleOrNull()
                                            }
                                        },
                                        { previous: SavedNetwork ->
                                            val info = wifi.connectionInfo
                                            // Reports whether the device is still on that saved
                                            // network, by both id and SSID.
                                            info.networkId == previous.id &&
                                                info.ssid.trim('"') == previous.ssid
                                        },
                                        { previous: SavedNetwork, allow: Boolean ->
                                            if (savedNetworks().any {
                                                    // Autojoin is toggled only if the network is still
                                                    // saved. allowAutojoin is called reflectively
                                                    // because it is not public API.
                                                    it.networkId == previous.id &&
                                                        it.SSID?.trim('"') == previous.ssid
                                                }
                                            ) {
                                                WifiManager::class.java.getMethod(
                                                    "allowAutojoin",
                                                    Int::class.javaPrimitiveType,
                                                    Boolean::class.javaPrimitiveType
                                                ).invoke(wifi, previous.id, allow)
                                            }
                                        },
                                        { wifi.disconnect() },
                                        {
                                            // Logs whether startScan accepted the scan request.
                                            Log.i(
                                                "AlleTro",
                                                "WIFI-SELECT: bounded other-WiFi handoff; scan_requested=${wifi.startScan()}"
                                            )
                                        }
                                    )
                                    // Polling starts only if tryConnect reports that it started.
                                    if (started) pollRecovery(startedMillis, startedMillis + 8_000L)
                                } catch (e: Exception) {
                                    // Reflective calls wrap failures in InvocationTargetException,
                                    // so the cause's class is logged.
                                    Log.w(
                                        "AlleTro",
                                        "WIFI-SELECT: handoff recovery failed ${(e.cause ?: e).javaClass.simpleName}"
                                    )
                                }
                            }
                        }
                    },
                    2_000L,
                    TimeUnit.MILLISECONDS
                )
            }

            // Implements the hidden NetworkRequestMatchCallback interface through a dynamic proxy.
            val callback = Proxy.newProxyInstance(
                callbackType.classLoader,
                arrayOf(callbackType)
            ) { proxy, method, args ->
                try {
                    // The dynamic proxy routes every interface method through this handler by
                    // name.
                    when (method.name) {
                        "onUserSelectionCallbackRegistration" -> {
                            // factory.ready makes any later register() call end the lease instead
                            // of retrying.
                            factory.ready = true
                            selectionCallback = args?.getOrNull(0)
                            evidence.callbackReady = selectionCallback != null
                            Log.i("AlleTro", "WIFI-SELECT: own selection callback ready; bounded recovery armed")
                            armRecovery()
                            // With a pinned BSSID, recent cached scans may allow an immediate
                            // pick. Otherwise the code waits for onMatch.
                            if (!bssid.isBlank()) {
                                try {
                                    chooseNetwork(wifi.scanResults, cached = true)
                                } catch (e: SecurityException) {
                                    Log.w(
                                        "AlleTro",
                                        "WIFI-SELECT: cached scan permission denied; wait for owned onMatch callback"
                                    )
                                }
                            }
                            null
                        }

                        "onMatch" -> {
                            // The argument is unchecked, so filterIsInstance drops any element
                            // that is not a ScanResult.
                            val scanResults = args?.getOrNull(0) as? List<*>
                            chooseNetwork(scanResults?.filterIsInstance<ScanResult>() ?: emptyList(), cached = false)
                            null
                        }

                        "onAbort" -> {
                            // An abort before the callback was ready is treated as the request not
                            // yet active, and registration is retried while attempts remain. Any
                            // other abort ends the lease.
                            if (!factory.ready && factory.attempts < factory.maxAttempts) {
                                Log.i("AlleTro", "WIFI-SELECT: factory not active yet; bounded registration retry")
                                worker.schedule(Runnable { register() }, 150, TimeUnit.MILLISECONDS)
                            } else {
                                evidence.result = "factory_abort"
                                Log.i("AlleTro", "WIFI-SELECT: active request ended")
                                stop(token)
                            }
                            null
                        }

                        "onUserSelectionConnectSuccess", "onUserSelectionConnectFailure" -> {
                            evidence.result =
                                if (method.name == "onUserSelectionConnectSuccess") "connect_success" else "connect_failure"
                            Log.i("AlleTro", "WIFI-SELECT: ${method.name}")
                            stop(token)
                            null
                        }

                        "toString" -> "AlleTroWifiSelection"
                        "equals" -> proxy === args?.getOrNull(0)
                        "hashCode" -> System.identityHashCode(proxy)
                        else -> null
                    }
                } catch (e: Exception) {
                    // Any exception in a callback ends the lease with result callback_error.
                    evidence.result = "callback_error"
                    Log.w("AlleTro", "WIFI-SELECT: callback failed ${(e.cause ?: e).javaClass.simpleName}")
                    stop(token)
                    null
                }
            }

            // Registers the match callback once the own request is active, within the factory's attempt budget.
            register = {
                synchronized(this) {
                    // Calls that belong to a stopped or replaced lease are ignored.
                    if (lease?.token == token) {
                        // Every call uses up one attempt, including calls that only reschedule
                        // while ownership is not yet visible. For example, with maxAttempts 3 the
                        // fourth call stops the lease, as does any call after factory.ready.
                        val allowed = if (!factory.ready && factory.attempts < factory.maxAttempts) {
                            factory.attempts++
                            true
                        } else {
                            false
                        }
                        if (!allowed) {
                            stop(token)
                        } else if (!activeRequestOwned(uid, ssid)) {
                            // The app's request is not active yet, so the code checks again in 150
                            // ms.
                            worker.schedule(Runnable { register() }, 150, TimeUnit.MILLISECONDS)
                        } else {
                            try {
                                // The previous registration of this same proxy is removed before
                                // registering again.
                                if (registered) wifi.javaClass.getMethod(
                                    "unregisterNetworkRequestMatchCallback",
                                    callbackType
                                ).invoke(wifi, callback)
                                // Passing worker as the Executor makes system callbacks run on the
                                // selection thread.
                                wifi.javaClass.getMethod(
                                    "registerNetworkRequestMatchCallback",
                                    Executor::class.java,
                                    callbackType
                                ).invoke(wifi, worker, callback)
                                registered = true
                            } catch (e: Exception) {
                                Log.w(
                                    "AlleTro",
                                    "WIFI-SELECT: registration failed ${(e.cause ?: e).javaClass.simpleName}"
                                )
                                stop(token)
                            }
                        }
                    }
                }
            }
            // If the owner's process dies, the lease for this token is stopped.
            val death = IBinder.DeathRecipient { stop(token) }
            // The lease is set before linkToDeath, so a failure there can still be cleaned up by
            // stop(token) in the catch.
            lease = Lease(token, owner, death, wifi, callbackType, callback, recovery, evidence)
            owner.linkToDeath(death, 0)
            worker.execute { register() }
            // Hard cap: the lease ends 60 s after start, whatever its state.
            worker.schedule(Runnable { stop(token) }, 60, TimeUnit.SECONDS)
            "OK shell selector armed; await own factory request before registration"
        } catch (e: Exception) {
            // Tears down any partly built lease. If no lease was set, stop returns SKIP, and that
            // result is discarded.
            stop(token)
            "ERR Wi-Fi selector ${(e.cause ?: e).javaClass.simpleName}: ${(e.cause ?: e).message?.take(160)}"
        }
    }

    @Synchronized
    fun stop(token: String): String {
        // A stale token never touches the current lease.
        val active = lease?.takeIf { it.token == token }
        if (active == null) {
            lastClosed?.takeIf { it.first == token }?.second?.let { return it }
            return "SKIP Wi-Fi selector inactive"
        }
        // Clearing the lease first makes callbacks that are waiting on the monitor see a different
        // token and return.
        lease = null
        // Each teardown step is wrapped separately, so one failure does not skip the others.
        runCatching { active.recovery.cancel() }.onFailure {
            Log.w("AlleTro", "WIFI-SELECT: previous autojoin restore failed ${it.javaClass.simpleName}")
        }
        runCatching { active.binder.unlinkToDeath(active.death, 0) }
        runCatching {
            active.wifi.javaClass.getMethod(
                "unregisterNetworkRequestMatchCallback",
                active.callbackType
            ).invoke(active.wifi, active.callback)
        }
        // The summary is remembered so that later stop calls with this token return it.
        return active.evidence.summary().also { lastClosed = token to it }
    }

    companion object {
        /** Reads `dumpsys wifi` and reports whether an active network request of [uid] targets [ssid]. */
        fun activeRequestOwned(uid: Int, ssid: String): Boolean {
            // -t 2 limits dumpsys to two seconds, and stderr is merged so the read drains both
            // streams.
            val process = ProcessBuilder("/system/bin/dumpsys", "-t", "2", "wifi")
                .redirectErrorStream(true)
                .start()
            try {
                // any stops reading at the first matching line.
                return process.inputStream.bufferedReader().use { reader ->
                    reader.lineSequence().any { isOwnedActiveRequest(it, uid, ssid) }
                }
            } finally {
                // The process is destroyed even after an early match or a read failure.
                process.destroy()
            }
        }
    }
}
