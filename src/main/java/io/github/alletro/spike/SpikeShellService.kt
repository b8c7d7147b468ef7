package io.github.alletro.spike

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import app.bluetooth.discovery.DiscoverableController
import java.io.Closeable
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * SPIKE 的 Shizuku user service：以 shell uid 在独立进程（`:spike`）里运行，SpikeShell 经 Binder 调它。
 * 提供虚拟显示、输入注入、屏幕电源、播放音频采集、显示输入法策略、Wi-Fi 选网和经典蓝牙可发现窗口；
 * Shizuku 以带 Context 的构造函数创建它。
 */
class SpikeShellService(private val context: Context) : ISpikeShell.Stub() {

    private val displays = LinkedHashMap<Int, VirtualDisplay>()
    private val audio = ShellPlaybackAudio()
    private val splitAudio = SplitPlaybackCapture(context)
    private val wifiSelection = ShellWifiSelection()
    private val timers = Executors.newSingleThreadScheduledExecutor { work ->
        Thread(work, "bt-discovery-lease").apply { isDaemon = true }
    }
    private val discoverable = DiscoverableController(
        ShellBluetoothDiscovery.AdapterPort(context),
        { millis, end -> end?.let { timers.schedule(it, millis, TimeUnit.MILLISECONDS) }?.let { task -> Closeable { task.cancel(false) } } },
        { Log.i("AlleTro-BT-Discovery", it) },
    )
    @Volatile
    private var lastInput = "none"

    override fun status(): String = synchronized(displays) {
        "OK uid=${android.os.Process.myUid()} displays=${displays.keys} audio=${audio.status}"
    }

    override fun audioCaptureStatus(): String = audio.status

    override fun inputState(): String = "OK last=$lastInput"

    /** 重连时只保留名为 [retainedMapName] 的地图屏，其余虚显释放；回复 `OK id=N`（无可复用时 N=-1）。 */
    override fun prepareProjection(retainedMapName: String): String = synchronized(displays) {
        val kept = displays.entries.firstOrNull {
            retainedMapName.isNotBlank() && it.value.display.name == retainedMapName
        }?.key ?: -1
        displays.keys.filter { it != kept }.forEach { displays.remove(it)?.release() }
        "OK id=$kept"
    }

    /** 在 [surface] 上建虚拟显示（公开、可信、只显示自身内容、支持触摸），回复 `OK id=N`。 */
    override fun createDisplay(
        surface: Surface,
        width: Int,
        height: Int,
        dpi: Int,
        flags: Int,
        name: String,
    ): String {
        val manager = context.getSystemService(DisplayManager::class.java) ?: return "ERR 无 DisplayManager"
        val display = manager.createVirtualDisplay(name, width, height, dpi, surface, DISPLAY_FLAGS or flags)
            ?: return "ERR createVirtualDisplay 返回 null"
        val id = display.display.displayId
        synchronized(displays) { displays[id] = display }
        return "OK id=$id ${width}x$height dpi=$dpi name=$name"
    }

    /** 换上新的输出（null 表示只断开输出、保留显示）；尺寸为 0 时不改大小。 */
    override fun updateDisplaySurface(id: Int, surface: Surface?, width: Int, height: Int, dpi: Int): String {
        val display = synchronized(displays) { displays[id] } ?: return "ERR missing display $id"
        if (width > 0 && height > 0) display.resize(width, height, dpi)
        display.surface = surface
        return "OK id=$id surface=${surface != null} ${width}x$height"
    }

    override fun releaseDisplay(): String = synchronized(displays) {
        val ids = displays.keys.toList()
        displays.values.forEach { it.release() }
        displays.clear()
        "OK released $ids"
    }

    override fun releaseDisplayById(displayId: Int): String = synchronized(displays) {
        displays.remove(displayId)?.let { it.release(); "OK released $displayId" } ?: "ERR missing display $displayId"
    }

    override fun touchEvent(displayId: Int, event: MotionEvent): String = inject(displayId, event)

