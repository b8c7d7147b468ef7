/*
 * Switches the car screen between the home stream and a full-screen map stream, and routes touches
 * while the map is shown. init stores the context and the home SpikeCaster, and requestEnter then
 * runs enter under the transitions mutex. enter builds a second encoder, puts a MapHomeOverlay on
 * its input surface, shows the map display on the overlay, and only then pauses the home caster
 * and starts pushing map frames. onTouch runs on the caller's thread: it sorts each gesture into
 * an overlay control press, a pull-down exit from the top band, or plain map input, which it
 * injects in order on one worker thread. exit, cleanupFailed and stop tear this down and set the
 * home caster back.
 */
package io.github.alletro.carui

import android.content.Context
import android.os.SystemClock
import io.github.alletro.core.RustCoreBridge
import io.github.alletro.session.SessionManager
import io.github.alletro.spike.SpikeCaster
import io.github.alletro.spike.SpikeShell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.Executors

/**
 * 地图全屏切换控制器：把地图应用投到独立 display，经 [MapHomeOverlay] 合成后由单独的
 * 编码器推流，并把 CarUI 的触控转发到该 display。
 *
 * 切换串行由 [transitions] 保证；触控统一交给 CarUI 的 [onTouch]。
 */
object MapController {
    /**
     * Serialises init, enter, exit, requestControl and stop. Each queued request checks, inside
     * the lock, that the caster it captured is still current, so a stale request does nothing.
     */
    private val transitions = Mutex()
    /**
     * SupervisorJob keeps one failed launch from cancelling the other transitions.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private const val TAG = "CARUI-MAP"
    private var appContext: Context? = null
    private var homeCaster: SpikeCaster? = null

    // 进地图后持有的编码器。
    private var mapCaster: SpikeCaster? = null
    @Volatile
    private var mapActive = false
    /**
     * Set before the launch and cleared in finally, so repeated taps while an enter is queued
     * start only one.
     */
    private var entering = false  // 防止重复进入
    @Volatile
    private var mapOverlay: MapHomeOverlay? = null

    // 地图全屏所在的 displayId；未进入时为 -1。
    private var mapDisplayId = -1

    // 高德地图的输入诊断；退出地图时停。
    @Volatile
    private var imeDiagnostics: MapImeDiagnostics? = null

    // 手势判定（按下到抬起）。
    private var downX = 0
    private var downY = 0
    private var lastX = 0
    private var lastY = 0
    private var downAt = 0L
    private var moved = false
    private var exitGesture = false

