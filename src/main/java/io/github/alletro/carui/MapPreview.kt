/*
 * Runs the selected map app on a virtual display and moves that display's output between a home
 * card TextureView surface and a fullscreen surface. State sits in the object's mutable fields;
 * attach and detach launch work on a background scope, and the work that changes display and
 * surface state runs under one Mutex. route reuses a live display by swapping its surface, and
 * otherwise creates one and runs the provider's car launch command, with AMAP alone falling back
 * to a phone launch in compat mode. Card touches are scaled, queued on a channel and injected in
 * order by a single consumer coroutine.
 */
package io.github.alletro.carui

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.ViewConfiguration
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import io.github.alletro.session.SessionManager
import io.github.alletro.spike.MapCompat
import io.github.alletro.spike.SpikeShell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.navigation.HudLinkHost
import shizuku.shell.ShizukuTools
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

/**
 * 把手机地图运行在虚拟屏上，并把画面投到车机首页小卡或详情全屏。
 */
object MapPreview {
    /**
     * SupervisorJob keeps one failing launch from cancelling the touch consumer or other launched
     * work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Mutex is not reentrant, so route, releaseMapTask and injectCardTouch, which run inside it,
     * must never take it again.
     */
    private val lock = Mutex()

    /**
     * Set to an empty string once a route succeeds and to an error text by failed.
     */
    private val _status = MutableStateFlow("正在打开地图…")
    val status: StateFlow<String> = _status

    private var appContext: Context? = null
    /**
     * -1 means no map display; only positive ids are treated as live.
     */
    private var displayId: Int = -1
    /** 当前地图是否已通过车联入口启动。 */
    private var carMode: Boolean = false
    /**
     * null means the current layout is unknown, so the next car-mode AMAP route sends the layout
     * again.
     */
    private var presentation: MapPresentation? = null
    private var activeProvider: MapProvider? = null
    /**
     * The provider for which MapCompat was enabled; it is disabled and cleared only by a full
     * releaseMapTask.
     */
    private var compatProvider: MapProvider? = null
    /**
     * Starts true, so card attaches only store the surface until resumePreview clears the flag.
     */
    private var stopped: Boolean = true
    /**
     * While true, card attaches and bindCardInput leave the display on the fullscreen surface.
     */
    private var fullscreen: Boolean = false

    // 首页小卡的输出目标。
    private var target: SurfaceTexture? = null
    /**
     * Surface wrapping target; replaced when the texture changes or the surface is no longer
     * valid.
     */
    private var cardSurface: Surface? = null
    /**
     * Last positive card size; resumePreview routes with these values.
     */
    private var width: Int = 0
    private var height: Int = 0

    fun init(context: Context) {
        // Only the application context is kept, since this singleton outlives any view.
        appContext = context.applicationContext
    }

    /** 绑定或替换首页 TextureView 的地图输出。 */
    fun attach(texture: SurfaceTexture, w: Int, h: Int) {
        // Returns at once; the attach runs later on the background scope under the lock.
        scope.launch { attachTexture(texture, w, h) }
    }

    /** 只有当前仍绑定这块 SurfaceTexture 时才解除，避免重组时误清新 surface。 */
    fun detach(texture: SurfaceTexture) {
        scope.launch { detachTexture(texture) }
    }

    /** 同步登记首页小卡触摸的绑定。 */
    internal fun acquireCardTouch(texture: SurfaceTexture) = cardInput.acquire(texture)

