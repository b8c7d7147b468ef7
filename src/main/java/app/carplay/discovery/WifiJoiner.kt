/*
 * Joins the device to one car hotspot through a Wi-Fi network specifier request and keeps the
 * resulting network in a single shared slot. acquireNetwork checks the credentials, reuses a
 * tracked network for the same SSID, checks a local-network hint and optional Shizuku readiness,
 * then runs the join action on the IO dispatcher. acquireNetworkWithSpecifier reserves the slot's
 * pending callback under lock before calling requestNetwork, can arm a shell-side Wi-Fi selection,
 * waits on a latch in 200 ms steps until the deadline, then re-checks candidates for up to 3 s.
 * Once the request is submitted, each exit clears the pending flag, releases any shell selection
 * and finishes diagnostics, and every null or rejected result leaves a reason in lastError.
 * bindNetwork and hasUsableAddress share one acceptance rule: Wi-Fi transport only, and an
 * unvalidated internet network only when the slot tracks it.
 */
package app.carplay.discovery

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Binder
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.util.Log
import app.bluetooth2.CarPlayUtils
import app.bluetooth2.PacketUtils
import io.github.alletro.spike.SpikeShell
import java.net.Inet4Address
import java.net.Inet6Address
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import rikka.shizuku.Shizuku
import app.flow.NetworkSlot

/**
 * log receives each diagnose message with a prefix; featureGate is read just before each slot
 * reservation, and a false result ends the round without calling requestNetwork.
 */
