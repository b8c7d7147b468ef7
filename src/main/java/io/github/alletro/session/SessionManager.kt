/*
 * Process-wide session hub. It holds the app context, the observable SessionSnapshot, the session
 * log and a supervisor coroutine scope, and it runs every connection attempt. beginAttempt opens
 * an attempt by advancing tokenGuard. connect then runs connectSession: get the car's Wi-Fi, wait
 * for the car's endpoint, open a control socket and start the native core. Callbacks compare their
 * attempt id with tokenGuard, so stale ones do nothing. releaseConnection undoes every per-attempt
 * resource, and postNotice turns a lost car network into at most five reconnects.
 */
package io.github.alletro.session

import android.app.Application
import android.content.Context
import app.bluetooth2.CarPlayUtils
import app.prefs.SettingsStore
import app.session.AudioStats
import app.session.Connected
import app.session.ConnectionLink
import app.session.Idle
import app.session.Negotiating
import app.session.PipelineDiagnostics
import app.session.SessionSnapshot
import app.session.VideoStats
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 会话中枢：全局 Context、会话状态、日志与协程作用域。
 * Also reached as AlleTroRepo, AppLog and SessionLog.
 */
object SessionManager {
    /** Java callers reach the object through this field. */
    @JvmField
    val instance: SessionManager = this

    /**
     * Only one older file is kept. attach renames the current file to .1 when it has grown past
     * LOG_ROTATE_BYTES.
     */
    private const val LOG_FILE = "alletro-session.log"
    private const val LOG_FILE_OLD = "alletro-session.log.1"
    /** The current log file is rotated to .1 once it grows past this size. */
    private const val LOG_ROTATE_BYTES = 512 * 1024L
    /** How many recent lines the UI keeps. */
    private const val RECENT_LOG_LINES = 400

    /**
     * Set by attach, or by startSession or prepare if still null. Many methods return early while
     * it is null.
     */
    @JvmField
    @Volatile
    var appContext: Context? = null

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope or its siblings.
     */
    @JvmField
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Serialises session start, stop and auto-mode changes. */
    @JvmField
    val mutex = Mutex()

    /**
     * The same Mutex as mutex, under a second name.
     */
    val sessionMutex: Mutex get() = mutex

    /**
     * Starting snapshot: idle, no target, logging on. attach then overwrites logRecording and
     * targetCar from the settings.
     */
    @JvmField
    val sessionState: MutableStateFlow<SessionSnapshot> = MutableStateFlow(
        SessionSnapshot(
            connectionAttemptId = 0L,
            pipeline = PipelineDiagnostics(),
            link = Idle,
            video = VideoStats(),
            audio = AudioStats(),
            shizukuReady = false,
            targetCar = null,
            degradedPermissionGranted = false,
            degradedLocationOn = false,
            degradedFirstConnectDone = false,
            logRecording = true,
            lastExportPath = null,
            recentLogs = emptyList(),
        )
    )

    // ---- log ----

    @JvmField
    val logLock = Any()

    /**
     * Created under logLock in attach and read under the same lock in appendLog. Until attach,
     * lines reach the screen only.
     */
    @JvmField
    @Volatile
    var logWriter: BufferedWriter? = null

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    @JvmField
    val timeFormat: ThreadLocal<SimpleDateFormat> =
        ThreadLocal.withInitial { SimpleDateFormat("HH:mm:ss.SSS", Locale.US) }

    /** While false, log lines still reach the screen but are not written to the log file. */
    @Volatile
    var debugLogEnabled: Boolean = true

    /** 进程启动时调用一次：记住 Context，打开日志文件。 */
    fun attach(app: Application) {
        val ctx = app.applicationContext
        appContext = ctx
        // Read before any log line is written, so even the first line of this run follows the
        // setting.
        debugLogEnabled = SettingsStore.requirePrefs().getBoolean("debug_log_enabled", true)
        sessionState.value = sessionState.value.copy(logRecording = debugLogEnabled, targetCar = SettingsStore.targetCarMac)
        // 未捕获的异常先写进会话日志，再交给原来的处理器。
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Skips wrapping when attach runs again and the handler is already installed.
        if (previous !is CrashLoggingHandler) {
            Thread.setDefaultUncaughtExceptionHandler(CrashLoggingHandler(previous))
        }
        synchronized(logLock) {
            val file = File(ctx.filesDir, LOG_FILE)
            // Rotation is checked only here, once per attach. The writer then appends to the file.
            if (file.length() > LOG_ROTATE_BYTES) file.renameTo(File(ctx.filesDir, LOG_FILE_OLD))
            logWriter = BufferedWriter(FileWriter(file, true))
        }
        // The host cache and the saved pause are restored before the network callback, so an early
        // network change sees them.
        CarPlayUtils.hostCache = BluetoothConnectionHandler()
        autoConnectPause.restore()
        val cm = ctx.getSystemService(android.net.ConnectivityManager::class.java)
        // A repeated attach unregisters the previous callback first, so only one network-change
        // callback stays registered.
        networkChange?.let { old -> runCatching { cm?.unregisterNetworkCallback(old) } }
        networkChange = NetworkChangeCallback().also { cm?.registerNetworkCallback(carNetworkRequest(), it) }
        log("APP: 进程启动 pid=${android.os.Process.myPid()}")
    }

    /** 记一行日志：带时间戳进入界面的近期日志，记录开启时也写入日志文件。 */
    @JvmStatic
    fun log(message: String) {
        // For example, "12:03:04.567  SESSION: …", with two spaces between the time and the
        // message.
        val line = (timeFormat.get()?.format(Date()) ?: "") + "  " + message
        // Keeps the newest 400 lines: adding the 401st drops the oldest.
        sessionState.update { it.copy(recentLogs = (it.recentLogs + line).takeLast(RECENT_LOG_LINES)) }
        // The on-screen copy is always kept. The file copy depends on debugLogEnabled.
        if (debugLogEnabled) appendLog(line)
    }

    @JvmStatic
    fun logWarning(message: String) = log("W/ $message")

    /** 把一行原样写入日志文件（不进入界面）。 */
    @JvmStatic
    fun appendLog(line: String) {
        synchronized(logLock) {
            // Before attach there is no writer, and the line goes nowhere.
            val writer = logWriter ?: return
            try {
                writer.write(line)
                writer.newLine()
                // Flushed after every line, so the file holds everything written so far even if
                // the process dies.
                writer.flush()
            } catch (_: java.io.IOException) {
                // A full or removed disk must not break the caller; the line stays on screen.
            }
        }
    }

    // ---- session start ----

    /** 已连上车机（正在推流）。 */
    fun isConnected(): Boolean = sessionState.value.link is Connected

    /** 正在协商连接。 */
    fun isConnecting(): Boolean = sessionState.value.link is Negotiating

    /**
     * 开始一次会话（[manual] 为首页「启动连接」，[source] 为发起者，[ssid] 为 Wi-Fi 恢复所在的车机网络）；
     * 返回的 Job 在这次启动处理完时结束。手动启动解除自动建链暂停；暂停期间的自动启动只记下原因，不开始会话。
     * 连接决策见 [startConnectionDecision]，连接流程见 [connect]。
     */
    fun startSession(ctx: Context, manual: Boolean = false, source: String = if (manual) "manual" else "auto", ssid: String? = null): Job {
        // A start from a component that never ran attach still sets the context.
        if (appContext == null) appContext = ctx.applicationContext
        if (manual) {
            // A manual start clears the pause. Automatic starts consult it, and remainingMs may
            // itself end a pause that has expired.
            autoConnectPause.end("手动启动")
        } else {
            val left = autoConnectPause.remainingMs()
            if (left > 0L) {
                // Rounds up to whole seconds, so 1,001 ms shows as 2 s.
                log("AUTO: 手动停止后暂停自动建链，还剩 ${(left + 999) / 1000} 秒——不开始会话（$source）")
                // Returns a Job that is already complete, so callers that join return at once.
                return Job().apply { complete() }
            }
        }
        // Only a retry keeps the consecutive reconnect count. Every other source resets it to 0.
        if (source != "retry") reconnectRetries.set(0)
        // Counts starts from a known Wi-Fi network. publishState resets the count once a session
        // connects.
        if (source == "known-wifi") synchronized(wifiHistoryLock) { wifiHistoryLock.attempts += 1 }
        // cancelAutoConnect reads this later to spare a connecting session that the user started
        // by hand.
        currentSource = source
        return scope.launch {
            log("SESSION: 收到开始会话请求（$source${ssid?.let { " $it" } ?: ""}，当前 ${sessionState.value.link}）")
            // The decision runs on the scope with transport policy "wifi" and the default failure
            // text. The returned Job ends when it returns.
            startConnectionDecision(manual, ctx.applicationContext, "wifi", "连接失败")
        }
    }

    /** 车机唤醒拉起的会话（前台服务，[StartSessionTask]）：为车机 [deviceId] 开始会话。 */
    suspend fun startSession(sessionId: Long, context: Context, deviceId: String) =
        initializeContext(context, "车机 $deviceId", false, sessionId)

    /**
     * 唤醒后的启动（关联车机出现时 [ContextInitCoroutine]）：记住 Context、重读条件；[attemptId] 仍是当前
     * 尝试时以 [source] 开始会话，等这次启动处理完。
     */
    suspend fun initializeContext(context: Context, source: String, manual: Boolean, attemptId: Long) {
        // prepare runs first, so the context and the degraded conditions are fresh before the
        // attempt check.
        prepare(context)
        // A newer attempt since the wake-up drops this start.
        if (attemptId != attempt) return
        log("SESSION: 开始会话（$source）")
        // Joins the started job, so the caller resumes only when the start has been handled.
        startSession(context, manual, source).join()
    }

    // ---- phone UI ----

    /** 必需的运行时权限是否都已授予（附近设备，以及按系统版本需要的定位、通知）。 */
    fun permissionsGranted(): Boolean {
        val ctx = appContext ?: return false
        return app.util.PermissionHelper.getMissingPermissionGroups(ctx).isEmpty()
    }

    /** 权限或系统开关变化后重读降级条件（权限齐全、系统定位开启）与 Shizuku 是否就绪，写回会话状态。 */
    fun refresh(context: Context?) {
        // The passed context wins over appContext. With neither, nothing is refreshed.
        val ctx = context?.applicationContext ?: appContext ?: return
        val location = ctx.getSystemService(android.location.LocationManager::class.java)
        val locationOn = location != null && androidx.core.location.LocationManagerCompat.isLocationEnabled(location)
        val granted = app.util.PermissionHelper.getMissingPermissionGroups(ctx).isEmpty()
        val shizuku = shizuku.shell.ShizukuTools.getStatus(ctx) == shizuku.shell.ShizukuPhase.Ready
        // All three values are written in one copy, so the home screen never sees a partial
        // refresh.
        sessionState.value = sessionState.value.copy(degradedPermissionGranted = granted, degradedLocationOn = locationOn, shizukuReady = shizuku)
    }

    /** 停止会话：放下连接，链路回到未连接（已没有会话时不再记日志）。首页「停止」走 [stop]。 */
    fun stopSession(reason: String? = null) {
        // With no session and no connect job, it only marks stopped and releases quietly. There is
        // no log line and no state change.
        if (sessionState.value.link == Idle && connectJob == null) {
            stopped = true
            releaseConnection()
        } else {
            stopWithReason(reason ?: "user", autoDisconnect = false, manualStop = false)
        }
    }