    /**
     * 把首页小卡的触摸缩放到地图画布坐标后排队，由后台协程注入地图屏。
     * 队列过长时丢弃 MOVE 事件。
     */
    internal fun forwardCardTouch(
        binding: MapCardInputState.Binding,
        event: MotionEvent,
        w: Int,
        h: Int,
    ) {
        // A stale binding or a zero-sized view drops the event.
        if (!cardInput.accepts(binding) || w <= 0 || h <= 0) return
        // The cap of 32 counts events queued but not yet finished by the consumer; only MOVE is
        // dropped, so DOWN, UP and CANCEL always reach the queue.
        if (event.actionMasked == MotionEvent.ACTION_MOVE && queuedTouches.get() >= 32) return
        // The queued copy belongs to the channel; the consumer's finally recycles it, and the
        // caller keeps ownership of event.
        val copy = MotionEvent.obtainNoHistory(event)
        val (scaleX, scaleY) = binding.scaleFrom(w, h)
        val canvasTransform = Matrix().apply { setScale(scaleX, scaleY) }
        // Scaling by the binding's factors maps view pixels to canvas pixels, e.g. a factor of 2
        // turns x=100 into x=200.
        copy.transform(canvasTransform)
        // Counting before the send keeps the consumer's decrement from running ahead of the
        // increment.
        queuedTouches.incrementAndGet()
        val queued = cardTouches.trySend(CardTouch(binding, copy)).isSuccess
        // On a failed send the copy is recycled here and the count undone, since the consumer will
        // never see it.
        if (!queued) {
            queuedTouches.decrementAndGet()
            copy.recycle()
        }
    }

    internal data class CardTouch(val binding: MapCardInputState.Binding, val event: MotionEvent)

    /**
     * Unbounded, so trySend never waits; the backlog is limited by queuedTouches instead.
     */
    private val cardTouches = Channel<CardTouch>(Channel.UNLIMITED)
    private val queuedTouches = AtomicInteger(0)
    /**
     * Copy of the last injected event of the live gesture, kept so the gesture can be cancelled on
     * the display later.
     */
    private var injectedTouch: CardTouch? = null
    /**
     * Shared by the DOWN log limit of 6 and the failure log limit of 12.
     */
    private var touchLogs = 0
    private val cardInput = MapCardInputState()

    init {
        // One consumer keeps injection order equal to queue order; the finally recycles and
        // uncounts each event even when injection throws.
        scope.launch {
            for (touch in cardTouches) {
                try {
                    lock.withLock { injectCardTouch(touch) }
                } catch (e: Exception) {
                    SessionManager.log("MAP-CARD-TOUCH: ${e.message}")
                } finally {
                    touch.event.recycle()
                    queuedTouches.decrementAndGet()
                }
            }
        }
    }