internal class WifiJoiner(
    val context: Context,
    private val log: (String) -> Unit,
    featureGate: () -> Boolean,
    idSource: () -> Any?,
) {

    /**
     * Used for the request itself, process binding, and every capability and link-property query
     * in this class.
     */
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // 单槽 + pending 预留：任何获取路径进入 requestNetwork 前必须预留槽位。
    val networkSlot = NetworkSlot()
    /**
     * Set only after bindProcessToNetwork returns true, so a failed bind keeps the previous value;
     * acquireNetwork also falls back to it when the slot holds no network.
     */
    val boundNetwork = AtomicReference<Network?>(null)
    private val featureGate: () -> Boolean = featureGate
    val idSource: () -> Any? = idSource

    // 最近一次入网失败或需等待的原因；每轮 acquireNetwork 开始时清空。
    @Volatile
    var lastError: String? = null

    /**
     * Serializes binding, slot reservation plus requestNetwork, and currentNetwork resolution;
     * acquireNetworkWithSpecifier takes this lock before networkSlot's monitor, and code that
     * needs both should keep that order.
     */
    val lock = Any()

    // 传给 Shell 侧 Wi-Fi 选择的令牌。
    private val token = Binder()

    // 当前已交给 Shell 做 Wi-Fi 选择的请求标识；释放时清空。
    val requestId = AtomicReference<String?>(null)

    // 本次入网的热点（SSID、密码）；isDifferentHotspot 据此判断是否换了热点。
    @Volatile
    var savedHotspot: Pair<String, String>? = null

    /**
     * 申请连接指定车机热点的专用局域网；返回 [Joined]、[JoinPending]、[JoinRejected]
     * 或入网流程的结果。
     */
    suspend fun acquireNetwork(
        targetSsid: String?,
        psk: String,
        throttle: suspend () -> Network?,
        notify: suspend () -> Network?,
        onSession: () -> Any?,
    ): Any? {
        // Cleared first so a reason left over from an earlier round is never reported for this
        // one.
        lastError = null

        // 密码不足 8 位（空密码的开放网络除外）时无法按 WPA2 构造网络指定符。
        if (psk.length in 1..7) {
            lastError = "热点密码不足 8 位，无法按 WPA2 入网"
            return JoinRejected
        }

        // 已连上的同一车机热点直接复用。
        val existing = synchronized(networkSlot) { networkSlot.network } ?: boundNetwork.get()
        if (existing != null && isTrackedNetwork(existing) && !isDifferentHotspot(targetSsid)) {
            // An address that is not ready yet yields JoinPending rather than a second request, so
            // the existing connection is left alone.
            return if (hasUsableAddress(existing)) {
                Joined(existing)
            } else {
                lastError = "已连接同一车机热点，等待网络属性或地址就绪；不重复入网"
                JoinPending
            }
        }

        // Checked only after the reuse step, so a null target can still reuse a tracked network
        // but can never start a new request.
        if (targetSsid.isNullOrBlank()) {
            lastError = "热点名称或密码无法构造有效入网请求；保留现有连接"
            return JoinRejected
        }

        // 先试构造一次网络指定符，确认凭据有效。
        try {
            // The built specifier is discarded; the builder throws IllegalArgumentException on an
            // invalid SSID or passphrase, so bad credentials stop here before any request.
            WifiNetworkSpecifier.Builder().apply {
                setSsid(targetSsid)
                // 空密码提交开放热点请求，否则按 WPA2 规格提交。
                if (psk.isNotEmpty()) setWpa2Passphrase(psk)
            }.build()
        } catch (e: IllegalArgumentException) {
            lastError = "热点名称或密码无法构造有效入网请求；保留现有连接"
            return JoinRejected
        }

        // A non-null hint is treated as a blocking reason: it becomes lastError and the round
        // returns JoinPending.
        val hasPermission = CarPlayUtils.localNetworkHint(context)
        if (hasPermission != null) {
            lastError = hasPermission
            return JoinPending
        }

        // runCatching turns a missing binder or any thrown error into false, so a device without
        // Shizuku simply skips this step.
        val shizukuInitiallyReady = runCatching {
            Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)

        if (shizukuInitiallyReady) {
            withContext(Dispatchers.IO) { WifiJoinerCoroutine(this@WifiJoiner) }
        }

        Log.i(TAG, "申请 AlleTro 专用局域网；不保存系统热点，不接管其它 App 默认网络")

        // Checked again because the IO step above may have changed Shizuku's state; when it is not
        // ready no AP hint exists and the request runs without an exact access point.
        val shizukuAllowsFirstRequest = runCatching {
            Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)
        val apHint = if (shizukuAllowsFirstRequest) {
            withContext(Dispatchers.IO) { JoinRunner(targetSsid, onSession).run() } as WifiApHint?
        } else {
            null
        }

        // 扫描期间若已连上车机热点则直接返回。
        coroutineContext.ensureActive()
        (notify() as Network?)?.let {
            diagnose("复核扫描期间已连接的车机热点，跳过 requestNetwork")
            return Joined(it)
        }

        // Without a hint, frequency and age are logged as the fallback values 0 and -1.0.
        diagnose("scan_hint=${apHint != null} freq=${apHint?.frequency ?: 0} age_s=${apHint?.ageSeconds ?: -1.0}; no AP address logged")
        // Stored before the join runs, so isDifferentHotspot compares later rounds with this SSID
        // even if the join fails.
        savedHotspot = Pair(targetSsid, psk)

        return withContext(Dispatchers.IO) { NetworkJoinAction(this@WifiJoiner, targetSsid, apHint, throttle, psk).run() }
    }

    /**
     * Returns true at once when both the stored network and the process binding already match;
     * otherwise the network must pass the shared acceptance rule before the process is bound to
     * it.
     */
    private fun bindNetwork(network: Network, allowUnvalidateCandidate: Boolean): Boolean {
        synchronized(lock) {
            if (boundNetwork.get() == network && connectivityManager.boundNetworkForProcess == network) return true
            // 只接受 Wi-Fi；带 INTERNET 但未验证的网络仅在允许未验证候选或属于本槽位时接受。
            val caps = connectivityManager.getNetworkCapabilities(network)
            // For example, a Wi-Fi with INTERNET but without VALIDATED that the slot does not
            // track is refused unless allowUnvalidateCandidate is true, while a Wi-Fi without
            // INTERNET is accepted either way.
            val isPreservedPrivateWifi = allowUnvalidateCandidate || isTrackedNetwork(network)
            if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                    !isPreservedPrivateWifi)
            ) {
                Log.w(TAG, "拒绝复用未验证的系统互联网 Wi-Fi；必须通过局域网请求连接")
                return false
            }
            val bound = connectivityManager.bindProcessToNetwork(network)
            if (bound) boundNetwork.set(network)
            return bound
        }
    }

    suspend fun acquireNetworkWithSpecifier(
        request: NetworkRequest,
        specifier: WifiNetworkSpecifier,
        targetSsid: String,
        apHint: WifiApHint?,
        timeoutMs: Long,
        throttle: suspend () -> Network?,
    ): Network? {
        // Handed to the callback; the wait loop below ends early once it reaches zero.
        val done = CountDownLatch(1)
        val callbackNetwork = AtomicReference<Network?>(null)
        val callbackUnavailable = AtomicBoolean(false)
        val startedAt = SystemClock.elapsedRealtime()

        val diagnostics = WifiDiagnostics(context, targetSsid, ::diagnose)

        // 本轮尚未定案；所有收尾路径都会将其关闭。
        val pending = AtomicBoolean(true)

        val callback = WifiNetworkCallback(this, callbackNetwork, diagnostics, done, callbackUnavailable, pending, targetSsid)
        diagnostics.log("request timeout_ms=$timeoutMs exact_ap=${apHint != null}")
        // A framework failure is only reported while this round is still pending. Reports that
        // arrive after the round has settled are ignored.
        val stillPending = { pending.get() }

        val wifiManager = diagnostics.wifiManager
        // Read only for the log; null when the call throws.
        val importance = runCatching {
            ActivityManager.RunningAppProcessInfo().also(ActivityManager::getMyMemoryState).importance
        }.getOrNull()
        diagnostics.log(
            "request_context sdk=${Build.VERSION.SDK_INT} process_importance=$importance " +
                "wifi_enabled=${wifiManager?.let { runCatching { it.isWifiEnabled }.getOrNull() }} " +
                "local_only_multi_sta=${wifiManager?.let { runCatching { it.isStaConcurrencyForLocalOnlyConnectionsSupported }.getOrNull() }}",
        )
        diagnostics.logSystemState()
        diagnostics.logScanCache("before_request")
        // addLocalOnlyConnectionFailureListener exists from API 34; the executor runs each report
        // inline on the thread that delivers it, and the removal action is stored on diagnostics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && wifiManager != null) {
            // 注册失败只记录，连接主路径照常继续。
            try {
                val failureListener = FailureReporter(stillPending, specifier, diagnostics)
                wifiManager.addLocalOnlyConnectionFailureListener(Executor { it.run() }, failureListener)
                diagnostics.listener = { wifiManager.removeLocalOnlyConnectionFailureListener(failureListener) }
                diagnostics.log("framework_failure_listener=registered")
            } catch (e: RuntimeException) {
                diagnostics.log("framework_failure_listener=unavailable error=${e.javaClass.simpleName}")
            }
        } else {
            diagnostics.log("framework_failure_listener=unsupported")
        }
        try {
            coroutineContext.ensureActive()
            synchronized(lock) {
                // 请求已失效或槽位已被占用时不预留、不申请，只上报失效。
                val reserved = featureGate() && synchronized(networkSlot) {
                    val free = !networkSlot.closed && networkSlot.pendingCallback == null
                    if (free) networkSlot.pendingCallback = callback
                    free
                }
                // Nothing was registered, so only the pending flag and diagnostics need closing
                // here.
                if (!reserved) {
                    pending.set(false)
                    diagnostics.finish()
                    lastError = "本轮热点请求已失效"
                    return null
                }
                connectivityManager.requestNetwork(request, callback, timeoutMs.toInt())
            }
            diagnostics.log("request_submitted")
        } catch (e: Throwable) {
            withdrawRequest(callback)
            pending.set(false)
            diagnostics.log("request_exception=${e.javaClass.simpleName}")
            diagnostics.finish()
            if (e is CancellationException) throw e
            lastError = "requestNetwork 抛异常：${e.javaClass.simpleName}: ${e.message}"
            Log.i(TAG, "specifier requestNetwork 失败：${e.message}")
            return null
        }

        val deadline = SystemClock.uptimeMillis() + timeoutMs
        val shizukuReady = runCatching {
            Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)
        val verified: Network?
        try {
            val shellConnected = SpikeShell.isConnected()
            if (shizukuReady && shellConnected) {
                val id = diagnostics.requestId
                // Stored before the selection starts, so releaseSelection can match this id later.
                requestId.set(id)
                val result = SpikeShell.startWifiSelection(
                    token, id, targetSsid, apHint?.bssid.orEmpty(), Process.myUid(),
                )
                diagnostics.log("selection=shell armed=${"OK" in result}")
                // 选择期间槽位已易主或请求标识已变化时，立即撤销本次选择。
                if (networkSlot.currentCallback() !== callback || requestId.get() != id) {
                    SpikeShell.stopWifiSelection(id)
                }
            } else {
                // 审批弹窗仅系统可见，这里只记录当时的条件。
                diagnostics.log("selection=system shizuku_ready=$shizukuReady shell_connected=$shellConnected approval_ui=unobservable")
            }
            // Each 200 ms wait also checks cancellation, and system state is logged about every 2
            // s; with a 30 000 ms timeout that is up to about 150 waits and 15 snapshots.
            var nextSnapshot = SystemClock.elapsedRealtime() + 2_000L
            while (SystemClock.uptimeMillis() < deadline) {
                coroutineContext.ensureActive()
                if (done.await(200, TimeUnit.MILLISECONDS)) break
                if (SystemClock.elapsedRealtime() >= nextSnapshot) {
                    diagnostics.logSystemState()
                    nextSnapshot = SystemClock.elapsedRealtime() + 2_000L
                }
            }
            // Capped to 0..3000 ms: with timeout 30 000 ms, a latch released at 5 000 ms gives 3
            // 000, at 28 500 ms gives 1 500, and past 30 000 ms gives 0.
            val remainingMs = (timeoutMs - (SystemClock.elapsedRealtime() - startedAt)).coerceIn(0L, 3_000L)
            // 在剩余时间内复核候选网络；槽位易主后不再复核。
            val stillRequested = { networkSlot.currentCallback() === callback }
            // Uses the callback's network when it already has a usable address, otherwise asks the
            // caller-supplied throttle.
            val probe: suspend () -> Network? = {
                callbackNetwork.get()?.takeIf { hasUsableAddress(it) } ?: throttle()
            }
            val clock = SystemClock::elapsedRealtime
            val pollStart = clock()
            // With no time left, awaitWifiRequest is used; otherwise the polling loop runs until
            // withTimeoutOrNull ends it with null.
            verified = if (remainingMs <= 0L) {
                PacketUtils.awaitWifiRequest(stillRequested, probe) as Network?
            } else {
                withTimeoutOrNull(remainingMs) { pollingLoop(clock, pollStart, remainingMs, stillRequested, probe) }
            }
            if (verified != null) {
                // source is request_callback when the verified network is the one the callback
                // delivered, otherwise existing_wifi.
                diagnostics.log("verified=true handle=${verified.networkHandle} source=${if (callbackNetwork.get() == verified) "request_callback" else "existing_wifi"} unavailable=${callbackUnavailable.get()}")
            }
        } catch (e: CancellationException) {
            withdrawRequest(callback)
            pending.set(false)
            releaseSelection(diagnostics.requestId)
            diagnostics.finish()
            throw e
        } catch (e: Exception) {
            withdrawRequest(callback)
            lastError = "入网状态复核异常：${e.javaClass.simpleName}"
            diagnose("verification exception=${e.javaClass.simpleName}")
            pending.set(false)
            releaseSelection(diagnostics.requestId)
            diagnostics.finish()
            return null
        } catch (e: Throwable) {
            pending.set(false)
            releaseSelection(diagnostics.requestId)
            diagnostics.finish()
            throw e
        }
        pending.set(false)
        releaseSelection(diagnostics.requestId)
        diagnostics.finish()
        if (verified != null) return verified

        // After a failed verification, the slot's network is tried before the callback's, and
        // either is returned if its address is now usable.
        val candidate = synchronized(networkSlot) { networkSlot.network } ?: callbackNetwork.get()
        if (candidate != null && hasUsableAddress(candidate)) return candidate
        val caps = candidate?.let(connectivityManager::getNetworkCapabilities)
        val properties = candidate?.let(connectivityManager::getLinkProperties)
        val addresses = properties?.linkAddresses.orEmpty()
        val hasWifiTransport = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        val observedInternet = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        val validated = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        val v4Count = addresses.count { it.address is Inet4Address }
        val v6Count = addresses.count { it.address is Inet6Address }
        val diagnosticSummary = "wifi=$hasWifiTransport internet=$observedInternet validated=$validated " +
            "v4_count=$v4Count v6_count=$v6Count"
        diagnostics.log("verified=false candidate=${candidate != null} $diagnosticSummary")
        // The request is withdrawn before the reason is chosen, so a failed round leaves no
        // pending callback in the slot.
        withdrawRequest(callback)
        lastError = if (candidate != null) {
            "系统已返回 Wi-Fi 网络，但地址或局域网能力未就绪；请确认系统中的车机 Wi-Fi 连接状态"
        } else {
            val elapsed = SystemClock.elapsedRealtime() - startedAt
            val unavailable = callbackUnavailable.get()
            val wifiEnabled = isWifiEnabled()
            val elapsedMsg = elapsed.coerceAtLeast(0L)
            val timing = "耗时=${elapsedMsg}ms，onUnavailable=$unavailable"
            // Order decides the message: Wi-Fi off first, then near timeout, then onUnavailable;
            // with timeout 30 000 ms and 29 200 ms elapsed, the timeout message wins even when
            // onUnavailable is true.
            when {
                !wifiEnabled ->
                    "Wi-Fi 开关已关闭（$timing）；请开启 Wi-Fi 后重试"
                elapsedMsg >= timeoutMs - 1_000L ->
                    "车机 Wi-Fi 入网超时（$timing）；请保持 AlleTro 在前台并确认系统连接提示，检查热点是否开启；可先在系统 Wi-Fi 中连接车机热点后重试"
                unavailable ->
                    "系统未能完成车机 Wi-Fi 请求（$timing）；可能被拒绝或连接失败，不能仅凭此回调判定原因；请在前台确认连接提示或先在系统 Wi-Fi 中连接车机热点"
                else ->
                    "未取得车机 Wi-Fi 网络句柄（$timing）；请确认热点连接后重试"
            }
        }
        return null
    }

    // 仅当槽位仍挂着该回调且尚未取得网络时撤回请求。
    fun withdrawRequest(callback: ConnectivityManager.NetworkCallback?) {
        if (callback == null) return
        val withdrawn = synchronized(networkSlot) {
            if (networkSlot.pendingCallback === callback && networkSlot.network == null) {
                networkSlot.pendingCallback = null
                true
            } else {
                false
            }
        }
        if (withdrawn) {
            diagnose("withdraw_request reason=cancel_pending")
            runCatching { connectivityManager.unregisterNetworkCallback(callback) }
        }
    }

    /**
     * Writes to logcat and to the injected log, which gets the WIFI-JOIN prefix.
     */
    fun diagnose(message: String) {
        Log.i(TAG, message)
        log("WIFI-JOIN: $message")
    }

    /**
     * A missing service or a thrown error both read as Wi-Fi off.
     */
    fun isWifiEnabled(): Boolean =
        runCatching {
            val hasDiagnostics = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            hasDiagnostics?.isWifiEnabled == true
        }.getOrDefault(false)

    fun isTrackedNetwork(network: Network): Boolean = networkSlot.isTracked(network)

    /**
     * Unlike bindNetwork there is no caller override: an unvalidated internet Wi-Fi passes only
     * when the slot tracks it. Example: a network whose only address is 169.254.x.x fails, while
     * one with 192.168.x.x or an fe80:: address passes.
     */
    fun hasUsableAddress(network: Network): Boolean {
        val caps = connectivityManager.getNetworkCapabilities(network)
        // 与 bindNetwork 同口径：未验证的互联网 Wi-Fi 只在属于本槽位时接受。
        val isPreservedPrivateWifi = isTrackedNetwork(network)
        if (caps == null ||
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                !isPreservedPrivateWifi)
        ) {
            return false
        }
        val properties = connectivityManager.getLinkProperties(network) ?: return false
        return properties.linkAddresses.any { linkAddress ->
            // IPv4 链路本地地址不算可用，IPv6 链路本地地址算。
            val allow =
                linkAddress.address.isAnyLocalAddress ||
                    linkAddress.address.isLoopbackAddress ||
                    linkAddress.address.isMulticastAddress ||
                    linkAddress.address !is Inet6Address && linkAddress.address.isLinkLocalAddress
            !allow
        }
    }

    /**
     * The slot decides which network to return and calls bindNetwork for it; holding lock keeps
     * binding from overlapping with a reservation.
     */
    fun currentNetwork(allowUnvalidatedCandidate: Boolean): Network? =
        synchronized(lock) {
            networkSlot.resolve(allowUnvalidatedCandidate) { bindNetwork(it, allowUnvalidatedCandidate) }
        }

    /**
     * Returns false when no hotspot is saved or the SSID is null or blank, so only a named SSID
     * that differs from the saved one counts as a change.
     */
    fun isDifferentHotspot(ssid: String?): Boolean {
        val saved = savedHotspot
        return saved != null && ssid != null && !ssid.isBlank() && ssid != saved.first
    }

    // 仅当标识仍是当前请求时释放 Shell 侧的 Wi-Fi 选择。
    fun releaseSelection(id: String?) {
        if (id == null) return
        // compareAndSet lets only one caller stop a given id, and does nothing once another round
        // has stored a different id.
        if (!requestId.compareAndSet(id, null)) return
        val result = runCatching { SpikeShell.stopWifiSelection(id) }.getOrNull()
        // Logged as unavailable when the call throws or its result lacks the expected release
        // text.
        val outcome = result?.takeIf { "OK Wi-Fi selector released" in it } ?: "unavailable"
        diagnose("request_id=$id selection_result=$outcome")
    }

    private companion object {
        /**
         * Tag for every logcat line written by this class.
         */
        const val TAG = "WifiJoiner"
    }
}
