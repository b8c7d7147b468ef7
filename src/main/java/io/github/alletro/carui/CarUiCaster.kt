/*
 * Casts the head-unit home screen to the car. start fixes a stream plan, starts a SpikeCaster
 * encoder, creates a private VirtualDisplay that draws into the encoder's input Surface, and
 * launches CarHomeActivity on that display. It also installs a touch listener that offers each
 * touch to MapController before the activity. The fields caster, display and running change
 * together: under the object's lock in start and stop, and are reset when start fails after
 * committing. Key frames and console keys go to the fullscreen map while it is active, otherwise
 * to this display.
 */
package io.github.alletro.carui

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import app.bluetooth2.PacketUtils
import app.prefs.HevcProbe
import app.prefs.SettingsStore
import app.prefs.StreamPlan
import app.prefs.VideoCodec
import io.github.alletro.core.RustCoreBridge
import io.github.alletro.session.SessionManager
import io.github.alletro.spike.SpikeCaster
import io.github.alletro.spike.SpikeShell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 车机 UI 投屏器：把车机主屏（CarHomeActivity）画在虚拟显示上，编码后发给车机。
 *
 * 虚拟显示由本应用经 DisplayManager 创建（私有显示，只放本应用的界面），画在主屏编码器
 * （SpikeCaster）的输入 Surface 上；控制键注入到该显示（地图全屏时注入地图屏）。车机的触摸先交给
 * 全屏地图（MapController），地图未全屏时分发到 CarHomeActivity。
 */
object CarUiCaster {
    /** 本次投屏的尺寸、帧率与密度（rate）；start 时按车机画布定下。 */
    @Volatile
    var plan: StreamPlan = PacketUtils.createSizeConfig(1920, 720, 60)
        private set

    /** 车机画面的显示密度，与 [plan] 同来。 */
    val DPI: Int get() = plan.rate

    /** 投屏进行中（主屏编码器与虚拟显示在工作）时为 true。 */
    @Volatile
    var running: Boolean = false
        /**
         * Guards re-entry: start returns early while this is true, and stop does nothing while it
         * is false.
         */
        private set

    /**
     * Owned here from the moment start commits. stop releases the display before it stops the
     * encoder.
     */
    private var caster: SpikeCaster? = null
    private var display: VirtualDisplay? = null

    /** 投屏所在的虚拟显示；投屏开始后才有。 */
    val displayId: Int get() = display?.display?.displayId ?: -1

    /** 车机 UI 可以启动：原生会话在跑，且车机屏未交给 CarWith（控制键未被挡下）。 */
    fun isStartAllowed(): Boolean = SessionManager.running.get() && !SessionManager.consoleKeysBlocked