    private fun injectCardTouch(touch: CardTouch) {
        if (!cardInput.accepts(touch.binding)) return
        val action = touch.event.actionMasked
        // A new DOWN first cancels any unfinished gesture; later actions are dropped unless the
        // retained gesture has the same binding, so moves after a failed DOWN never reach the
        // display.
        if (action == MotionEvent.ACTION_DOWN) cancelInjectedTouch()
        else if (injectedTouch?.binding !== touch.binding) return
        val result = SpikeShell.touchEvent(touch.binding.displayId, touch.event)
        if (result.startsWith("OK")) {
            // The consumer recycles touch.event after this call, so a separate copy is retained;
            // UP and CANCEL end the gesture and leave nothing retained.
            injectedTouch?.event?.recycle()
            val retained = if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                null
            } else {
                CardTouch(touch.binding, MotionEvent.obtainNoHistory(touch.event))
            }
            injectedTouch = retained
            // Only DOWN events increase the counter here, so at most 6 DOWN lines are logged while
            // the counter stays below 6.
            if (action == MotionEvent.ACTION_DOWN && touchLogs++ < 6) {
                val canvasWidth = touch.binding.width
                val canvasHeight = touch.binding.height
                SessionManager.log(
                    "MAP-CARD-TOUCH: DOWN display=${touch.binding.displayId} " +
                        "local=(${touch.event.x.toInt()},${touch.event.y.toInt()}) canvas=${canvasWidth}x$canvasHeight",
                )
            }
        } else {
            // A failed injection cancels the gesture on the display, so later events of it are
            // dropped.
            cancelInjectedTouch()
            if (touchLogs++ < 12) SessionManager.log("MAP-CARD-TOUCH: 注入失败 $result")
        }
    }

    private fun cancelInjectedTouch() {
        val previous = injectedTouch ?: return
        // The field is cleared before sending, so a throwing touchEvent still leaves no stale
        // gesture and the finally recycles the copy.
        injectedTouch = null
        try {
            previous.event.action = MotionEvent.ACTION_CANCEL
            SpikeShell.touchEvent(previous.binding.displayId, previous.event)
        } finally {
            previous.event.recycle()
        }
    }

    /** 令当前触摸绑定失效，并取消正在注入的手势。 */
    private fun clearCardInput() {
        // Clearing the state makes accepts reject every older binding, so touches already queued
        // for it are dropped.
        cardInput.clear()
        runCatching { cancelInjectedTouch() }
            .onFailure { SessionManager.log("MAP-CARD-TOUCH: 取消手势失败 ${it.message}") }
    }

    private fun displayName(provider: MapProvider): String = "alletro-map-${provider.id}"

    private suspend fun failed(error: Throwable) {
        // Coroutine cancellation is rethrown so it is not shown as a map error.
        if (error is CancellationException) throw error
        // The display is released without force-stopping the app; the message shown is cut to 100
        // characters.
        runCatching { releaseMapTask(false) }
        _status.value = "地图暂不可用：${error.message.orEmpty().take(100)}"
        SessionManager.log("CARUI-PREVIEW: ${error.message}")
    }

    // 释放地图屏；terminateProvider 时还强停地图应用并关闭兼容模式。
    private suspend fun releaseMapTask(terminateProvider: Boolean = true) {
        // Touch input is cut off before the display goes away, so no injection targets a released
        // display.
        clearCardInput()
        MapDiagnostics.stop()
        HudLinkHost.stop()
        if (displayId > 0) SpikeShell.releaseDisplay(displayId)
        displayId = -1
        carMode = false
        presentation = null
        // Without terminateProvider the app keeps running and compat mode stays on; only the
        // provider is forgotten.
        if (!terminateProvider) {
            activeProvider = null
            return
        }
        activeProvider?.let { ShizukuTools.execSuspend("am force-stop ${it.packageName}", 5_000) }
        compatProvider?.let { MapCompat.disable(it.packageName) }
        compatProvider = null
        activeProvider = null
    }

    /**
     * 把当前地图 Surface 路由到全屏或首页小卡。
     */
    private suspend fun route(
        surface: Surface,
        w: Int,
        h: Int,
        nextPresentation: MapPresentation,
        mapDpi: Int = CarUiCaster.DPI,
    ): Int {
        // Cleared first so touches meant for the previous surface are dropped during the switch.
        clearCardInput()
        val ctx = appContext ?: error("地图未初始化")
        val provider = MapApps.selected(ctx) ?: error("请在手机安装高德地图或百度地图")
        // Switching provider fully releases the old one, which also resets displayId so a new
        // display is created below.
        if (activeProvider != null && activeProvider != provider) releaseMapTask()
        activeProvider = provider
        SessionManager.log(
            "MAP-SCENE: request provider=${provider.id} display=$displayId from=$presentation to=$nextPresentation " +
                "size=${w}x$h carMode=$carMode fullscreen=$fullscreen",
        )

        // 已有地图屏时先换上新的输出并复用它，不强停地图。
        if (displayId > 0) {
            val probe = SpikeShell.updateDisplaySurface(displayId, surface, w, h, mapDpi)
            // A reply containing missing means the display is gone and falls through to creating
            // one; any other non-OK reply throws.
            if (!probe.contains("missing")) {
                check(probe.startsWith("OK")) { probe }
                // 车联模式下布局变化时重新下发高德布局。
                if (carMode && provider == MapProvider.AMAP && presentation != nextPresentation) {
                    // Sent only when the layout changes; a null presentation, as after a
                    // reconnect, counts as a change.
                    check(applyAmapLayout(displayId, nextPresentation, timeoutMs = 12_000)) {
                        "地图布局切换失败"
                    }
                }
                presentation = nextPresentation
                bindCardInput(nextPresentation, w, h)
                _status.value = ""
                MapDiagnostics.start(ctx, provider, displayId, nextPresentation, carMode)
                runCatching { HudLinkHost.connect(ctx, debugLoggingAllowed = true) }
                SessionManager.log("CARUI-PREVIEW: 复用地图任务 $probe presentation=$presentation")
                return displayId
            }
            SessionManager.log("CARUI-PREVIEW: 地图屏失效，重建输出且不强停地图 $probe")
            displayId = -1
            presentation = null
        }

        _status.value = "正在打开${provider.label}…"
        if (!SpikeShell.isConnected()) {
            // Connects once; if still not connected, the connect reply becomes the error.
            val reason = SpikeShell.connect(ctx)
            if (!SpikeShell.isConnected()) error(reason)
        }

        val created = SpikeShell.createDisplay(surface, w, h, mapDpi, 0, displayName(provider))
        // For a reply such as "OK id=7" the display id becomes 7; no id leaves -1 and fails below.
        displayId = Regex("id=(\\d+)").find(created)?.groupValues?.get(1)?.toIntOrNull() ?: -1
        if (displayId <= 0) error("无法创建地图窗口: $created")

        val artifacts = provider.carLaunchCommand(displayId, nextPresentation, initial = true)
        val start = ShizukuTools.execSuspend(artifacts, 12_000)
        // Car mode needs the command to succeed with no Error text in either output stream.
        carMode = start.isSuccess &&
            !start.err.contains("Error") &&
            !start.out.contains("Error")
        presentation = nextPresentation

        if (!carMode) {
            if (provider != MapProvider.AMAP) error("${provider.label}车联入口不可用，请检查地图版本或首次授权：${start.err}")
            // 只有高德回退到手机地图界面。
            SessionManager.log("CARUI-PREVIEW: 车联入口不可用，回退手机地图 ${start.err}")
            // Compat mode is enabled once per provider and disabled only by a full release.
            if (compatProvider != provider) {
                compatProvider = provider
                SessionManager.log("CARUI-PREVIEW: ${MapCompat.enable(provider.packageName)}")
            }
            val launch = ShizukuTools.execSuspend(
                "am start --activity-clear-task -n ${provider.packageName}/com.autonavi.map.activity.SplashActivity --display $displayId",
                12_000,
            )
            if (!launch.isSuccess || launch.err.contains("Error")) {
                error("${provider.label}启动失败: ${launch.err}")
            }
        }
        // Diagnostics restart for the new display; a failed HUD link connect is ignored.
        MapDiagnostics.start(ctx, provider, displayId, nextPresentation, carMode)
        runCatching { HudLinkHost.connect(ctx, debugLoggingAllowed = true) }
        bindCardInput(nextPresentation, w, h)
        SessionManager.log(
            "CARUI-PREVIEW: ${provider.label}初次启动 display=$displayId carMode=$carMode ${w}x$h " +
                "dpi=$mapDpi presentation=$presentation",
        )
        SessionManager.log("CARUI-PREVIEW: 自动巡航跟随${provider.label}原生设置")
        _status.value = ""
        return displayId
    }

    private fun bindCardInput(nextPresentation: MapPresentation, w: Int, h: Int) {
        val texture = target
        // Touch input is bound only for a card presentation with a texture, while not stopped and
        // not fullscreen.
        if (nextPresentation != MapPresentation.CARD || texture == null || stopped || fullscreen) return
        cardInput.bind(texture, displayId, w, h)
    }

    private suspend fun applyAmapLayout(displayId: Int, layout: MapPresentation, timeoutMs: Long = 4_000): Boolean {
        // initial=false sends only the layout to the running display.
        val command = MapProvider.AMAP.carLaunchCommand(displayId, layout, initial = false)
        val result = ShizukuTools.execSuspend(command, timeoutMs)
        return result.isSuccess &&
            !result.err.contains("Error") &&
            !result.out.contains("Error")
    }

    /** 锁内确认地图仍处于高德车联全屏且车联窗口在前台后，重新下发高德原生布局。 */
    internal suspend fun resetFullscreenLayout(observedDisplayId: Int): String = lock.withLock {
        if (!canResetLayout(observedDisplayId)) return@withLock "已跳过：地图输出已切换"
        val dump = ShizukuTools.execSuspend(
            "dumpsys activity activities | grep -E '^(Display #|[[:space:]]*(topResumedActivity=|mResumedActivity:))'",
            4_000,
        )
        // Skips unless the dump succeeds and its resumed-activity check passes for this display.
        if (!dump.isSuccess || !hasResumedUcarActivity(dump.out, observedDisplayId)) {
            return@withLock "已跳过：未确认当前高德车联窗口"
        }
        val card = applyAmapLayout(observedDisplayId, MapPresentation.CARD)
        // Card layout is sent first and its result only reported; the fullscreen layout gets one
        // retry.
        val full = applyAmapLayout(observedDisplayId, MapPresentation.FULLSCREEN) ||
            applyAmapLayout(observedDisplayId, MapPresentation.FULLSCREEN)
        // A failed fullscreen layout leaves presentation null, so the next route sends the layout
        // again.
        presentation = if (full) MapPresentation.FULLSCREEN else null
        "高德原生布局 preview=$card fullscreen=$full"
    }

    private fun canResetLayout(observedDisplayId: Int): Boolean =
        observedDisplayId > 0 && displayId == observedDisplayId && !stopped &&
            fullscreen && carMode && activeProvider == MapProvider.AMAP

    private suspend fun attachTexture(texture: SurfaceTexture, w: Int, h: Int) = lock.withLock {
        // A new Surface is made only for a new texture or an invalid surface; the old binding is
        // cleared and the old Surface released.
        if (target !== texture || cardSurface?.isValid != true) {
            clearCardInput()
            runCatching { cardSurface?.release() }
            cardSurface = Surface(texture)
            target = texture
        }
        if (w <= 0 || h <= 0) {
            SessionManager.log("CARUI-PREVIEW: 地图预览尺寸无效:${w}x$h")
            return@withLock
        }
        width = w
        height = h
        // The size is stored even while stopped or fullscreen, so resumePreview can use it.
        if (stopped || fullscreen) return@withLock
        runCatching { route(requireNotNull(cardSurface), w, h, MapPresentation.CARD) }
            .onFailure { failed(it) }
    }

    private suspend fun detachTexture(texture: SurfaceTexture) = lock.withLock {
        // Only the texture still bound is detached; a recomposition that already attached a new
        // one is left alone.
        if (target === texture) {
            clearCardInput()
            if (!fullscreen && displayId > 0) {
                // The display surface is cleared only for a positive display id. The display and
                // the map task stay alive for reuse.
                SpikeShell.updateDisplaySurface(displayId, null, 0, 0, 0)
            }
            target = null
            cardSurface?.release()
            cardSurface = null
        }
        // The TextureView leaves releasing the texture to this call.
        texture.release()
    }

    /** 切到详情全屏：把地图输出路由到全屏 Surface。 */
    internal suspend fun showFullscreen(surface: Surface, w: Int, h: Int): Int = lock.withLock {
        // Errors from route reach the caller here instead of going through failed.
        check(!stopped) { "地图会话已停止" }
        clearCardInput()
        // Set before routing so bindCardInput skips card touch binding.
        fullscreen = true
        route(surface, w, h, MapPresentation.FULLSCREEN)
    }

    /** 锁内判断当前能否重置高德全屏布局。 */
    internal suspend fun supportsLayoutReset(observedDisplayId: Int): Boolean =
        lock.withLock { canResetLayout(observedDisplayId) }

    /** 回到首页：把地图输出切回首页小卡。 */
    suspend fun resumePreview(): Unit = lock.withLock {
        // Leaving fullscreen takes effect even when there is no card surface to route to.
        stopped = false
        fullscreen = false
        val surface = cardSurface
        if (surface == null || !surface.isValid) {
            // 首页未布局时也要先让投屏源离开已关闭的详情表面。
            if (displayId > 0) SpikeShell.updateDisplaySurface(displayId, null, 0, 0, 0)
            return@withLock
        }
        // Routes with the last stored size; route failures go through failed.
        runCatching { route(surface, width, height, MapPresentation.CARD) }
            .onFailure { failed(it) }
    }

    /** 重连后检查是否还有可复用的地图屏。 */
    suspend fun prepareProjection() = lock.withLock {
        clearCardInput()
        // With no context or no selected provider, the probe gets an empty name.
        val provider = appContext?.let(MapApps::selected)
        if (activeProvider != null && activeProvider != provider) releaseMapTask()
        val probe = SpikeShell.prepareProjection(provider?.let(::displayName).orEmpty())
        check(probe.startsWith("OK")) { probe }
        val probed = Regex("id=(-?\\d+)").find(probe)?.groupValues?.get(1)?.toInt() ?: -1
        // A different display id makes the layout unknown; a found display is assumed to run in
        // car mode.
        if (probed != displayId) {
            presentation = null
            carMode = probed > 0
        }
        displayId = probed
        // The provider is kept only when a reusable display was found.
        activeProvider = provider.takeIf { probed > 0 }
        SessionManager.log("CARUI-PREVIEW: 重连复用检查 $probe presentation=$presentation")
    }

    suspend fun suspendProjection(): Unit = lock.withLock {
        clearCardInput()
        // Only the output is detached: display, app and navigation stay alive for a later
        // prepareProjection.
        stopped = true
        fullscreen = false
        try {
            if (displayId > 0) {
                val result = SpikeShell.updateDisplaySurface(displayId, null, 0, 0, 0)
                SessionManager.log("CARUI-PREVIEW: 断开投屏，保留地图/导航 display=$displayId $result")
            }
        } finally {
            MapDiagnostics.stop()
            HudLinkHost.stop()
            cardSurface?.release()
            cardSurface = null
            target = null
        }
    }

    /** 结束地图会话：释放地图屏并强停地图应用。 */
    suspend fun release() = lock.withLock {
        stopped = true
        fullscreen = false
        // Full release: the display is freed, the app is force-stopped and compat mode is turned
        // off.
        releaseMapTask()
    }
}