    /** 停止请求的拆除（[StopSessionCoroutine]）：记下原因，放下连接，链路回到未连接，不再自动重连。 */
    fun stopWithReason(reason: String, autoDisconnect: Boolean, manualStop: Boolean) {
        log("SESSION: 停止会话（$reason）manual=$manualStop autoDisconnect=$autoDisconnect")
        // stopped stays true until connect clears it. probeHostsForAirplayStop reads it to end
        // probes.
        stopped = true
        releaseConnection()
        // Idle is published after the release, so the home screen changes only once the resources
        // are gone.
        publishState(Idle)
    }

    /** 本次运行临时使用的蓝牙地址；保存手动地址时清除（null）。 */
    @Volatile
    var addressOverride: String? = null

    fun setOverride(address: String?) {
        addressOverride = address
    }

    /**
     * 保存目标车机（蓝牙 MAC 与名称）；MAC 为空时清除目标。格式不对的 MAC 不保存，返回 false。
     */
    fun saveTarget(mac: String?, name: String?): Boolean {
        // A blank MAC clears the target. A non-blank MAC that parseBssid rejects returns false and
        // saves nothing.
        val normalized = if (mac.isNullOrBlank()) null else app.carplay.discovery.NetworkUtils.parseBssid(mac) ?: return false
        // Both keys go into one edit, so the name never outlives the MAC. A blank name is stored
        // as null.
        app.prefs.SettingsStore.requirePrefs().edit()
            .putString("target_car_mac", normalized)
            .putString("target_car_name", if (normalized == null) null else name?.takeIf { it.isNotBlank() })
            .apply()
        sessionState.value = sessionState.value.copy(targetCar = normalized)
        // The observation manager reloads, so the car watch follows the new target.
        app.prefs.ObservationManager.refresh()
        log("TARGET: 目标车机 ${normalized ?: "未指定"}")
        return true
    }

    /** 设置改变后重启进行中的会话（停止再开始）；没有会话时什么也不做。 */
    fun restart(reason: String?, context: Context?) {
        // Only restarts while a session is negotiating or connected. The new start is automatic,
        // so an active pause can block it.
        if (!isActive()) return
        val ctx = context ?: appContext ?: return
        // Stops first, so isActive is false by the time startSession runs.
        stopSession(reason ?: "restart")
        startSession(ctx)
    }

    // ---- start ----

    /** 会话进行中（协商中或已连接）。 */
    fun isActive(): Boolean = isConnecting() || isConnected()

    /** 本次会话车机开启了导航（路线引导）；由连接流程置位，会话结束时清除。 */
    @Volatile
    var navigationEnabled: Boolean = false

    fun isNavigationEnabled(): Boolean = navigationEnabled

    /** 调试日志：只在开启调试日志记录（debug_log_enabled）时记下。 */
    fun logDebug(message: String) {
        // Goes through log, so with the flag on the line appears both on screen and in the file.
        if (debugLogEnabled) log(message)
    }

    // ---- session engine ----

    /**
     * 车机的 CarWith 结构化导航正在使用：导航已开启，且已给原生核心发过导航 token
     * （此时引导取 NavigationStateEncoder 的缓存）。
     */
    fun isNavigationActive(): Boolean =
        isNavigationEnabled() && synchronized(app.navigation.NavigationStateEncoder.cache) { app.navigation.NavigationStateEncoder.cache.token != 0L }

    /** 车机经 Wi-Fi iAP2 按下的 HID 键：[current] 仍成立（会话未换、未停）时交给音乐桥执行对应的媒体动作。 */
    fun startAudio(usage: Int, current: () -> Boolean) {
        // Without a context the key is dropped. The current check is passed through to the music
        // bridge.
        val ctx = appContext ?: return
        io.github.alletro.carui.MusicBridge.onCarMediaKey(ctx, usage, current)
    }

    /** 原生核心的事件处理者；原生会话开始前经 RustCoreBridge.setListener 装上。 */
    @JvmField
    val rustListener: io.github.alletro.core.RustCoreBridge.EventListener = RustListener()

    /** 原生会话在运行（已启动、尚未结束）。 */
    @JvmField
    val running = java.util.concurrent.atomic.AtomicBoolean(false)

    /** 当前连接尝试的编号（tokenGuard.currentId）。 */
    val attempt: Long get() = synchronized(tokenGuard) { tokenGuard.currentId }

    /** 当前尝试的令牌：currentId 为当前尝试，旧尝试的回调据此作废。 */
    internal val tokenGuard = TokenGuard()

    /** 本次原生会话的取消句柄；首个终态（failed/ended/error）赢得取消。 */
    @JvmField
    val cancelToken = java.util.concurrent.atomic.AtomicReference<CancelToken?>(null)

    /** 已结束的最新管线代数；更旧或相同代数的管线报告不再采纳。 */
    @JvmField
    val latestGeneration = java.util.concurrent.atomic.AtomicLong(0L)

    /**
     * Attempts are added at the front, so firstOrNull is the newest attempt.
     */
    @JvmField
    internal val tracker = AttemptTracker()
    internal val latencyStats = LatencyStats()

    /**
     * Last playing state reported for car audio, shared across components.
     */
    @Volatile
    var lastAudioPlaying = false

    /** 真正连上车机（原生报告 connected）。 */
    @Volatile
    var connected = false

    /**
     * Set once the session is live and cleared by endSession and restartSession. It is exposed as
     * active.
     */
    @Volatile
    var sessionLive = false

    /** 车机控制键被屏蔽（此时也不启动车机 UI）。 */
    @Volatile
    var consoleKeysBlocked = false

    /** 车机身份：本轮凭证、ACL 广播地址。 */
    @Volatile
    var credentialIdentity: String? = null

    /**
     * The car address taken from the ACL broadcast. identitySource compares against it third.
     */
    @Volatile
    var aclIdentity: String? = null

    /** 蓝牙 iAP2 传输（自动模式等车机时换上）。 */
    @Volatile
    var transport: app.iap2.TransportManager? = null

    /** 会话绑定的网络与其名称。 */
    @Volatile
    var currentNetwork: android.net.Network? = null

    /**
     * Rebuilt for each car network by useCarNetwork.
     */
    @Volatile
    var networkName: String? = null

    @Volatile
    var fallbackNetworkName: String? = null

    /** 本次会话的车机身份文件位置（连接成功后复原其备份）。 */
    @Volatile
    var backupLocation: Location? = null

    /**
     * Held until the first frame, then saved. It is cleared by whoever saves it.
     */
    @Volatile
    internal var pendingPhoneIdentity: PendingPhoneIdentity? = null

    /** 车机 UI 的启动任务；每次连接至多一个。 */
    @Volatile
    var startJob: Job? = null

    /**
     * For example, ATTEMPT#3 for the third attempt of this process.
     */
    fun currentAttemptLabel(): String = "ATTEMPT#$attempt"

    /** 更新界面上的连接状态。 */
    fun publishState(link: ConnectionLink) {
        // A Connected link also resets the count of Wi-Fi resume attempts.
        sessionState.update { it.copy(link = link) }
        if (link is Connected) synchronized(wifiHistoryLock) { wifiHistoryLock.attempts = 0 }
    }

    /** 车机身份地址的来源说明（与配对日志同一顺序）。 */
    fun identitySource(mac: String): String = when {
        // Checked in this order, ignoring case. A MAC that matches none of them is credited to the
        // target setting.
        mac.equals(transport?.remoteMacAddress, true) -> "iAP2 对端"
        mac.equals(credentialIdentity, true) -> "凭证"
        mac.equals(aclIdentity, true) -> "ACL 广播"
        else -> "目标车机设置"
    }

    /** 网络诊断：是否 Wi-Fi 与默认路由网关。 */
    fun describeNetwork(context: Context, network: android.net.Network): String {
        // A missing connectivity service gives a fixed text instead of throwing.
        val manager = context.getSystemService(android.net.ConnectivityManager::class.java) ?: return "无网络服务"
        val wifi = NetworkInfoProbe(manager, 0).invoke(network)
        val gateway = NetworkInfoProbe(manager, 1).invoke(network) as java.net.InetAddress?
        return "wifi=$wifi gateway=${gateway?.hostAddress ?: "无"}"
    }

    /** 车机身份文件丢失而备份在时，从备份复原。 */
    fun restoreBackup(location: Location) {
        // Restores only when the live file is missing and a .bak exists. An existing file is never
        // overwritten, and a copy failure is only logged.
        val backup = File(location.file.path + ".bak")
        if (!location.file.exists() && backup.exists()) {
            runCatching { backup.copyTo(location.file) }
                .onFailure { log("SESSION: 身份备份复原失败：${it.message}") }
        }
    }

    /**
     * 启动原生会话：把 [rustListener] 装给原生核心，再调用 nativeStart（[id] 为这一轮尝试，
     * 不给时开一轮新尝试）。连接流程（找车机、加入热点、控制连接）在这之前完成，这里只做原生一步。
     */
    fun startNative(
        configJson: String,
        controlFd: Int,
        sockets: io.github.alletro.core.RustCoreBridge.SocketProvider? = null,
        id: Long = beginAttempt(),
        listener: io.github.alletro.core.RustCoreBridge.EventListener = rustListener,
    ): Boolean {
        // running is true from before nativeStart. If the start fails it is reset and the link
        // becomes Failed.
        running.set(true)
        io.github.alletro.core.RustCoreBridge.setListener(listener)
        // The listener is installed before nativeStart, so events emitted during the start reach
        // it.
        val started = io.github.alletro.core.RustCoreBridge.nativeStart(configJson, controlFd, sockets)
        if (!started) {
            running.set(false)
            // The core did not take the control fd it was handed, so it is closed here.
            runCatching { android.os.ParcelFileDescriptor.adoptFd(controlFd).close() }
            publishState(app.session.Failed("原生会话未能启动"))
        }
        // Returning false only reports the failure. Releasing the rest of the attempt is left to
        // the caller's path.
        return started
    }

    /** 当前会话的发起者（startSession 的 source：manual、auto、retry、known-wifi…）。 */
    @Volatile
    var currentSource: String = "auto"

    /**
     * 车机局域网请求丢失时结束会话（[runWifiLeaseWatchdog]）：与车机网络丢失同一路，开着自动连接时重连；
     * [clearFailures] 时连续重连的计数清零。
     */
    fun endSession(clearFailures: Boolean, source: String, reason: String) {
        // This overload, with parameters (Boolean, String, String), feeds postNotice. The one with
        // (Boolean, Long, String) ends a native session.
        if (clearFailures) reconnectRetries.set(0)
        // Whether to reconnect follows the auto-connect setting. sticky is always false here.
        postNotice("$reason（$source）", SettingsStore.isAutoConnectOnBt, false)
    }

    /** 原生会话已结束：只处理仍是当前尝试的结束，回到未连接。 */
    fun endSession(observed: Boolean, expectedIncarnation: Long, reason: String) {
        // A stale incarnation is ignored entirely, so an old core's end cannot reset a newer
        // attempt.
        if (!tokenGuard.isCurrent(expectedIncarnation)) return
        running.set(false)
        connected = false
        sessionLive = false
        // Cancels the pending car UI start. stopCarWith acts only if this attempt owns the source.
        startJob?.cancel()
        stopCarWith(expectedIncarnation)
        log("SESSION: 会话结束（$reason）observed=$observed")
        publishState(app.session.Idle)
    }