    /**
     * One thread keeps injected DOWN/MOVE/UP/CANCEL in the order onTouch received them. Daemon, so
     * it never keeps the process alive.
     */
    private val touchExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "carui-map-touch").apply { isDaemon = true }
    }

    private val touchDragThreshold = 10   // 超过此位移视为拖动

    // 按下时命中的叠加层控件及其所在叠加层。
    private var pressedControl: MapControl? = null
    private var pressedOverlay: MapHomeOverlay? = null
    /**
     * Shared by success and failure logging, so it caps both. Once six calls are counted no OK
     * lines appear, and once twelve are counted no failures appear either.
     */
    private var touchLogs = 0
    /**
     * Placeholders until init copies CarUiCaster.plan. The map encoder, overlay, map display and
     * native video size all use this pair.
     */
    private var W = 1920
    private var H = 720

    /** 地图全屏 displayId；未进入地图时为 -1。 */
    internal val fullscreenDisplayId: Int get() = if (mapActive) mapDisplayId else -1
    fun getMapActive(): Boolean = mapActive

    // 按下落在未显示控件的槽位上：只唤醒控件，不转发这次触摸。
    private var wakingControl = false

    /** 把一个触点 motion 注入到地图 displayId（MotionEvent 动作值：0/1/2/3=DOWN/UP/MOVE/CANCEL）。 */
    private fun inject(tid: Int, action: Int, x: Int, y: Int, at: Long) {
        // Any reply not starting with "OK" counts as a failure. Every event of one gesture carries
        // the same downAt time.
        val out = SpikeShell.motion(tid, action, x, y, at)
        if (!out.startsWith("OK")) {
            if (touchLogs++ < 12) SessionManager.log("$TAG: motion($action $x,$y) display=$tid 失败: $out")
        } else if (touchLogs++ < 6) {
            SessionManager.log("$TAG: motion($action $x,$y) display=$tid OK")
        }
    }

    /**
     * Returns false only when the map is inactive, so the caller handles the touch; otherwise the
     * touch is always consumed, even when nothing is injected.
     */
    fun onTouch(action: Int, x: Int, y: Int): Boolean {
        if (!mapActive) return false
        val caster = mapCaster ?: return true
        val tid = mapDisplayId
        if (tid <= 0) return true
        when (action) {
            0 -> { // DOWN
                downX = x; downY = y; lastX = x; lastY = y
                downAt = SystemClock.uptimeMillis(); moved = false
                // A press in the top 80 px holds back its DOWN until MOVE or UP shows whether it
                // is an exit swipe or a tap.
                exitGesture = y < 80
                pressedOverlay?.cancelDrag()
                val overlay = mapOverlay
                val input = overlay?.input
                val control = input?.visible(caster, x, y)
                pressedControl = control
                // Nothing visible, but a control slot was hit: this press only wakes the control,
                // and the rest of the gesture is swallowed.
                wakingControl = control == null && input?.slot(caster, x, y) != null
                pressedOverlay = if (pressedControl != null) overlay else null
                overlay?.peek(pressedControl != null)
                // The DOWN is injected only when no control and no exit swipe claims it; the MOVE,
                // UP and CANCEL branches rely on the same flags.
                if (!wakingControl && pressedControl == null && !exitGesture) {
                    val at = downAt
                    touchExecutor.execute { inject(tid, 0, x, y, at) }
                }
            }
            2 -> { // MOVE
                lastX = x; lastY = y
                // moved is sticky until the next DOWN or CANCEL. For example, DOWN at (100,100)
                // and MOVE to (111,100) gives an 11 px shift, which is above 10, so the gesture
                // counts as a drag.
                if (kotlin.math.abs(x - downX) > touchDragThreshold || kotlin.math.abs(y - downY) > touchDragThreshold) moved = true
                if (wakingControl) return true
                if (pressedControl != null) {
                    if (moved) pressedOverlay?.move(x - downX, y - downY)
                    return true
                }
                if (exitGesture) {
                    // For example, DOWN at y=40 and MOVE to y=170 is a 130 px pull past 120, so
                    // exit is requested. wakingControl then swallows the remaining MOVE and UP
                    // events.
                    if (y - downY > 120) { exitGesture = false; wakingControl = true; requestExit() }
                    return true
                }
                val now = SystemClock.uptimeMillis()
                // At most one MOVE is injected per 8 ms. Dropped moves are not replayed; the UP
                // carries the final position.
                if (now - lastMoveInjectAt >= 8) {
                    lastMoveInjectAt = now
                    val at = downAt
                    touchExecutor.execute { inject(tid, 2, x, y, at) }
                }
            }
            1 -> { // UP
                mapOverlay?.peek()
                if (wakingControl) {
                    wakingControl = false
                    return true
                }
                val control = pressedControl
                if (control != null) {
                    pressedControl = null
                    val overlay = pressedOverlay
                    pressedOverlay = null
                    // A press that became a drag commits the overlay move. A tap fires the control
                    // only if the finger is still over that same control at UP.
                    if (moved || kotlin.math.abs(x - downX) > touchDragThreshold || kotlin.math.abs(y - downY) > touchDragThreshold) {
                        overlay?.move(x - downX, y - downY, true)
                    } else if (overlay?.input?.visible(caster, x, y) == control) {
                        requestControl(caster, control)
                    }
                    return true
                }
                // 只有原地点击才交给输入诊断
                var diagnostics = imeDiagnostics
                // Diagnostics see only taps that stay within 10 px of the DOWN point.
                if (moved || kotlin.math.abs(x - downX) > touchDragThreshold || kotlin.math.abs(y - downY) > touchDragThreshold) {
                    diagnostics = null
                }
                val at = downAt
                // No DOWN was injected for a top-band press, so a short one is replayed as DOWN+UP
                // at the release point.
                if (exitGesture) { // 下滑超过阈值才退出，否则按点击补发 DOWN+UP
                    exitGesture = false
                    if (y - downY > 120) { requestExit() } else {
                        touchExecutor.execute {
                            inject(tid, 0, x, y, at)
                            inject(tid, 1, x, y, at)
                            diagnostics?.tap()
                        }
                    }
                    return true
                }
                touchExecutor.execute {
                    inject(tid, 1, x, y, at)
                    diagnostics?.tap()
                }
            }
            3 -> { // CANCEL：清掉控件的按下态
                if (wakingControl || pressedControl != null) {
                    pressedOverlay?.cancelDrag()
                    pressedOverlay = null
                    mapOverlay?.peek()
                    wakingControl = false
                    pressedControl = null
                    return true
                }
                // A top-band press never injected a DOWN, so its CANCEL is not forwarded.
                val heldDown = exitGesture
                exitGesture = false
                moved = false
                if (heldDown) return true
                val at = downAt
                touchExecutor.execute { inject(tid, 3, x, y, at) }
            }
        }
        return true
    }
    /**
     * Read and written only by the MOVE throttle; DOWN does not reset it.
     */
    private var lastMoveInjectAt = 0L

    /**
     * HOME leaves the map; any other control resets the map layout and asks the encoder for a sync
     * frame so the receiver shows the new layout at once. The caster check drops a request that
     * was queued before the map was left or re-entered.
     */
    private fun requestControl(caster: SpikeCaster, action: MapControl) {
        scope.launch {
            transitions.withLock {
                if (!mapActive || mapCaster !== caster) return@withLock
                if (action == MapControl.HOME) SessionManager.log("$TAG: " + exit())
                else {
                    val state = MapPreview.resetFullscreenLayout(mapDisplayId)
                    caster.requestSyncFrame()
                    SessionManager.log("$TAG: 界面复位 display=$mapDisplayId canvas=${W}x${H} $state")
                }
            }
        }
    }

    private fun stopImeDiagnostics() {
        imeDiagnostics?.close()
        imeDiagnostics = null
    }

    /** 地图激活时按地图画布重设 native 视频尺寸。 */
    fun refreshVideoSize() {
        if (!mapActive) return
        // A native failure here is ignored.
        runCatching { RustCoreBridge.nativeSetVideoSize(W, H) }
    }

    /**
     * Must run before requestEnter can do anything, since enter needs appContext and homeCaster.
     */
    suspend fun init(context: Context, home: SpikeCaster) = transitions.withLock {
        appContext = context.applicationContext
        MapPreview.init(context)
        homeCaster = home
        W = CarUiCaster.plan.width
        H = CarUiCaster.plan.height
        MapPreview.resumePreview()
    }

    fun requestEnter() {
        if (mapActive || entering) return
        entering = true
        val caster = homeCaster
        scope.launch {
            try {
                transitions.withLock {
                    // Drops the enter if stop or a second init replaced the home caster while the
                    // request waited for the lock.
                    if (caster == null || homeCaster !== caster) return@withLock
                    SessionManager.log("$TAG: " + enter())
                }
            } finally {
                entering = false
            }
        }
    }

    /**
     * Returns a status string for the log and never throws. Any failure after the map encoder is
     * created rolls back through cleanupFailed.
     */
    private suspend fun enter(): String {
        if (mapActive) return "already active"
        val context = appContext ?: return "未初始化"
        val hc = homeCaster ?: return "home caster 不在"
        val provider = MapApps.selected(context) ?: return "请在手机安装高德地图或百度地图"
        // Bitrate example for the 1920×720 default at 30 fps: 1920×720×30/5 = 8,294,400, which is
        // clamped to 8,000,000.
        val plan = CarUiCaster.plan
        // 码率按画面像素与帧率估算，限制在 2–8 Mbps
        val mc = SpikeCaster(
            W, H, plan.fps,
            (plan.width.toLong() * plan.height * plan.fps / 5).coerceIn(2_000_000L, 8_000_000L).toInt(),
            "CARUI-MAP", hc.actualCodec,
        )
        // Stored before the encoder starts so cleanupFailed can stop it. It does not push until
        // the home stream is paused.
        mapCaster = mc
        mc.setPushing(false)
        try {
            mc.startEncoder()
            val input = mc.encoderSurface
                ?: throw IllegalStateException("地图编码器没有 InputSurface")
            // A composition error triggers exit under the lock, but only if this encoder is still
            // the active map encoder.
            val overlay = MapHomeOverlay(mc, input, W, H) { error ->
                SessionManager.log("$TAG: 地图画面合成失败 ${error.message}")
                scope.launch {
                    transitions.withLock {
                        if (mapCaster === mc && mapActive) exit()
                    }
                }
            }
            mapOverlay = overlay
            // The map display draws onto the overlay's input surface; the returned id is the
            // injection target for onTouch.
            val displayId = MapPreview.showFullscreen(overlay.inputSurface, W, H)
            mapDisplayId = displayId
            // Gives the map time to draw before the stream switches. The home caster is suspended
            // only after this wait.
            delay(350)
            hc.setPushing(false)
            hc.setSuspended(true)
            mc.setPushing(true)
            mc.requestSyncFrame()   // 立刻请求一个关键帧
            // Clears press state left over from an earlier map session.
            pressedControl = null
            wakingControl = false
            pressedOverlay = null
            overlay.attach(MapPreview.supportsLayoutReset(displayId))
            if (provider == MapProvider.AMAP) {
                imeDiagnostics = MapImeDiagnostics(displayId)
            }
            // Set last, so onTouch and fullscreenDisplayId stay idle until everything above is in
            // place.
            mapActive = true
            return "ok display=$displayId（保留${provider.label}任务）"
        } catch (e: Exception) {
            cleanupFailed("全屏切换失败: ${e.message}")
            return "切换失败: ${e.message}"
        }
    }

    /**
     * Rolls back a failed enter. Unlike exit, it neither requests a home key frame nor resets the
     * native video size.
     */
    private suspend fun cleanupFailed(reason: String) {
        stopImeDiagnostics()
        SessionManager.log("$TAG: $reason")
        MapPreview.resumePreview()
        mapActive = false
        mapDisplayId = -1
        mapOverlay?.close()
        mapOverlay = null
        runCatching { mapCaster?.stop() }
        mapCaster = null
        homeCaster?.setSuspended(false)
        homeCaster?.setPushing(true)
    }

    /**
     * mapActive is cleared first, so onTouch stops injecting. The home stream resumes with a key
     * frame, and the native size goes back to the plan, before the overlay and map encoder are
     * released.
     */
    private suspend fun exit(): String {
        if (!mapActive) return "not active"
        stopImeDiagnostics()
        MapPreview.resumePreview()
        mapActive = false
        mapDisplayId = -1
        mapCaster?.setPushing(false)
        homeCaster?.setSuspended(false)
        homeCaster?.setPushing(true)
        homeCaster?.requestSyncFrame()
        runCatching { RustCoreBridge.nativeSetVideoSize(CarUiCaster.plan.width, CarUiCaster.plan.height) }
        mapOverlay?.close()
        mapOverlay = null
        runCatching { mapCaster?.stop() }
        mapCaster = null
        return "ok（导航继续显示在首页卡片）"
    }

    /**
     * Does nothing while the map is not shown.
     */
    fun requestKeyFrame() { mapCaster?.requestSyncFrame() }

    /**
     * The caster is captured now; if the map was left or re-entered before the lock is taken, this
     * exit is skipped.
     */
    fun requestExit() {
        if (!mapActive) return
        val caster = mapCaster
        scope.launch {
            transitions.withLock {
                if (caster == null || mapCaster !== caster) return@withLock
                SessionManager.log("$TAG: " + exit())
            }
        }
    }

    /**
     * 应用退出时释放本地投射与编码资源。
     */
    suspend fun stop() {
        // Unlike exit, this leaves the home caster not pushing and drops both references, so init
        // must run again before requestEnter has any effect.
        transitions.withLock {
            stopImeDiagnostics()
            runCatching { MapPreview.suspendProjection() }
                .onFailure { SessionManager.log("$TAG: 分离地图输出失败 ${it.message}") }
            mapActive = false
            mapCaster?.setPushing(false)
            mapOverlay?.close()
            mapOverlay = null
            runCatching { mapCaster?.stop() }
            mapCaster = null
            mapDisplayId = -1
            homeCaster?.setSuspended(false)
            homeCaster?.setPushing(false)
            appContext = null
            homeCaster = null
        }
    }
}