@Composable
fun MapPreviewView(modifier: Modifier = Modifier) {
  AndroidView(
      modifier = modifier,
      factory = { context ->
        MapPreview.init(context)
        TextureView(context).apply {
          // Non-opaque lets content behind the view show while the map has not drawn yet.
          isOpaque = false
          contentDescription = "全屏地图"
          val configuration = ViewConfiguration.get(context)
          // Tracks slop and long-press timing to decide whether a finished gesture counts as a
          // tap.
          val tap = MapCardTap(configuration.scaledTouchSlop, ViewConfiguration.getLongPressTimeout())
          // Binding captured at DOWN; events are forwarded only while it is set.
          var pressedBinding: MapCardInputState.Binding? = null
          // Copy of the current gesture's DOWN, handed to pendingUp when the gesture becomes a
          // held-back tap.
          var firstDown: MotionEvent? = null
          // pendingUp holds the held-back tap's DOWN copy and pendingDown its UP copy, both tied
          // to pendingBinding.
          var pendingDown: MotionEvent? = null
          var pendingUp: MotionEvent? = null
          var pendingBinding: MapCardInputState.Binding? = null
          var doubleTap = false

          fun clearPending() {
            pendingDown?.recycle()
            pendingUp?.recycle()
            pendingDown = null
            pendingUp = null
            pendingBinding = null
          }
          // Runs when no second tap arrived in time: treats the held-back tap as a click.
          val pendingConfirm = Runnable {
            val pending = pendingBinding
            clearPending()
            // Clicks only if the card is still bound to the binding the tap was made on, so a tap
            // from before a rebind or detach does not enter.
            if (pending != null &&
                surfaceTexture?.let { MapPreview.acquireCardTouch(it) } === pending) performClick()
          }
          // A confirmed single tap on the card opens the map view.
          setOnClickListener { MapController.requestEnter() }
          setOnTouchListener { view, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
              // Each DOWN takes a fresh binding synchronously, so later events pair with the
              // surface live at touch-down.
              pressedBinding = surfaceTexture?.let { MapPreview.acquireCardTouch(it) }
              tap.down(event.x, event.y)
              firstDown?.recycle()
              firstDown = MotionEvent.obtainNoHistory(event)
              val previous = pendingDown
              val earlier = pendingUp
              val active = pressedBinding
              // Offset from the held-back tap's DOWN; with a slop of 100 px, dx=60 and dy=80 gives
              // 3600+6400=10000, which still counts.
              val dx = event.x - (earlier?.x ?: event.x)
              val dy = event.y - (earlier?.y ?: event.y)
              val slop = configuration.scaledDoubleTapSlop.toFloat()
              // The time since the held-back UP must lie between 0 and the double-tap timeout, and
              // both taps must share one binding.
              val tapAllowed =
                  active != null &&
                      pendingBinding === active &&
                      previous != null &&
                      event.eventTime - previous.eventTime in
                          0L..ViewConfiguration.getDoubleTapTimeout().toLong() &&
                      dx * dx + dy * dy <= slop * slop
              doubleTap = tapAllowed
              // The held-back DOWN and UP are sent before this DOWN is forwarded below, so the
              // display gets a full first tap and then the second one.
              if (tapAllowed && active != null && earlier != null && previous != null) {
                // Second tap: replay the held-back tap so the card sees a double tap.
                view.removeCallbacks(pendingConfirm)
                MapPreview.forwardCardTouch(active, earlier, view.width, view.height)
                MapPreview.forwardCardTouch(active, previous, view.width, view.height)
                clearPending()
              } else if (previous != null) {
                view.removeCallbacks(pendingConfirm)
                pendingConfirm.run()
              }
            }
            val binding = pressedBinding ?: return@setOnTouchListener false
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
              // Keeps parent views from taking over the gesture; released again on UP or CANCEL.
              view.parent?.requestDisallowInterceptTouchEvent(true)
            }
            tap.observe(event.x, event.y, event.pointerCount)
            // A plain tap is not finished on the map: a CANCEL copy aborts it there, and the tap
            // is kept to wait for a second one or for the click.
            if (event.actionMasked == MotionEvent.ACTION_UP &&
                !doubleTap &&
                tap.isTap(event.eventTime - event.downTime)) {
              // Cancel the gesture on the card and hold the tap back until the double-tap timeout.
              MotionEvent.obtainNoHistory(event).also { cancel ->
                cancel.action = MotionEvent.ACTION_CANCEL
                MapPreview.forwardCardTouch(binding, cancel, view.width, view.height)
                cancel.recycle()
              }
              // firstDown is moved, not copied, so clearPending recycles it later.
              pendingUp = firstDown
              firstDown = null
              pendingDown = MotionEvent.obtainNoHistory(event)
              pendingBinding = binding
              // When the timeout expires without a second tap, pendingConfirm treats the tap as a
              // click.
              view.postDelayed(pendingConfirm, ViewConfiguration.getDoubleTapTimeout().toLong())
            } else {
              // forwardCardTouch makes its own copy, so the framework's event is not kept.
              MapPreview.forwardCardTouch(binding, event, view.width, view.height)
            }
            // The gesture ends here, so its DOWN copy and binding are released.
            if (event.actionMasked == MotionEvent.ACTION_UP ||
                event.actionMasked == MotionEvent.ACTION_CANCEL) {
              firstDown?.recycle()
              firstDown = null
              pressedBinding = null
              view.parent?.requestDisallowInterceptTouchEvent(false)
            }
            true
          }
          surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
              // Available and resized both go through attach, which keeps the Surface when the
              // texture is the same.
              MapPreview.attach(texture, width, height)
            }

            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
              MapPreview.attach(texture, width, height)
            }

            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
              // A pending click and all held copies are dropped so nothing fires or leaks after
              // the surface is gone.
              removeCallbacks(pendingConfirm)
              clearPending()
              firstDown?.recycle()
              firstDown = null
              pressedBinding = null
              MapPreview.detach(texture)
              return false
            }

            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
          }
        }
      })
}