    /** 媒体会话失败：停掉这一轮原生会话，等车机重新邀请（仍是当前尝试时）。 */
    fun restartSession(reason: String, expectedIncarnation: Long) {
        // Ignored when the attempt is no longer current, like endSession.
        if (!tokenGuard.isCurrent(expectedIncarnation)) return
        connected = false
        sessionLive = false
        log("SESSION: 重启会话（$reason）")
        // Only the native core stops. The network, the control server and the attempt id remain,
        // and the state shows that the car is expected to invite again.
        io.github.alletro.core.RustCoreBridge.nativeStop()
        publishState(app.session.Negotiating("等待车机重新邀请"))
    }

    // ---- settings screens ----

    /** 日志仓库：界面持有的近期日志与落盘日志的读取（导出用）。 */
    @JvmField
    val logRepo = LogRepo()

    class LogRepo {
        /** 界面当前持有的近期日志。 */
        fun lines(): List<String> = sessionState.value.recentLogs

        /**
         * 落盘日志全文：上一份轮转在前、当前在后，在 logLock 下先 flush 再读。读取失败时记一条警告；
         * 没有读到任何行（无 Context、无文件、读取失败）时回退为界面持有的近期日志。
         */
        fun allLinesRaw(): List<String> = synchronized(logLock) {
            // Read under logLock, so no append can interleave with the flush and the read.
            val lines = runCatching {
                logWriter?.flush()
                // With no context the result is an empty list, which then falls back to the
                // on-screen lines.
                val dir = appContext?.filesDir ?: return@runCatching emptyList()
                // The old file comes before the current one, so lines are in time order. A missing
                // file adds nothing.
                listOf(LOG_FILE_OLD, LOG_FILE).flatMap { name -> File(dir, name).let { if (it.exists()) it.readLines() else emptyList() } }
            }.getOrElse {
                // logWarning ends in appendLog, which takes logLock again. JVM monitors are
                // reentrant, so this does not block.
                logWarning("LOG: 读取保留历史失败 ${it.message}，回退当前环形日志")
                emptyList()
            }
            // Also falls back when both files exist but are empty.
            lines.ifEmpty { sessionState.value.recentLogs }
        }
    }

    // ---- pairing reset ----

    /** 清除配对身份时持有：连接检查与清理成一步，两次清除不会交错。 */
    @JvmField
    val sessionLock = java.util.concurrent.locks.ReentrantLock()

    /** 读取并改写目标车机时持有。 */
    @JvmField
    val stateLock = Any()

    /** 正在清除配对身份。 */
    @Volatile
    var pairingResetRunning = false
        /**
         * Changed only through setResetting.
         */
        private set

    fun setResetting(resetting: Boolean) {
        pairingResetRunning = resetting
    }

    /** 清除或释放之后：设置页按新的目标与车机表重读，权限等降级条件重查。 */
    fun releaseSession(context: Context) {
        // Re-reads the degraded conditions first, then reloads observation with the new target.
        refresh(context)
        app.prefs.ObservationManager.refresh()
    }

    /** 高级设置「清除全部配对身份」：返回给用户看的结果。 */
    suspend fun requestPairingReset(): String =
        kotlinx.coroutines.coroutineScope { PairingResetTask(null).execute(this) }

    // ---- auto-connect toggle ----

    /** 每次切换「上车自动连接」加一；过时的切换请求不再生效。 */
    @JvmField
    val sessionCounter = java.util.concurrent.atomic.AtomicLong(0L)

    /** 开启自动连接时发起的那次会话启动。 */
    @Volatile
    var autoConnectJob: Job? = null

    /** 首页「上车自动连接」开关：按顺序在 [scope] 上执行 [AutoConnectToggleTask]。 */
    fun setAutoConnectOnBt(context: Context, enabled: Boolean) {
        // Each toggle gets a larger counter value. The task compares it against sessionCounter so
        // that a superseded toggle has no effect.
        scope.launch(block = AutoConnectToggleTask(sessionCounter.incrementAndGet(), enabled, context.applicationContext))
    }

    /** 开启自动连接：应用自动模式（观察已关联车机的出现，等车机并发起一次会话启动）。 */
    fun triggerAutoConnect(context: Context, reason: String) {
        log("AUTO: $reason")
        // An earlier auto start is cancelled, so at most one auto start runs.
        autoConnectJob?.cancel()
        autoConnectJob = start(context)
    }

    /**
     * 关闭自动连接：取消恢复会话的唤醒闹钟与待开始的自动启动，停止等车机（监听、蓝牙 iAP2 传输、
     * 蓝牙观察）；自动发起、尚未连上的那次连接也停下。
     */
    fun cancelAutoConnect() {
        val ctx = appContext ?: return
        // A delay of 0 clears the wake alarm, as AutoConnectPause.end does.
        app.bluetooth2.PacketUtils.scheduleWakeAlarm(ctx, 0L)
        pendingStart?.cancel()
        pendingStart = null
        listening = false
        // The transport is stopped and dropped. The next startListening creates a fresh one.
        transport?.stop()
        transport = null
        // The car's hotspot came from the stopped transport: the next connect requests the car's Wi-Fi.
        endpointRef.set(null)
        stopAutoObservation()
        // Only an automatic start that is still connecting is stopped. A manual start or a
        // connected session keeps running.
        if (isConnecting() && currentSource != "manual") stopSession("自动连接已关闭")
        log("AUTO: 自动连接已关闭，停止等车机")
    }

    /** Whether [id] is still the current connection attempt. */
    fun isCurrentAttempt(id: Long): Boolean = attempt == id

    /** 当前连接尝试的编号（与 [attempt] 相同）。 */
    val currentAttempt: Long get() = attempt

    /**
     * Another name for attempt.
     */
    val currentAttemptId: Long get() = attempt

    /** 车机会话真正连上、尚未结束（connected 之后，ended 之前）。 */
    val active: Boolean get() = sessionLive

    // ---- navigation ----

    /** 地图 HUD 链路与其引导只在会话进行中（协商中或已连接）时工作。 */
    fun isEnabled(): Boolean = isActive()

    // ---- CarWith source ----

    /** 本轮 CarWith 入口已拉起，车机画布迟到时可重启入口（[CarWithRestartCheck]）。 */
    @Volatile
    var armed: Boolean = false

    /** 当前这次 CarWith 入口启动的时间戳；更新的启动或停止使旧的失效。 */
    @Volatile
    private var carWithStartedAt = 0L

    /** 原生核心为之准备了 CarWith 的那一轮尝试（0 为没有）；该轮会话结束时由 [stopCarWith] 停止。 */
    @Volatile
    private var carWithOwner = 0L

    /** 一轮会话结束：它拉起的 CarWith 源端随之停止，进行中的入口启动失效。 */
    fun stopCarWith(attempt: Long) {
        // Only the attempt that owns the source stops it. The ends of other attempts are ignored.
        if (carWithOwner != attempt) return
        carWithOwner = 0L
        // Zeroing the start time makes ensureGenerationCurrent false for any launch still in
        // flight.
        carWithStartedAt = 0L
        armed = false
        io.github.alletro.core.RustCoreBridge.nativeStopCarWith(attempt)
        log("CARWITH: 本轮连接结束，停止 CarWith attempt=$attempt")
    }

    /** [startedAt] 的 CarWith 启动仍是当前这次。 */
    fun ensureGenerationCurrent(startedAt: Long): Boolean = carWithStartedAt == startedAt

    /** 让原生核心准备接收 CarWith（带导航 token），再拉起 CarWith 入口（[restartCarWithEntry]）；返回各步结果。 */
    suspend fun startCarWithSource(attempt: Long, context: Context): String {
        // Disarmed before preparing, so a failed prepare leaves the source unarmed.
        armed = false
        val config = app.navigation.NavigationStateEncoder.withNavigationToken("{}")
        val prepared = io.github.alletro.core.RustCoreBridge.nativePrepareCarWith(config, attempt)
        // Without a prepared core nothing is launched, and the owner is not changed.
        if (!prepared) return "prepare=false"
        // Ownership is taken before the launch, so an attempt that ends during the launch still
        // stops the source.
        carWithOwner = attempt
        return "prepare=true ${restartCarWithEntry(attempt, context)}"
    }

    /** 经 Shizuku 拉起（或重新拉起）本机 CarWith 入口，不成时以本应用的 Context 直接启动；成功后本轮 [armed]。 */
    suspend fun restartCarWithEntry(attempt: Long, context: Context): String {
        // The wall-clock start time is this launch's generation. A later call or stopCarWith
        // replaces it.
        val startedAt = System.currentTimeMillis()
        carWithStartedAt = startedAt
        // Starts with the not-ready text. The launchers may replace it with their own outcome.
        val message = kotlin.jvm.internal.Ref.ObjectRef<String>().apply { element = "Shizuku 未就绪" }
        // The direct start runs only when the shell launch returns false, because ||
        // short-circuits.
        val launched = launchCarlifeActivity(startedAt, message) || startCarlifeActivity(context, message)
        // Armed only when the launch succeeded and the attempt is still current.
        armed = launched && isCurrentAttempt(attempt)
        return "launch=$launched ${message.element}"
    }

    // ---- wake-ups: the car's Bluetooth, companion presence, auto mode ----

    /** 自动模式在等车机：开始监听时置位，启动条件未满足时清除。 */
    @Volatile
    var listening = false

    fun setAutoStart(enabled: Boolean) {
        // Sets only the flag. Unlike startListening, it creates no transport and starts no
        // session.
        listening = enabled
    }

    /** 手动停止后的自动建链暂停（[AutoConnectPause]）。 */
    @JvmField
    val autoConnectPause = AutoConnectPause()

    /** 手动停止时会话还没连上。 */
    @Volatile
    var autoPaused = false

    /** 会话在工作：自动模式等车机中，或协商中、已连接；车机蓝牙与关联车机的唤醒只在此时拉起会话。 */
    fun isSessionActive(): Boolean = listening || isActive()

    /** 进行中（协商中或已连接）的会话数。 */
    fun activeCount(): Int = if (isActive()) 1 else 0

    /** 有进行中的会话（协商中或已连接）：手动停止只对它生效，自动模式保留它。 */
    fun hasActiveSession(): Boolean = isActive()

    /** 按当前设置应用自动模式（[AutoModeCoroutine]）：程序启动与开启「上车自动连接」时。 */
    fun start(context: Context): Job = scope.launch { AutoModeCoroutine(context.applicationContext).start() }

    /** 自动模式与蓝牙唤醒前：记住 Context，重读降级条件。 */
    fun prepare(context: Context) {
        // Keeps an existing context. Only the first caller sets it.
        if (appContext == null) appContext = context.applicationContext
        refresh(context)
    }

    /** 自动模式的蓝牙观察：ACL 连上时让出车机的音频配置文件（BluetoothGuard）。 */
    fun startAutoObservation(context: Context) = app.bluetooth.discovery.BluetoothGuard.start(context, ::log)

    fun stopAutoObservation() = app.bluetooth.discovery.BluetoothGuard.stop()