    /**
     * 启动投屏：按车机画布（车机报来的尺寸，否则设置里的尺寸）定 [plan]，起主屏编码器，在它的
     * 输入 Surface 上建虚拟显示并把 CarHomeActivity 开在上面。返回给日志看的结果。
     */
    @Synchronized
    fun start(context: Context, isCurrent: () -> Boolean): String {
        // The checks run in this order. A stale session is reported first, then an active cast,
        // then a blocked start.
        if (!isCurrent()) return "已不是当前会话"
        if (running) return "已在投屏 display=$displayId"
        if (!isStartAllowed()) return "车机 UI 未获准启动"
        val app = context.applicationContext
        val prefs = SettingsStore.requirePrefs()
        // A size override replaces both saved dimensions. Without one, the width and height fall
        // back to 1920×1080, and the frame rate to 60.
        val size = SettingsStore.sizeOverride
        val p = PacketUtils.createSizeConfig(
            size?.first ?: prefs.getInt("video_width", 1920),
            size?.second ?: prefs.getInt("video_height", 1080),
            prefs.getInt("video_fps", 60),
        )
        // The plan is published before the encoder starts, so DPI reflects the new canvas even if
        // start fails afterwards.
        plan = p
        // HEVC is chosen only when the setting asks for it and the probe found support. Every
        // other case uses H.264.
        val codec = if (SettingsStore.videoCodec == "hevc" && HevcProbe.supported.value) VideoCodec.HEVC else VideoCodec.H264
        // 码率按画面像素与帧率估算，限制在 2–8 Mbps（与地图全屏编码器相同）
        val bitrate = (p.width.toLong() * p.height * p.fps / 5).coerceIn(2_000_000L, 8_000_000L).toInt()
        val home = SpikeCaster(p.width, p.height, p.fps, bitrate, "CARUI", codec)
        // Any Exception from encoder start through the activity launch goes to the catch, which
        // undoes only what was already committed.
        return try {
            val encoder = home.startEncoder()
            val surface = checkNotNull(home.encoderSurface) { "编码器没有 InputSurface" }
            // OWN_CONTENT_ONLY keeps the display private to this app's windows. The density passed
            // is the plan's rate.
            val vd = checkNotNull(
                app.getSystemService(DisplayManager::class.java)?.createVirtualDisplay(
                    "alletro-carui", p.width, p.height, p.rate, surface,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                ),
            ) { "虚拟显示创建失败" }
            // Committed only once the display exists. The catch's running branch therefore covers
            // failures that happen while installing the touch listener or launching the activity.
            caster = home
            display = vd
            running = true
            val id = vd.display.displayId
            RustCoreBridge.setTouchListener(object : RustCoreBridge.TouchListener {
                override fun onTouch(action: Int, x: Int, y: Int) {
                    // The map consumes the touch when it returns true. Otherwise the coordinates
                    // go unchanged, as floats, to the activity on its UI thread. With no activity
                    // instance, the touch is dropped.
                    if (MapController.onTouch(action, x, y)) return
                    val activity = CarHomeActivity.instance ?: return
                    activity.runOnUiThread { activity.dispatchCarTouch(action, x.toFloat(), y.toFloat()) }
                }
            })
            // setLaunchDisplayId places the activity on the virtual display. NEW_TASK is needed
            // because the start comes from an application context.
            app.startActivity(
                Intent(app, CarHomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                ActivityOptions.makeBasic().setLaunchDisplayId(id).toBundle(),
            )
            // Runs after start has returned and outside its lock. Audio capture is logged first, a
            // failed preview check is only logged, and MapController then receives the home
            // encoder.
            SessionManager.scope.launch {
                SessionManager.log("CARUI-AUDIO: ${CarAudioCapture.start(app)}")
                runCatching { MapPreview.prepareProjection() }
                    .onFailure { SessionManager.log("CARUI-PREVIEW: 重连复用检查失败 ${it.message}") }
                MapController.init(app, home)
            }
            "投屏开始 ${p.width}x${p.height}@${p.fps} dpi=${p.rate} display=$id；$encoder"
        } catch (e: Exception) {
            // running is true only when the failure came after the commit. In that case the touch
            // listener, display and caster are undone. The encoder is stopped in every failure
            // case.
            if (running) {
                running = false
                RustCoreBridge.setTouchListener(null)
                display?.release()
                display = null
                caster = null
            }
            runCatching { home.stop() }
            "投屏启动失败: ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    /** 车机要求关键帧：由正在推流的编码器（全屏地图或主屏）出一个同步帧。 */
    fun requestKeyFrame() {
        // Sends the request to whichever encoder is currently feeding the car: the map's while it
        // is active, otherwise the home caster.
        if (MapController.getMapActive()) MapController.requestKeyFrame() else caster?.requestSyncFrame()
    }

    /**
     * 车机控制键：投屏进行中时经 Shizuku 壳服务注入到车机屏所在的显示，结果记日志。
     */
    fun onConsoleKey(key: CarConsoleKey) {
        // The fullscreen map's display wins when its id is positive. Otherwise this display is
        // used, which is -1 before start, so the key is dropped.
        val display = MapController.fullscreenDisplayId.takeIf { it > 0 } ?: displayId
        if (!running || display < 0) return
        // The shell call runs on IO, off the caller's thread. Its result is only logged.
        SessionManager.scope.launch(Dispatchers.IO) {
            val result = SpikeShell.consoleKey(display, key.keyCode, key.metaState)
            SessionManager.log("CARUI: 控制键 $key → $result")
        }
    }

    /** 把车机屏让给 CarWith：停掉主屏投屏。 */
    suspend fun releaseForCarWith() {
        // stop takes the lock and does not suspend, and its result string goes to the log.
        SessionManager.log("CARUI: 为 CarWith 释放车机屏：${stop()}")
    }

    /** 停止投屏：收回触摸、声音采集与地图，释放虚拟显示（CarHomeActivity 随之结束）与主屏编码器。 */
    @Synchronized
    fun stop(): String {
        if (!running) return "未在投屏"
        running = false
        // The touch listener is removed before the display goes away. The map stop is launched
        // asynchronously and can finish after stop has returned.
        RustCoreBridge.setTouchListener(null)
        CarAudioCapture.stop()
        SessionManager.scope.launch { MapController.stop() }
        display?.release()
        display = null
        caster?.stop()
        caster = null
        return "投屏已停止"
    }
}