    override fun consoleKey(displayId: Int, keyCode: Int, metaState: Int): String {
        val now = SystemClock.uptimeMillis()
        val down = inject(displayId, KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, metaState))
        val up = inject(displayId, KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, metaState))
        return "$down / $up"
    }

    override fun tap(displayId: Int, x: Int, y: Int): String {
        val now = SystemClock.uptimeMillis()
        motion(displayId, MotionEvent.ACTION_DOWN, x, y, now)
        return motion(displayId, MotionEvent.ACTION_UP, x, y, now)
    }

    /** 按 [durationMs] 把直线拖动分成约 16ms 一步的移动事件。 */
    override fun swipe(displayId: Int, x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Int): String {
        val down = SystemClock.uptimeMillis()
        val steps = (durationMs / 16).coerceAtLeast(1)
        motion(displayId, MotionEvent.ACTION_DOWN, x1, y1, down)
        for (i in 1..steps) {
            SystemClock.sleep(16)
            motion(displayId, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps, down)
        }
        return motion(displayId, MotionEvent.ACTION_UP, x2, y2, down)
    }

    override fun motion(displayId: Int, action: Int, x: Int, y: Int, downTimeMs: Long): String {
        val event = MotionEvent.obtain(downTimeMs, SystemClock.uptimeMillis(), action, x.toFloat(), y.toFloat(), 0)
        event.source = InputDevice.SOURCE_TOUCHSCREEN
        return try {
            inject(displayId, event)
        } finally {
            event.recycle()
        }
    }

    /** 两指以 (cx, cy) 为中心、水平方向从间距 [from] 变到 [to]，分 [steps] 步。 */
    override fun pinch(displayId: Int, cx: Int, cy: Int, from: Int, to: Int, steps: Int): String {
        val down = SystemClock.uptimeMillis()
        val n = steps.coerceAtLeast(1)
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        fun send(action: Int, half: Int): String {
            val coords = Array(2) { i ->
                MotionEvent.PointerCoords().apply { x = (cx + if (i == 0) -half else half).toFloat(); y = cy.toFloat(); pressure = 1f; size = 1f }
            }
            val count = if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) 1 else 2
            val event = MotionEvent.obtain(
                down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0,
            )
            return try { inject(displayId, event) } finally { event.recycle() }
        }
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        send(MotionEvent.ACTION_DOWN, from / 2)
        send(MotionEvent.ACTION_POINTER_DOWN or second, from / 2)
        for (i in 1..n) {
            SystemClock.sleep(16)
            send(MotionEvent.ACTION_MOVE, (from + (to - from) * i / n) / 2)
        }
        send(MotionEvent.ACTION_POINTER_UP or second, to / 2)
        return send(MotionEvent.ACTION_UP, to / 2)
    }

    /** 经隐藏的 SurfaceControl API 开关手机内屏（投屏时可熄屏省电）。 */
    override fun setPhysicalScreenPower(on: Boolean): Boolean = runCatching {
        val control = Class.forName("android.view.SurfaceControl")
        val token = control.getMethod("getInternalDisplayToken").invoke(null) as IBinder
        control.getMethod("setDisplayPowerMode", IBinder::class.java, Int::class.javaPrimitiveType)
            .invoke(null, token, if (on) POWER_MODE_NORMAL else POWER_MODE_OFF)
        true
    }.getOrDefault(false)

    /** 媒体与导航分流采集（媒体不含地图应用 [navigationUid]，导航只含它）；平台不允许时返回 null，调用方改为合并采集。 */
    override fun startSplitAudioCapture(owner: IBinder, navigationUid: Int): Array<ParcelFileDescriptor>? =
        splitAudio.start(owner, navigationUid)

    override fun startAudioCapture(owner: IBinder): ParcelFileDescriptor? = audio.start(context, owner)

    override fun stopAudioCapture() {
        splitAudio.stop()
        audio.stop()
    }

    override fun startWifiSelection(owner: IBinder, token: String, ssid: String, bssid: String, uid: Int): String =
        wifiSelection.start(owner, token, ssid, bssid, uid)

    override fun stopWifiSelection(token: String): String = wifiSelection.stop(token)

    /** 开一个限时的经典蓝牙可发现窗口；到时、[owner] 死亡或按同一 [token] 停止时恢复原模式与超时。 */
    override fun startBluetoothDiscoverable(owner: IBinder, token: String, seconds: Int): String {
        val result = discoverable.startWindow(seconds, token)
        if (result.startsWith("OK")) {
            runCatching { owner.linkToDeath({ discoverable.endWindow(token) }, 0) }
                .onFailure { discoverable.endWindow(token) }
        }
        return result
    }

    override fun stopBluetoothDiscoverable(token: String): String = discoverable.endWindow(token)

    override fun readDisplayImePolicy(displayId: Int): String = ShellDisplayIme.read(displayId)

    /** 把事件标到目标 display 上，经隐藏的 InputManager.injectInputEvent 注入（异步模式）。 */
    private fun inject(displayId: Int, event: InputEvent): String = try {
        InputEvent::class.java.getMethod("setDisplayId", Int::class.javaPrimitiveType).invoke(event, displayId)
        val manager = Class.forName("android.hardware.input.InputManager").let { type ->
            runCatching { type.getMethod("getInstance").invoke(null) }.getOrNull()
                ?: context.getSystemService(type)
        } ?: error("无 InputManager")
        val ok = manager.javaClass.getMethod("injectInputEvent", InputEvent::class.java, Int::class.javaPrimitiveType)
            .invoke(manager, event, INJECT_ASYNC) as Boolean
        lastInput = "display=$displayId ${event.javaClass.simpleName} ok=$ok"
        if (ok) "OK injected display=$displayId" else "ERR inject rejected display=$displayId"
    } catch (e: Throwable) {
        val cause = (e as? InvocationTargetException)?.targetException ?: e
        "ERR inject ${cause.javaClass.simpleName}: ${cause.message}"
    }

    private companion object {
        /** PUBLIC | OWN_CONTENT_ONLY | SUPPORTS_TOUCH | ROTATES_WITH_CONTENT | DESTROY_CONTENT_ON_REMOVAL | TRUSTED */
        const val DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC or
            DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY or (1 shl 6) or (1 shl 7) or (1 shl 8) or (1 shl 10)
        // InputManager.INJECT_INPUT_EVENT_MODE_ASYNC
        const val INJECT_ASYNC = 0
        const val POWER_MODE_OFF = 0
        const val POWER_MODE_NORMAL = 2
    }
}