    /** 自动模式开始等车机：换上新的蓝牙 iAP2 传输（车机经 RFCOMM 接入），并开始一次会话。 */
    fun startListening() {
        // Set before the context check, so without a context listening stays true and nothing
        // starts.
        listening = true
        log("AUTO: 自动模式开启，等待车机")
        val ctx = appContext ?: return
        // The old transport is stopped and its endpoint dropped before the new transport starts.
        transport?.stop()
        endpointRef.set(null)
        // The new transport's listener is bound to the attempt id current at this moment.
        transport = app.iap2.TransportManager(::log).also { next ->
            next.listener = EndpointUpdate(next, attempt)
            next.start(ctx)
        }
        // Also starts a session at once. It is automatic, so an active pause applies.
        startSession(ctx)
    }

    /**
     * 蓝牙 iAP2 报告的车机端点（[EndpointUpdate] 交来）：只有当前传输的才并入 [endpointRef]；
     * 开启了自动连接时开始会话（standby-iap2）。
     */
    internal fun applyEndpoint(from: app.iap2.TransportManager, token: Long, endpoint: app.iap2.CarPlayEndpoint) {
        // Reports from a transport that has since been replaced are ignored.
        if (transport !== from) return
        // updateAndGet applies SessionStateUpdater to the stored endpoint atomically. The function
        // may run more than once when threads race.
        endpointRef.updateAndGet(SessionStateUpdater(endpoint, 1))
        val context = appContext ?: return
        // Without auto-connect, the endpoint is stored but no session starts.
        if (SettingsStore.isAutoConnectOnBt) {
            log("IAP2: 车机端点 ssid=${endpoint.ssid}，开始会话（standby-iap2）")
            startSession(context)
        }
    }

    /** 运行中的会话收到当前传输报告的端点（[ConnectionCallback]）：并入本轮待取的参数与 [endpointRef]。 */
    @JvmStatic
    @JvmName("handleEndpoint")
    internal fun handleEndpoint(from: app.iap2.TransportManager, id: Long, endpoint: app.iap2.CarPlayEndpoint) {
        // Wraps the call in an EndpointUpdate built for the given id and transport, and applies it
        // to the endpoint.
        EndpointUpdate(0, id, from).invoke(endpoint)
    }

    /** 会话进行中经蓝牙 iAP2 得知的车机热点与它所属的那一代（[ExpiredPauseUpdater] 更新）。 */
    @JvmField
    internal val selection = java.util.concurrent.atomic.AtomicReference<Pair<Long, app.carplay.discovery.BluetoothHotspot>?>(null)

    /** 会话的代：每次连接尝试一代（同 [attempt]），过时的蓝牙事件据此作废。 */
    val generation: Long get() = attempt

    val generationKey: Long get() = attempt

    /** 车机蓝牙事件的日志（同 [log]）。 */
    fun logMessage(message: String) = log(message)

    /** 连接流程各步的日志（同 [log]）。 */
    fun logHud(message: String) = log(message)

    /** 最近一条「车机蓝牙连上/断开」日志的设备与状态、时间（1.5 秒内不重复）。 */
    @Volatile
    var lastLogKey: String? = null

    /**
     * Paired with lastLogKey: the same key within 1.5 s of this time is not logged again.
     */
    @Volatile
    var lastLogTime = 0L

    /** 本轮 iAP2 锁定的车机蓝牙地址（ACL 连上的车机）。 */
    @Volatile
    var targetMac: String? = null

    /** Wi-Fi CarPlay 在推流（原生报告 connected 后）；ACL 退场时据此只暂停 RFCOMM 发送。 */
    @JvmField
    val wifiCarPlayActive = java.util.concurrent.atomic.AtomicBoolean(false)

    /** 已交给 Wi-Fi 的会话在等待接手。 */
    @Volatile
    var handoffPending = false

    /** 有一次连接尝试尚未有结果。 */
    @JvmField
    val pending = java.util.concurrent.atomic.AtomicBoolean(false)

    fun isPendingStart(): Boolean = pending.get()

    /** 会话保持（不因 ACL 退场结束）。 */
    @Volatile
    var sticky = false

    /** 当前蓝牙 iAP2 传输报告的车机端点（热点凭证、AirPlay 地址）。 */
    @JvmField
    internal val endpointRef = java.util.concurrent.atomic.AtomicReference<app.iap2.CarPlayEndpoint?>(null)

    /** 等待的车机热点关联（ACL 退场交 Wi-Fi 时）。 */
    @Volatile
    internal var pendingAssociation: app.carplay.discovery.Association? = null

    /** [key] 这一代经蓝牙 iAP2 得知的车机热点（车机蓝牙地址与 SSID）。 */
    internal fun hotspotForKey(key: Long): app.carplay.discovery.BluetoothHotspot? =
        selection.get()?.takeIf { it.first == key }?.second

    /** 手机当前的 Wi-Fi 是否连在车机热点上。 */
    internal fun associate(context: Context, hotspot: app.carplay.discovery.BluetoothHotspot): app.carplay.discovery.Association {
        @Suppress("DEPRECATION")
        val ssid = context.getSystemService(android.net.wifi.WifiManager::class.java)?.connectionInfo?.ssid?.trim('"')
        // The SSID is offered under the interface name wlan0.
        return hotspot.findAssociation(mapOf("wlan0" to ssid), null)
    }

    /** 手机当前有 Wi-Fi 网络。 */
    fun awaitWifi(context: Context): Boolean {
        val manager = context.getSystemService(android.net.ConnectivityManager::class.java) ?: return false
        // Checks only the default network's transports. No default network gives false.
        return manager.getNetworkCapabilities(manager.activeNetwork)
            ?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    /** ACL 事件开始的会话：[key] 这一代仍是当前代时开始会话。 */
    fun runAclSession(context: Context, reason: String, first: Boolean, key: Long) {
        // Events from an older generation are dropped.
        if (key != generationKey) return
        log("AUTO: $reason（first=$first），开始会话")
        startSession(context)
    }

    // ---- connect flow ----

    /** 连接决策一次只做一个（[startConnectionDecision] 全程持有）。 */
    @JvmField
    val connectionPolicyMutex = Mutex()

    /** 本进程已通过一次启动条件检查；之后的启动不再检查。 */
    @Volatile
    var isStartupReady = false

    /** 自动连接发起的那次启动还在进行。 */
    val autoConnectEnabled: Boolean get() = autoConnectJob?.isActive == true

    /** 正在协商连接。 */
    val connecting: Boolean get() = isConnecting()

    /** 连接失败：记日志并在首页显示原因。 */
    fun reportFailure(link: app.session.Failed) {
        log("SESSION: ✗ ${link.reason}")
        // The failure is logged before it is published, so the log holds the reason even if the
        // home screen changes again.
        publishState(link)
    }

    fun logStart(context: Context, reason: String) = log("SESSION: $reason")

    /** 手动启动时自动连接已在启动：不再另起一次，等它的结果。 */
    fun awaitStartup(context: Context) {
        log("SESSION: 自动连接正在启动，本次手动启动等它的结果")
    }

    /** 未发起连接时只准备自动连接：观察已关联的车机。 */
    fun prepareAutoConnectTransport(context: Context) {
        // Only refreshes the companion observation. No transport is started here.
        app.bluetooth2.CompanionHelper.refreshObservation(context)
    }

    /** 连接流程的协程（停止时取消）。 */
    @Volatile
    var connectJob: Job? = null

    /** 车机网络的请求回调（停止时撤回）。 */
    @Volatile
    var networkCallback: android.net.ConnectivityManager.NetworkCallback? = null

    /** 本次会话的控制 socket（停止时关闭）。 */
    @Volatile
    var controlSocket: java.net.Socket? = null

    /** 本次会话的车机端点与车机网络。 */
    @Volatile
    var endpoint: app.carplay.discovery.EndpointInfo? = null

    /** 请求车机网络的 ConnectivityManager（撤回请求用）。 */
    @Volatile
    var networkManager: android.net.ConnectivityManager? = null

    /** 每轮原生会话的视频代数；旧一轮的视频能力报告据此作废。 */
    @JvmField
    val currentVideoGeneration = java.util.concurrent.atomic.AtomicLong(0L)

    /** 本轮接收车机 `_carplay-ctrl` 邀请的服务。 */
    @Volatile
    var ctrlServer: app.carplay.discovery.CarPlayCtrlServer? = null

    /** 开一轮新的连接尝试，返回它的编号。 */
    fun beginAttempt(): Long = synchronized(tokenGuard) {
        // The counter only grows, so ids are unique within the process. The current id is always
        // the newest, and reopened is reset for it.
        tokenGuard.counter += 1L
        tokenGuard.currentId = tokenGuard.counter
        tokenGuard.reopened = false
        tokenGuard.currentId
    }

    /** 发起连接：开一轮新尝试，在 [scope] 上运行 [connectSession]（停止时取消）。 */
    fun connect(appContext: Context, transportPolicy: String, failureMessage: String) {
        // isActive reads the published link. A connect job still running without a Negotiating or
        // Connected link does not block a new connect.
        if (isActive()) {
            log("SESSION: 会话已在进行，不重复连接")
            return
        }
        // The new id becomes current before endAttempt, so endAttempt stamps the end of the
        // previous attempt's tracker entry. The new entry is then added at the front.
        val id = beginAttempt()
        // Clears an earlier stop, so probes and reconnects work again for this attempt.
        stopped = false
        // Stays true until the start job returns normally, or until releaseConnection clears it.
        pending.set(true)
        endAttempt()
        tracker.attempts.addFirst(Attempt(id, transportPolicy, app.headunit2.HeadUnitCatalog.current.id, android.os.SystemClock.elapsedRealtime()))
        publishState(Negotiating("加入车机 Wi-Fi"))
        // Kept so releaseConnection can cancel it.
        connectJob = scope.launch { connectSession(appContext, id, transportPolicy, failureMessage) }
    }

    /**
     * 连接流程：请求车机 Wi-Fi 网络（蓝牙 iAP2 给了车机热点凭证时由端点一步加入热点），再由
     * [CarPlaySessionTask] 等到车机端点（邀请、记忆端点、网关探测、mDNS、iAP2），在车机网络上
     * 建立控制 socket，再以启动 JSON 启动原生会话。失败时首页显示原因。
     */
    private suspend fun connectSession(appContext: Context, id: Long, transportPolicy: String, failureMessage: String) {
        try {
            // Auto mode's transport listens for the car; a manual start without it waits for Wi-Fi alone.
            val bluetooth = transport ?: app.iap2.TransportManager(::log)
            // Transport sessions above this baseline count as new in this attempt.
            sessionBaseline = bluetooth.sessionCount()
            // The default port is the profile's first fallback port, or 7000 when the profile
            // lists none.
            endpointCache = app.flow.EndpointCache(settings().airplayPorts.firstOrNull() ?: 7000)
            // Without hotspot credentials from Bluetooth, the car network is requested. A null
            // result fails the attempt only if no credentials arrived during the wait either,
            // because otherwise the endpoint step joins the hotspot.
            if (carHotspot() == null) {
                log("WIFI: ATTEMPT#$id 请求车机 Wi-Fi 网络（$transportPolicy）")
                val network = requestCarNetwork(appContext, id)
                if (network != null) useCarNetwork(appContext, network, null)
                else if (carHotspot() == null) throw java.io.IOException("车机 Wi-Fi 未在 60 秒内可用")
            }
            // The control server is reused across attempts until releaseConnection stops it. The
            // identity falls back from boundIdentity to the stable device id.
            val ctrl = ctrlServer ?: app.carplay.discovery.CarPlayCtrlServer(
                appContext, { boundIdentity ?: SettingsStore.getOrCreateStableDeviceId() }, ::log,
                app.bluetooth.SessionCallbackLambda(id, 4), { app.bluetooth2.CarPlayUtils.bluetoothDeviceName() },
            ).also { ctrlServer = it }
            publishState(Negotiating("等待车机开启 CarPlay"))
            val hotspotParams = java.util.concurrent.atomic.AtomicReference<app.iap2.CarPlayEndpoint?>(null)
            // The car has not come over Bluetooth iAP2 for a while: the discoverable fallback looks for it.
            val fallback = scope.launch {
                kotlinx.coroutines.delay(DISCOVERY_FALLBACK_MS)
                // The fallback runs only if the transport has a server and no session by then.
                // Whichever way the endpoint step ends, the finally cancels it.
                if (bluetooth.btServer != null && !bluetooth.isIap2Started()) {
                    BtDiscoveryFallbackTask(appContext, bluetooth, ctrl, 0, app.headunit2.HeadUnitCatalog.current, OUTBOUND_DELAY_MS).execute(this)
                }
            }
            val found = try {
                // Runs the endpoint search in its own scope, so its children have finished or
                // failed before this line returns.
                kotlinx.coroutines.coroutineScope { CarPlaySessionTask(appContext, ctrl, false, bluetooth, hotspotParams)(this) }
            } finally {
                fallback.cancel()
            }
            // The start job receives this attempt's id, so a newer attempt can be detected inside
            // it.
            val result = runSessionStartJob(appContext, found, id)
            pending.set(false)
            // While the session runs, the car's later endpoints over Bluetooth iAP2 update this attempt's parameters and hotspot.
            val callback = ConnectionCallback(id, bluetooth, hotspotParams, kotlinx.coroutines.channels.Channel<app.iap2.CarPlayEndpoint>(kotlinx.coroutines.channels.Channel.CONFLATED))
            // The endpoint listener is added only if the native core started. The CONFLATED
            // channel keeps only the newest pending endpoint.
            if (result.started) bluetooth.addEndpointListener({ callback.invoke(it) }, false)
        } catch (e: java.io.IOException) {
            // connectJob is cleared before failure runs, so the failure path does not cancel the
            // job it runs from.
            connectJob = null
            // Failure is handled on a new coroutine of the scope, not as a child of this job.
            // IOException and IllegalStateException are the only exceptions turned into a failure.
            scope.launch { failure(id, id, e.message ?: failureMessage, true) }
        } catch (e: IllegalStateException) {
            // The endpoint step ends this way when the car's hotspot refuses the join.
            connectJob = null
            scope.launch { failure(id, id, e.message ?: failureMessage, true) }
        }
    }

    /**
     * 车机端点找到之后（[runSessionStartJob]）：在车机网络上建立控制连接（连不上时重新发现），由
     * [AirPlaySessionStart] 经 [SessionGuardedCall.SendStart] 给出启动 JSON，再启动原生会话；原生事件经
     * [EngineEventListener] 只交给仍是当前尝试的 [NativeSessionListener]。
     */
    internal suspend fun connectProfile(context: Context, profile: app.iap2.CarPlayEndpoint): SessionStartResult {
        // The id is read once on entry. The listener and every later check use this value.
        val id = attempt
        // No car network means the attempt fails with the same text as a Wi-Fi timeout.
        val network = currentNetwork ?: throw java.io.IOException("车机 Wi-Fi 未在 60 秒内可用")
        val found = endpointInfo(profile, network)
        endpoint = found
        publishState(Negotiating("建立控制连接"))
        // openControl may return an endpoint it found again, and that endpoint replaces the first
        // in endpoint.
        val (target, fd) = openControl(context, found)
            ?: throw java.io.IOException("车机拒绝控制连接 ${found.host}:${found.port}")
        endpoint = target
        // The CarWith navigation token is a CarWith session's; with another source the car's guidance comes from the phone.
        if (!sessionSeed) synchronized(app.navigation.NavigationStateEncoder.cache) { app.navigation.NavigationStateEncoder.cache.token = 0L }
        // Shared with the start object. Its cancelJob completes with a detail when the native core
        // ends before the video channel is ready.
        val handle = CancelToken()
        val start = AirPlaySessionStart(
            target.host, target.port, networkName, ConnectedSessionSocket(HostPort(target.host, target.port), controlSocket), context,
            SettingsStore.getOrCreateStableDeviceId(), checkNotNull(ctrlServer), kotlin.jvm.internal.Ref.ObjectRef<app.iap2.CarPlayEndpoint>().apply { element = profile },
            transport ?: app.iap2.TransportManager(::log), fd, tracker.attempts.firstOrNull()?.started ?: android.os.SystemClock.elapsedRealtime(), handle,
        )
        val config = SessionGuardedCall.SendStart(id, start).invoke() as String
        // Each native start advances the video generation and stamps it on the shared
        // capabilities, so reports from an older start can be told apart.
        val videoGeneration = currentVideoGeneration.incrementAndGet()
        synchronized(SettingsStore.videoCapabilities) { SettingsStore.videoCapabilities.generation = videoGeneration }
        // EngineEventListener checks each native event against tokenGuard for this id before
        // passing it on.
        val listener = EngineEventListener(tokenGuard, id, NativeSessionListener(id, target, videoGeneration))
        val started = startNative(config, fd, SocketProvider(target), id, listener)
        if (started) scope.launch {
            // A terminal state before the video channel is ready takes the start's handle; the session ends with it.
            val detail = try {
                // Cancellation of cancelJob, as releaseConnection does, makes the watcher exit
                // without ending anything.
                handle.cancelJob.await()
            } catch (e: kotlinx.coroutines.CancellationException) {
                return@launch
            }
            // Clears cancelToken only while it still holds this handle, so a newer start's handle
            // stays in place.
            cancelToken.compareAndSet(handle, null)
            endSession(observed = true, expectedIncarnation = id, reason = detail)
        }
        // Also returned when the start failed, with started false, so the caller can skip the
        // endpoint listener.
        return SessionStartResult(started, target)
    }

    /** 原生启动前记下本轮到达 AIRPLAY_START。 */
    fun markRustStart(id: Long) = tracker.recordDetail(id, SessionKey.AIRPLAY_START)

    /** 这次启动以 CarWith 为车机画面来源（启动 JSON 的 carlife_source）。 */
    val sessionSeed: Boolean get() = SettingsStore.requirePrefs().getString("car_source", null) == "carwith"

    /** 会话车机网络历史上对应的车机蓝牙地址（连过这张车机 Wi-Fi 时）。 */
    val knownWifi: String? get() = networkName?.let { rememberedHotspot(it) }

    /** 本次会话的车机（其 Wi-Fi 名称），与记下的端点一起保存。 */
    @Volatile
    var airplayName: String? = null

    /** 车机端点（[CarPlaySessionTask] 给出）成为会话在车机网络上用的端点，按 CompositeFunction 的复制方式。 */
    private fun endpointInfo(found: app.iap2.CarPlayEndpoint, network: android.net.Network): app.carplay.discovery.EndpointInfo {
        // Uses the gateway first, then the first listed address. With neither, the attempt fails
        // with an IOException.
        val host = found.gateway ?: found.ipAddresses.firstOrNull() ?: throw java.io.IOException("车机端点没有地址")
        // The SSID falls back to the host as the network name.
        return app.carplay.discovery.EndpointInfo(host, found.airPlayPort, found.ssid ?: host, found.sourceVersion, host, found.ipAddresses, network)
    }

    /** 会话用上车机网络：记下它与它的 SSID（[ssid] 为加入的热点），监控它。 */
    private fun useCarNetwork(context: Context, network: android.net.Network, ssid: String?) {
        currentNetwork = network
        // Cleared first so currentWifiSsid reads the system's SSID instead of the previous name.
        // The joined ssid is the fallback.
        networkName = null
        networkName = currentWifiSsid(context) ?: ssid
        // The port remembered from the last session on this car's network is kept for that host's invitations.
        common.EndpointCache.parse(SettingsStore.lastAirplayEndpoint, networkName, false)?.let { (host, port) -> endpointCache.hosts[host] = HostPort(host, port) }
        // Recorded before the log line, so the WIFI_BOUND stage is stamped as soon as the network
        // is taken.
        tracker.recordDetail(attempt, SessionKey.WIFI_BOUND)
        log("WIFI: ✓ 车机网络 #$network ${networkName ?: ""} ${describeNetwork(context, network)}")
        // From here, losing the network is handled through the WifiNetworkCallback, not the
        // request callback.
        watchCarNetwork(context, network)
    }

    /** 请求车机的 Wi-Fi 网络（不带互联网的局域网）；等待中蓝牙 iAP2 给了车机热点凭证时撤回请求，为 null（由端点一步加入热点）。 */
    private suspend fun requestCarNetwork(context: Context, id: Long): android.net.Network? {
        // Without a connectivity service, null is returned and the caller treats it as no network.
        val cm = context.getSystemService(android.net.ConnectivityManager::class.java) ?: return null
        val available = kotlinx.coroutines.CompletableDeferred<android.net.Network>()
        val callback = object : android.net.ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: android.net.Network) {
                available.complete(network)
            }

            override fun onLost(network: android.net.Network) {
                // A loss counts only after this request has delivered a network, and only while
                // its attempt is current.
                if (available.isCompleted && tokenGuard.isCurrent(id)) onCarNetworkLost(context, network)
            }
        }
        val request = carNetworkRequest()
        // Stored so releaseConnection can unregister the request.
        networkCallback = callback
        networkManager = cm
        cm.requestNetwork(request, callback)
        // 300 rounds of 200 ms, about 60 s. Each round returns the network if one has come, or
        // withdraws the request and returns null once hotspot credentials have arrived.
        repeat(300) {
            kotlinx.coroutines.withTimeoutOrNull(200L) { available.await() }?.let { return it }
            if (carHotspot() != null) {
                runCatching { cm.unregisterNetworkCallback(callback) }
                networkCallback = null
                return null
            }
        }
        // On timeout the request stays registered until releaseConnection withdraws it.
        return null
    }

    /** 车机的 Wi-Fi 网络：不带互联网的 Wi-Fi 局域网。 */
    private fun carNetworkRequest(): android.net.NetworkRequest = android.net.NetworkRequest.Builder()
        .addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
        .removeCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build()

    /** 车机这么久还没经蓝牙 iAP2 接入时开始可发现兜底；找到的车机再等这么久才主动连。 */
    private const val DISCOVERY_FALLBACK_MS = 15_000L
    /**
     * The wait before the outbound connect, passed as the fallback task's delay.
     */
    private const val OUTBOUND_DELAY_MS = 1_000L

    /**
     * 本轮车机网络会话的键 "网络|本机地址|车机"；没有网络、本机地址或车机，或车机不是选定的
     * 目标车机时为 null（可发现兜底在它变了时结束）。
     */
    fun networkKey(): String? {
        // The device comes from the transport's peer, else from targetMac. The address is the
        // network's first link address.
        val network = currentNetwork ?: return null
        val device = transport?.remoteMacAddress ?: targetMac ?: return null
        val link = appContext?.getSystemService(android.net.ConnectivityManager::class.java)?.getLinkProperties(network)
        val address = link?.linkAddresses?.firstOrNull()?.address?.hostAddress ?: return null
        val target = SettingsStore.targetCarMac
        // With no target set, or a matching target ignoring case, the key is
        // network|address|device. A different target gives null.
        return if (target.isNullOrBlank() || target.equals(device, ignoreCase = true)) "$network|$address|$device" else null
    }

    // ---- the endpoint step (CarPlaySessionTask) ----

    /** 当前车机档案的连接设置：只等车机邀请、端点模式、AirPlay 端口、只认邀请给的端点。 */
    class ConnectionSettings(val passiveMode: Boolean, val endpointMode: String, val airplayPorts: List<Int>, val strictEndpoint: Boolean)

    /**
     * passiveMode and strictEndpoint both come from requireFreshCtrlInvite. endpointMode is the
     * mDNS mode when the profile prefers it, otherwise the Bluetooth endpoint mode.
     */
    fun settings(): ConnectionSettings = app.headunit2.HeadUnitCatalog.current.let { profile ->
        val mode = if (profile.preferMdnsAirplay) app.headunit2.HeadUnitCatalog.MDNS_ENDPOINT else app.headunit2.HeadUnitCatalog.IAP2_ENDPOINT
        ConnectionSettings(profile.requireFreshCtrlInvite, mode.id, profile.fallbackAirplayPorts, profile.requireFreshCtrlInvite)
    }

    /** 在等车机本轮的邀请或 iAP2 端点。 */
    @Volatile
    var awaitingHeadUnit = false

    /** 正在广播 `_carplay-ctrl` 的车机网络名称；没有广播时为 null。 */
    @Volatile
    var ctrlAdvertisement: String? = null

    /** 本轮开始时蓝牙 iAP2 的会话数；之后的是本轮新来的。 */
    @Volatile
    var sessionBaseline = 0

    /** 车机经蓝牙 iAP2 报告、还没有连接流程取走的端点参数。 */
    @JvmField
    internal val pendingIap2Params = java.util.concurrent.atomic.AtomicReference<app.iap2.CarPlayEndpoint?>(null)

    /** 本轮的车机端点缓存（各地址的端口、上次的邀请、重新发现的条目）。 */
    @Volatile
    internal var endpointCache = app.flow.EndpointCache(7000)

    /** 在会话的车机网络上广播（或保持）`_carplay-ctrl`，车机据此邀请。 */
    fun refreshAdvertising(context: Context, ctrl: app.carplay.discovery.CarPlayCtrlServer) {
        val network = currentNetwork ?: return
        val ssid = networkName ?: "CarPlay"
        // ctrlAdvertisement holds the name only when registration succeeded, and null otherwise.
        // With no network, the old value is kept.
        ctrlAdvertisement = ssid.takeIf { ctrl.ensureRegistered(it, network) }
    }

    /**
     * 本轮新的车机邀请：邀请的地址配上为它记下的端口，没记下时用档案的默认端口；同一份邀请只用一次
     * （TaskDispatcher kind 9 的可读形式）。
     */
    internal fun currentInvite(ctrl: app.carplay.discovery.CarPlayCtrlServer): HostPort? {
        // No invite yet returns null.
        val invite = ctrl.tokenHolder.get() ?: return null
        val cache = endpointCache
        // Compared by reference, so the same invite object is handed out once. A new object for
        // the same host counts as new.
        if (invite === cache.lastEndpoint) return null
        cache.lastEndpoint = invite
        // For example, a host remembered with port 7100 gets 7100, and an unknown host gets the
        // cache's default port.
        return cache.hosts[invite.host] ?: HostPort(invite.host, cache.defaultPort)
    }

    /** 会话车机网络的 SSID；系统没给出时为加入热点时的名称。 */
    fun currentWifiSsid(context: Context): String? {
        val network = currentNetwork ?: return null
        // Falls back to the name the session stored when the network does not report an SSID.
        return ownSsid(context, network) ?: networkName
    }

    /** 连过的车机热点 [ssid] 对应的车机蓝牙地址；没连过时为 null。 */
    fun rememberedHotspot(ssid: String): String? =
        SettingsStore.knownCarNetworks.firstOrNull { it.substringBeforeLast('|') == ssid }?.substringAfterLast('|')

    /** 上次连上的车机端点（设置里的 "host:port|车机"）：在车机网络上连得通时直接用。 */
    internal suspend fun tryRememberedEndpoint(context: Context, transport: app.iap2.TransportManager): app.iap2.CarPlayEndpoint? {
        val network = currentNetwork ?: return null
        // The format is host:port|car. Host and port split at the last colon before the pipe.
        val target = SettingsStore.lastAirplayEndpoint.substringBefore('|')
        // A target without a colon gives an empty host and returns null. A non-numeric port also
        // returns null.
        val host = target.substringBeforeLast(':', "").ifEmpty { return null }
        val port = target.substringAfterLast(':').toIntOrNull() ?: return null
        val probe = reachability(network)
        // The probe runs on IO because it opens a socket.
        if (!kotlinx.coroutines.withContext(Dispatchers.IO) { probe(host, port) }) return null
        log("SESSION: ✓ 记忆端点 $host:$port 可连通——直接使用")
        return app.iap2.CarPlayEndpoint(networkName, null, port, null, null, null, listOf(host), host)
    }

    /**
     * 合并车机分几次报告的端点参数：新报告里有的（非空白的 SSID 连同密码与热点、端口、地址、身份）
     * 取新的，缺的沿用旧的，所以被截断成空白的 SSID 不会替掉已有的凭证。
     */
    @JvmStatic
    @JvmName("mergeEndpoint")
    internal fun mergeEndpoint(current: app.iap2.CarPlayEndpoint?, update: app.iap2.CarPlayEndpoint): app.iap2.CarPlayEndpoint {
        // With no current endpoint the update is taken as it is.
        if (current == null) return update
        // Credentials stay together. A non-blank SSID brings its own passphrase and hotspot, while
        // a blank SSID keeps all three from before. A port of 0 or less, a null field or an empty
        // address list also falls back to the current value. For example, an update with a blank
        // SSID and port 7000 keeps the old credentials and takes 7000.
        val credentials = !update.ssid.isNullOrBlank()
        return update.copy(
            ssid = if (credentials) update.ssid else current.ssid,
            passphrase = if (credentials) update.passphrase else current.passphrase,
            airPlayPort = update.airPlayPort.takeIf { it > 0 } ?: current.airPlayPort,
            deviceIdentifier = update.deviceIdentifier ?: current.deviceIdentifier,
            publicKeyHex = update.publicKeyHex ?: current.publicKeyHex,
            sourceVersion = update.sourceVersion ?: current.sourceVersion,
            ipAddresses = update.ipAddresses.ifEmpty { current.ipAddresses },
            gateway = update.gateway ?: current.gateway,
            bluetoothHotspot = if (credentials) update.bluetoothHotspot else current.bluetoothHotspot,
        )
    }

    /** 按车机热点参数加入车机 Wi-Fi；成功时会话用上这张网络，再调 [onJoined]。 */
    internal suspend fun joinHeadUnitHotspot(context: Context, endpoint: app.iap2.CarPlayEndpoint, onJoined: () -> Unit): android.net.Network? {
        // Null when the join fails. On success the network becomes the session's before onJoined
        // runs.
        val network = runNetworkAcquireJob(context, endpoint, attempt, kotlin.jvm.internal.Ref.ObjectRef()) ?: return null
        useCarNetwork(context, network, endpoint.ssid)
        onJoined()
        return network
    }

    /** 端点里在车机网络上连得通其 AirPlay 端口的第一个地址；没有时为 null。 */
    internal fun reachableAddress(endpoint: app.iap2.CarPlayEndpoint): String? {
        val network = currentNetwork ?: return null
        // Ports outside 1–65535 are not probed.
        if (endpoint.airPlayPort !in 1..65_535) return null
        val probe = reachability(network)
        // Tries the gateway first, with duplicates removed. The first reachable address wins.
        return (listOfNotNull(endpoint.gateway) + endpoint.ipAddresses).distinct().firstOrNull { probe(it, endpoint.airPlayPort) }
    }

    // ---- the control connection, with re-discovery ----

    /** 在 [endpoint] 的车机网络上连控制端口 [host]:[port]（[timeoutMs]）；返回交给原生核心的 fd，连不上为 null。 */
    suspend fun connectEndpoint(context: Context, endpoint: app.carplay.discovery.EndpointInfo, host: String, port: Int, timeoutMs: Int): Int? =
        kotlinx.coroutines.coroutineScope { NetworkConnectLambda(endpoint, host, port, timeoutMs, kotlin.jvm.internal.Ref.ObjectRef(), context)(this) }

    /**
     * 控制连接：先连 [endpoint]；连不上时作废记下的这个端点（[EndpointValidator]），在同一网络上重新
     * 查询 `_airplay._tcp`（[EndpointDiscoveryTask]），再逐个试查到的地址（[EndpointRetryTask]）。
     * 返回连上的端点与 fd，都连不上为 null。
     */
    private suspend fun openControl(context: Context, endpoint: app.carplay.discovery.EndpointInfo): Pair<app.carplay.discovery.EndpointInfo, Int>? {
        // Connects directly first. On failure the stale endpoint is invalidated, and each newly
        // discovered entry is tried in turn. The first entry that yields an fd wins, and its
        // address also becomes the target host.
        connectEndpoint(context, endpoint, endpoint.host, endpoint.port, CONTROL_TIMEOUT_MS)?.let { return endpoint to it }
        EndpointValidator(networkName ?: "", 0).invoke(HostPort(endpoint.host, endpoint.port))
        val retry = EndpointRetryTask(kotlin.jvm.internal.Ref.IntRef(), context, endpoint)
        for (entry in EndpointDiscoveryTask(endpoint, context, endpointCache)()) {
            val fd = retry(entry) as Int? ?: continue
            return endpoint.copy(host = entry.address, port = entry.port, targetHost = entry.address) to fd
        }
        return null
    }

    /** 重新查询时认的服务：不是刚连不上的那个地址与端口的 AirPlay 服务。 */
    fun matchesAirplayService(service: app.carplay.discovery.Endpoint): Boolean =
        endpoint.let { it == null || service.host != it.host || service.port != it.port }

    // ---- the gateway probe ----

    /** 端口探测的次数，与绑定车机网络就失败的次数。 */
    private val socketProbeAttempts = java.util.concurrent.atomic.AtomicLong()
    /**
     * Both counters are shared by every probe in the process and are not reset per attempt.
     */
    private val socketProbeFailures = java.util.concurrent.atomic.AtomicLong()

    /** 在车机网络 [network] 上试连一个地址与端口的探测，计入上面两个计数。 */
    private fun reachability(network: android.net.Network) = SocketReachabilityProbe(socketProbeAttempts, network, socketProbeFailures)

    /** 把车机网络的网关当车机热点：在档案的 AirPlay 端口上探测它，连得上就是车机端点。 */
    internal suspend fun probeGatewayAsHeadUnit(context: Context, ssid: String): app.iap2.CarPlayEndpoint? {
        val network = currentNetwork ?: return null
        val cm = context.getSystemService(android.net.ConnectivityManager::class.java) ?: return null
        // Without a gateway address nothing is probed.
        val gateway = (NetworkInfoProbe(cm, 1).invoke(network) as java.net.InetAddress?)?.hostAddress ?: return null
        return probeHosts(network, ssid, arrayListOf(gateway), "网关")
    }

    /** 在车机热点的子网里找开着 AirPlay 端口的主机：邻居表里本子网、本接口上的主机。 */
    internal suspend fun scanHotspotEndpoint(context: Context, ssid: String): app.iap2.CarPlayEndpoint? {
        val network = currentNetwork ?: return null
        val link = context.getSystemService(android.net.ConnectivityManager::class.java)?.getLinkProperties(network) ?: return null
        // Only an IPv4 address with a prefix of 16 to 30 is used. For example, a /24 covers at
        // most 254 hosts.
        val address = link.linkAddresses.firstOrNull { it.address is java.net.Inet4Address && it.prefixLength in 16..30 } ?: return null
        val subnet = Ipv4Subnet(address.address.hostAddress ?: return null, address.prefixLength)
        // An unreadable neighbour table counts as empty, which gives null below.
        val neighbours = runCatching { ArrayList(File("/proc/net/arp").readLines()) }.getOrDefault(ArrayList())
        val hosts = ArrayList(subnet.parseNeighbors(neighbours, link.interfaceName))
        if (hosts.isEmpty()) return null
        return probeHosts(network, ssid, hosts, "子网邻居")
    }

    /** 在 [hosts] 上并行探测档案的 AirPlay 端口（[PortScanner]）；网络丢失时 [probeJob] 被取消。 */
    private suspend fun probeHosts(network: android.net.Network, ssid: String, hosts: ArrayList<String>, what: String): app.iap2.CarPlayEndpoint? {
        val scanner = PortScanner(settings().airplayPorts, hosts, AirplayProbeCall(attempt, network), reachability(network))
        // Runs on the supervisor scope instead of as a child, so it can be cancelled through
        // probeJob when the network is lost.
        val job = scope.async { with(scanner) { scan() } as HostPort? }
        probeJob = job
        val hit = try {
            job.await()
        } finally {
            // Cleared in finally, so a cancelled or failed scan does not leave a stale job behind.
            probeJob = null
        }
        if (hit == null) {
            log("WIFI: $what ${hosts.joinToString(",")} 上没有开着 AirPlay 端口 ${settings().airplayPorts}")
            return null
        }
        log("WIFI: ✓ $what $hit 开着 AirPlay 端口——当作车机端点")
        // The hotspot's SSID goes with the port that answered. The host is used both as the only
        // address and as the gateway.
        return app.iap2.CarPlayEndpoint(ssid, null, hit.port, null, null, null, listOf(hit.host), hit.host)
    }

    /** 网关探测该停：已不是当前尝试、会话换了网络，或已停止。 */
    fun probeHostsForAirplayStop(sessionId: Long, network: android.net.Network): Boolean =
        !tokenGuard.isCurrent(sessionId) || currentNetwork != network || stopped

    /** 车机网络请求报告丢失：只记日志；结束会话与重连由监控这张网络的 [WifiNetworkCallback] 交给 [NetworkLossHandler]。 */
    fun onCarNetworkLost(context: Context, network: android.net.Network) {
        log("NET: 车机网络 #$network 已断开")
    }

    /** 停止后（手动或设置）不再自动重连，直到下一次连接。 */
    @Volatile
    var stopped = false

    /**
     * Reads only the setting. stopped and the retry limit are checked elsewhere.
     */
    fun canAutoReconnect(): Boolean = SettingsStore.isAutoConnectOnBt

    /** 自动重连：经连接决策再开始一次会话。 */
    fun startConnection(context: Context, reason: String, kind: Int) {
        log("SESSION: 自动重连（$reason）")
        // The reason becomes the start's source. Unless it is "retry", the start resets
        // reconnectRetries.
        startSession(context, false, reason)
    }

    private const val RECONNECT_DELAY_MS = 1_000L

    /** 本轮尝试结束（停止、失败或有了更新的一轮）：它的耗时不再增长。 */
    private fun endAttempt() = synchronized(tracker) {
        // The end is stamped only once: an entry that has already ended keeps its time.
        tracker.attempts.firstOrNull()?.takeIf { it.ended == null }?.ended = ElapsedRealtimeSupplier()
    }

    /** 放下本轮连接：取消连接流程、停原生会话、关控制 socket、撤回网络请求、停邀请服务。 */
    fun releaseConnection() {
        // Order: end the attempt's timing, drop the network watch, listeners and flags, and cancel
        // the connect job. Only then is the native core stopped and the socket, network request,
        // hotspot join and control server released. Each step checks for null or running first, so
        // a second call does little beyond re-stamping nothing.
        endAttempt()
        unwatchCarNetwork()
        transport?.endpointListeners?.clear()
        awaitingHeadUnit = false
        ctrlAdvertisement = null
        pending.set(false)
        connectJob?.cancel()
        connectJob = null
        // The core's end after this stop is an ordinary end, not a cancelled start.
        cancelToken.getAndSet(null)?.cancelJob?.cancel()
        if (running.get()) io.github.alletro.core.RustCoreBridge.nativeStop()
        controlSocket?.let { runCatching { it.close() } }
        controlSocket = null
        networkCallback?.let { callback -> runCatching { networkManager?.unregisterNetworkCallback(callback) } }
        networkCallback = null
        // A pending hotspot join is withdrawn through its pending callback.
        activeJoiner?.let { app.carplay.discovery.NetworkWithdrawAction(it, true)(it.networkSlot.pendingCallback) }
        activeJoiner = null
        hotspotRequested.set(false)
        ctrlServer?.stop()
        ctrlServer = null
        endpoint = null
        // Cleared last. Probes compare their network with it and stop.
        currentNetwork = null
    }

    /** 在车机网络上开控制 socket，返回交给原生核心的 fd（拿不到 fd 时为 -1，socket 仍由这里持有）。 */
    fun openControlSocket(port: Int, timeoutMs: Int, host: String, session: app.carplay.discovery.EndpointInfo): Int {
        val socket = connectOnCarNetwork(port, timeoutMs, host, session) { it }
        controlSocket = socket
        // fromSocket duplicates the descriptor. The detached fd then belongs to the native core,
        // while the socket stays open here until releaseConnection closes it.
        return runCatching { android.os.ParcelFileDescriptor.fromSocket(socket).detachFd() }.getOrDefault(-1)
    }

    /** 原生核心要的 TCP 连接：在车机网络上打开，fd 交出。 */
    fun openTcpSocket(port: Int, timeoutMs: Int, host: String, sockets: app.carplay.discovery.EndpointInfo): Int =
        connectOnCarNetwork(port, timeoutMs, host, sockets) { s -> try { android.os.ParcelFileDescriptor.fromSocket(s).detachFd() } finally { runCatching { s.close() } } }

    /** 在 [endpoint] 的车机网络上建 TCP 连接（[TcpConnectAction]），交给 [finish]；出错时关掉 socket。 */
    private fun <R> connectOnCarNetwork(port: Int, timeoutMs: Int, host: String, endpoint: app.carplay.discovery.EndpointInfo, finish: (java.net.Socket) -> R): R =
        endpoint.runOnNetwork({ java.net.Socket() }, { network, s -> network.bindSocket(s) }, TcpConnectAction(port, timeoutMs, host, endpoint), finish)

    /** 车机地址都是数字地址，不经任何网络查询。 */
    fun resolveEndpoint(host: String, port: Int, net: android.net.Network?): java.net.InetSocketAddress =
        java.net.InetSocketAddress(java.net.InetAddress.getByName(host), port)

    fun logSocketError(sockets: app.carplay.discovery.EndpointInfo, kind: String, host: String, port: Int, error: Throwable) {
        // The line names the car network the socket was bound to, together with the exception
        // class and message.
        log("NET: $kind $host:$port 失败 network=#${sockets.network} ${error.javaClass.simpleName}: ${error.message}")
    }

    /** 距本轮尝试开始的毫秒数。 */
    fun appLogNow(): Long =
        android.os.SystemClock.elapsedRealtime() - (tracker.attempts.firstOrNull()?.started ?: android.os.SystemClock.elapsedRealtime())

    /** 上一次会话用的车机身份（MAC）；没有 iAP2 对端时沿用。 */
    @Volatile
    var boundIdentity: String? = null

    /**
     * The direct control connect waits up to 5 s before openControl falls back to discovery.
     */
    private const val CONTROL_TIMEOUT_MS = 5_000

    /** 加入车机热点的 [app.carplay.discovery.WifiJoiner]（停止时撤回它的请求）。 */
    @Volatile
    internal var activeJoiner: app.carplay.discovery.WifiJoiner? = null

    /** 本轮请求过车机热点（按凭证入网）；放下连接时清除。 */
    @JvmField
    val hotspotRequested = java.util.concurrent.atomic.AtomicBoolean(false)

    /** 待机中保留的车机局域网请求（租约）。 */
    internal val pendingLease = WifiLease()

    internal class WifiLease {
        // Kept while in standby. onRelease withdraws the request through its pending callback.
        @Volatile
        var request: app.carplay.discovery.WifiJoiner? = null

        /** 撤回租约的网络请求。 */
        fun onRelease(joiner: app.carplay.discovery.WifiJoiner) =
            app.carplay.discovery.NetworkWithdrawAction(joiner, true)(joiner.networkSlot.pendingCallback)
    }

    /** 蓝牙 iAP2 给了车机热点凭证（SSID）时的车机端点。 */
    private fun carHotspot(): app.iap2.CarPlayEndpoint? = endpointRef.get()?.takeIf { !it.ssid.isNullOrBlank() }

    /** 按车机端点的热点凭证加入车机 Wi-Fi；丢失时交给 [onCarNetworkLost]，入网不成时为 null。 */
    internal suspend fun requestNetwork(context: Context, profile: app.iap2.CarPlayEndpoint, generation: Long): android.net.Network? {
        // lateinit lets the loss callback refer to the joiner being built.
        lateinit var joiner: app.carplay.discovery.WifiJoiner
        joiner = app.carplay.discovery.WifiJoiner(context, ::log, { tokenGuard.isCurrent(generation) }) {
            // Reports the loss only while this generation is current. The lease watchdog is
            // launched on every loss.
            currentNetwork?.takeIf { tokenGuard.isCurrent(generation) }?.let { onCarNetworkLost(context, it) }
            scope.launch { runWifiLeaseWatchdog(joiner) }
        }
        activeJoiner = joiner
        hotspotRequested.set(true)
        log("WIFI: 加入车机热点 ${profile.ssid}（蓝牙 iAP2 凭证）")
        // A missing passphrase is passed as an empty string.
        val joined = joiner.acquireNetwork(profile.ssid, profile.passphrase.orEmpty(), { null }, { null }, { null })
        if (joined !is app.carplay.discovery.Joined) log("WIFI: ✗ 车机热点入网失败：${joiner.lastError}")
        // Any result other than Joined gives null, after the joiner's last error has been logged.
        return (joined as? app.carplay.discovery.Joined)?.network
    }

    // ---- stop and failure ----

    /** 可报告失败的会话：当前这一轮尝试。 */
    val sessionIds: Collection<Long> get() = listOf(attempt)

    /** 这一代（尝试）失败：放下它的连接（车机网络请求、邀请服务、控制 socket）。 */
    fun releaseGeneration(generation: Long) {
        // Only the current generation releases. An older one leaves the newer attempt untouched.
        if (generation == generationKey) releaseConnection()
    }

    /** 连接流程的协程（同 [connectJob]）。 */
    var job: Job?
        get() = connectJob
        set(value) {
            // Writes through to connectJob, so both names always refer to the same job.
            connectJob = value
        }

    val state: MutableStateFlow<SessionSnapshot> get() = sessionState

    val lastGeneration: java.util.concurrent.atomic.AtomicLong get() = latestGeneration

    /** 界面上的连接状态，以首页的说法（失败通知里带上）。 */
    fun stateText(): String = app.connection.ui.linkText(sessionState.value.link)

    /** 用户允许本应用发通知。 */
    val notifyEnabled: Boolean
        get() = appContext?.let { androidx.core.app.NotificationManagerCompat.from(it).areNotificationsEnabled() } == true

    fun setPhase(phase: String, detail: String) = log("SESSION-PHASE: $phase（$detail）")

    /** 开着自动连接却没有进行中的链路。 */
    @Volatile
    var degraded = false

    fun updateDegraded(waiting: Boolean, permanent: Boolean) {
        // True when either flag is true.
        degraded = waiting || permanent
    }

    /** 失败通知（渠道 alletro_link），[phase] 是失败那一刻的连接状态。 */
    fun notifyFailure(text: String, phase: String, enabled: Boolean) {
        // Needs both a context and the enabled flag.
        val ctx = appContext ?: return
        if (!enabled) return
        val notification = androidx.core.app.NotificationCompat.Builder(ctx, "alletro_link")
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle(ctx.getString(io.github.alletro.R.string.app_name))
            .setContentText(text)
            .setSubText(phase)
            .build()
        // The fixed id means each new failure replaces the previous notification instead of adding
        // another.
        ctx.getSystemService(android.app.NotificationManager::class.java)?.notify(FAILURE_NOTIFICATION_ID, notification)
    }

    private const val FAILURE_NOTIFICATION_ID = 2

    /** 失败后停下（[SessionStopTask]）：等 [job] 结束，再按会话是否真正连上停止。 */
    suspend fun stop(job: Job?) = kotlinx.coroutines.coroutineScope { SessionStopTask(job)(this) }

    /** 首页「停止」：手动停止当前这一轮尝试（[StopSessionCoroutine]；开着自动连接时暂停自动建链 10 分钟）。 */
    suspend fun stop() = StopSessionCoroutine(currentAttemptId, null, "manual", true).start()

    /** 停止过的尝试；停止请求只对仍在进行的尝试生效。 */
    internal val stoppedAttempts = StoppedAttempts()

    internal val liveAttempts: StoppedAttempts get() = stoppedAttempts

    internal class StoppedAttempts {
        /**
         * A concurrent set, so stops can be recorded from any thread.
         */
        private val ids = java.util.concurrent.ConcurrentHashMap.newKeySet<Long>()

        fun record(id: Long) {
            ids += id
        }

        /** [id] 是当前这一轮、未被停止，且会话在进行。 */
        fun isLive(id: Long): Boolean = id !in ids && tokenGuard.isCurrent(id) && isActive()
    }

    /** 待开始的自动启动（车机网络丢失后的 [ReconnectTask]）；停止与关闭自动连接时取消。 */
    @Volatile
    var pendingStart: Job? = null

    /** 停止时取消并等它结束的连接流程（同 [connectJob]）。 */
    var pendingCancel: Job?
        get() = connectJob
        set(value) {
            connectJob = value
        }

    /** 停止可以就此结束：没开自动连接。开着时自动模式留着等车机（手动停止后暂停中）。 */
    fun canStopNow(): Boolean = !SettingsStore.isAutoConnectOnBt

    /** 复位会话：放下本轮连接（[releaseConnection]）。 */
    fun resetSession() = releaseConnection()

    fun isSessionLive(): Boolean = sessionLive

    fun stopLiveSession() = stopSession("failure")

    /** 没连上的会话：只在没有新一轮尝试时放下连接，失败原因留在首页。 */
    fun stopIdleSession() {
        // Releases only when no newer attempt is active, and the failure state stays on the home
        // screen.
        if (!isActive()) releaseConnection()
    }

    // ---- Wi-Fi resume ----

    /** attach 时注册的网络变化回调：手机接入 Wi-Fi 时交给 [onNetworkChanged]。 */
    @Volatile
    private var networkChange: NetworkChangeCallback? = null

    /** 等待中的 Wi-Fi 恢复检查（[resumeWifiCoroutine]）。 */
    @Volatile
    private var wifiResumeJob: Job? = null

    /** 网络变化：一次切换会报几次，只留最后一次的恢复检查（它先等 750 ms）。 */
    fun onNetworkChanged() {
        // Cancels the pending check, so a burst of network changes leaves only the last check
        // running.
        wifiResumeJob?.cancel()
        wifiResumeJob = scope.launch { resumeWifiCoroutine() }
    }

    val hostContext: Context? get() = appContext

    /** Wi-Fi 恢复只在开着「上车自动连接」时开始会话。 */
    fun canResume(): Boolean = SettingsStore.isAutoConnectOnBt

    /** 会话在协商或已连接，或连接流程还在跑。 */
    val isBusy: Boolean get() = isActive() || connectJob?.isActive == true

    val sessionJob: Job? get() = connectJob

    /** Wi-Fi 恢复的记录：上次恢复的车机地址与连续恢复的次数（连上车机时清零）。 */
    class WifiHistory {
        /**
         * Guarded by locking the instance itself, wifiHistoryLock.
         */
        var lastAddress: String? = null
        var attempts = 0
    }

    /**
     * Used both as the data and as its own lock.
     */
    @JvmField
    val wifiHistoryLock = WifiHistory()

    /** 手机当前所连的 Wi-Fi 在连上车机时记下的车机网络（"SSID|车机 MAC"）里的条目。 */
    fun knownWifiFor(context: Context): List<String> {
        // A hidden or blank SSID gives an empty list.
        val ssid = normalizeSsid(findSsid(context)) ?: return emptyList()
        // substringBeforeLast keeps an SSID that itself contains '|' whole, and it is compared
        // exactly.
        return SettingsStore.knownCarNetworks.filter { it.substringBeforeLast('|') == ssid }
    }

    /** 手机当前所连 Wi-Fi 的 SSID（系统给出的原样）。 */
    @Suppress("DEPRECATION")
    fun findSsid(context: Context): String? =
        context.getSystemService(android.net.wifi.WifiManager::class.java)?.connectionInfo?.ssid

    /** 去掉引号的 SSID；空或系统隐去的（<unknown ssid>）为 null。 */
    fun normalizeSsid(ssid: String?): String? =
        ssid?.removeSurrounding("\"")?.takeIf { it.isNotBlank() && it != "<unknown ssid>" }

    /** 名为 [ssid] 的 Wi-Fi 网络。 */
    fun matchingNetwork(context: Context, ssid: String): android.net.Network? {
        val cm = context.getSystemService(android.net.ConnectivityManager::class.java) ?: return null
        // The first Wi-Fi network whose SSID matches the normalized name is used.
        @Suppress("DEPRECATION")
        return cm.allNetworks.firstOrNull { network ->
            cm.getNetworkCapabilities(network)?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) == true &&
                networkSsid(context, network) == normalizeSsid(ssid)
        }
    }

    /** Wi-Fi 网络 [network] 的 SSID：网络自带的，系统隐去时为手机当前所连 Wi-Fi 的。 */
    private fun networkSsid(context: Context, network: android.net.Network): String? =
        ownSsid(context, network) ?: normalizeSsid(findSsid(context))

    /** Wi-Fi 网络 [network] 自带的 SSID；系统没给出或隐去时为 null。 */
    private fun ownSsid(context: Context, network: android.net.Network): String? {
        // Transport info that is not a WifiInfo gives null.
        val info = context.getSystemService(android.net.ConnectivityManager::class.java)?.getNetworkCapabilities(network)?.transportInfo
        return normalizeSsid((info as? android.net.wifi.WifiInfo)?.ssid)
    }

    // ---- the car's network lost ----

    /** 监控本轮车机网络的回调（[WifiNetworkCallback]）；网络丢失交给 [NetworkLossHandler]。 */
    @Volatile
    internal var activeCallback: WifiNetworkCallback? = null

    val activeNetwork: android.net.Network? get() = currentNetwork

    val endpointInfo: app.carplay.discovery.EndpointInfo? get() = endpoint

    /** 车机网关探测的协程（网络丢失时取消）。 */
    @Volatile
    var probeJob: Job? = null

    /** 控制连接上还没被车机确认的字节数。 */
    fun pendingBytes(): Long = sessionState.value.pipeline.tcpQueuedBytes ?: 0L

    /** 车机网络加入后：监控它的能力、链路与丢失。 */
    fun watchCarNetwork(context: Context, network: android.net.Network) {
        // Registered with the same car-network request. The callback is given the network it
        // watches.
        val cm = context.getSystemService(android.net.ConnectivityManager::class.java) ?: return
        val callback = WifiNetworkCallback(network)
        activeCallback = callback
        val request = carNetworkRequest()
        cm.registerNetworkCallback(request, callback)
    }

    private fun unwatchCarNetwork() {
        val callback = activeCallback ?: return
        // Cleared before unregistering. A failure to unregister is ignored.
        activeCallback = null
        runCatching { appContext?.getSystemService(android.net.ConnectivityManager::class.java)?.unregisterNetworkCallback(callback) }
    }

    /**
     * 车机网络丢失（[NetworkLossHandler] 持有 [mutex] 时调用）：记下 [message]，结束本轮会话，
     * [reconnect]（开着自动连接）时交给 [ReconnectTask]，连续丢失时重试至多 5 次。
     */
    fun postNotice(message: String, reconnect: Boolean, sticky: Boolean) {
        log("NET: $message（自动重连=$reconnect）")
        // Releases and shows Idle before deciding about a reconnect, so the session always ends,
        // even when no reconnect follows.
        releaseConnection()
        publishState(Idle)
        val context = appContext ?: return
        if (!reconnect) return
        // For example, the sixth consecutive loss makes the count 6, which is over 5, so it is
        // logged and nothing restarts. A start whose source is not retry resets the count.
        val retry = reconnectRetries.incrementAndGet()
        if (retry > MAX_RECONNECT_RETRIES) {
            log("RECONNECT: 已连续重试 $MAX_RECONNECT_RETRIES 次，不再自动重连")
            return
        }
        // The attempt id is captured now, so ReconnectTask can tell whether another attempt has
        // begun.
        val expected = attempt
        // Stored so that stopping or turning off auto-connect can cancel it.
        pendingStart = scope.launch {
            // The old attempt's end is handled first, so the new attempt starts from a stopped core.
            kotlinx.coroutines.withTimeoutOrNull(5_000L) { while (running.get()) kotlinx.coroutines.delay(50L) }
            ReconnectTask("车机网络断开", RECONNECT_DELAY_MS, Retry(retry), expected, context)(this)
        }
    }

    /** 车机网络连续丢失后的自动重连次数；不是重连发起的会话开始时清零。 */
    @JvmField
    val reconnectRetries = java.util.concurrent.atomic.AtomicInteger(0)

    /**
     * Counted by postNotice against reconnectRetries before each reconnect.
     */
    private const val MAX_RECONNECT_RETRIES = 5
}

/** 音乐桥等处的日志入口，即 SessionManager。 */
typealias AppLog = SessionManager
