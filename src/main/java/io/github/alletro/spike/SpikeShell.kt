/*
 * Keeps one process-wide binding to a Shizuku user service and forwards calls to it through the
 * ISpikeShell binder. connect holds a mutex, tears down any earlier binding, then registers a
 * ServiceConnection whose callback sets the shared service field and completes a deferred that the
 * caller waits on for up to 12 seconds. Most forwarding methods turn an unbound service or a
 * thrown exception into an "ERR ..." string instead of throwing. The audio-capture calls,
 * updateDisplaySurface and audioCaptureStatus catch nothing and fall back to null or a fixed
 * string when unbound. disconnect clears the service, connection and args together.
 */
package io.github.alletro.spike

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.view.MotionEvent
import android.view.Surface
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import rikka.shizuku.Shizuku

object SpikeShell {

    /**
     * Volatile because the binder callback writes it and the forwarding methods read it on other
     * threads; null means never bound, disconnected or torn down.
     */
    @Volatile
    private var service: ISpikeShell? = null

    private val bindMutex = Mutex()

    /** True while [connectUnlocked] is awaiting Shizuku bind (any caller). */
    @Volatile
    var isBinding = false
        private set

    /**
     * Kept as a pair so disconnect can pass unbindUserService the same args and connection that
     * were bound; these are not volatile and are written only in connectUnlocked and disconnect.
     */
    private var connection: ServiceConnection? = null
    private var args: Shizuku.UserServiceArgs? = null

    /**
     * Checks binder liveness, not just non-null, so a service whose process died before
     * onServiceDisconnected arrives already counts as disconnected.
     */
    fun isConnected(): Boolean = service?.asBinder()?.isBinderAlive == true

    fun audioCaptureStatus(): String =
        service?.audioCaptureStatus() ?: "shell disconnected"

    fun releaseDisplay(displayId: Int): String =
        runCatching { service?.releaseDisplayById(displayId) ?: "ERR 未连接" }
            .getOrElse { "ERR ${it.javaClass.simpleName}: ${it.message}" }

    fun releaseDisplay(): String =
        runCatching { service?.releaseDisplay() ?: "ERR 未连接" }
            .getOrElse { "ERR ${it.javaClass.simpleName}: ${it.message}" }

    /**
     * Concurrent callers queue on bindMutex, so a caller arriving after a successful bind takes
     * the early return instead of binding a second time.
     */
    suspend fun connect(context: Context): String = bindMutex.withLock {
        if (isConnected()) return@withLock "已连接"
        // Clears the dead service and unbinds any earlier connection, so only one stays registered with Shizuku.
        disconnect()
        isBinding = true
        try {
            connectUnlocked(context)
        } finally {
            isBinding = false
        }
    }

    private suspend fun connectUnlocked(context: Context): String {
        // Returns before any state is touched, so a missing Shizuku leaves the fields cleared by
        // disconnect.
        if (!Shizuku.pingBinder()) return "Shizuku 未运行"
        val done = CompletableDeferred<String>()
        var conn: ServiceConnection? = null
        conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                // A null binder completes the wait with a message but leaves service null, so
                // isConnected stays false.
                if (binder == null) {
                    done.complete("onServiceConnected binder=null")
                } else {
                    service = ISpikeShell.Stub.asInterface(binder)
                    done.complete("connected")
                }
            }

            // This callback never completes done, so a disconnect that comes before
            // onServiceConnected leaves the caller waiting until the timeout.
            override fun onServiceDisconnected(name: ComponentName?) {
                service = null
                SpikeReport.add("SHELL", "user service 断开")
            }
        }
        connection = conn
        val componentName = ComponentName(context.packageName, SpikeShellService::class.java.name)
        val binderArgs = Shizuku.UserServiceArgs(componentName)
            .daemon(false)
            .processNameSuffix("spike")
            .debuggable(false)
            .version(10689)
        this.args = binderArgs
        SpikeReport.add("SHELL", "调用 bindUserService → ${context.packageName}:spike")
        try {
            Shizuku.bindUserService(binderArgs, conn!!)
            SpikeReport.add("SHELL", "bindUserService 已返回")
        } catch (e: Throwable) {
            SpikeReport.add("SHELL", "bindUserService 异常: ${e.javaClass.simpleName}: ${e.message}")
            return "bindUserService 调用失败"
        }
        // After 12000 ms with no callback, the timeout message is returned while connection and
        // args stay set; the next connect unbinds them through disconnect.
        val result = withTimeoutOrNull(12_000) { done.await() } ?: "绑定超时（12s）"
        SpikeReport.add("SHELL", "bind 结果: $result")
        return result
    }

    fun disconnect() {
        val a = args
        val c = connection
        if (a != null && c != null) {
            // A failing unbind is swallowed so the local fields below are still cleared.
            runCatching { Shizuku.unbindUserService(a, c, true) }
        }
        service = null
        connection = null
        args = null
    }

    fun status(): String =
        runCatching { service?.status() ?: "ERR 未连接" }
            .getOrElse { "ERR ${it.javaClass.simpleName}: ${it.message}" }

    fun inputState(): String = call("inputState") { it.inputState() }

    fun prepareProjection(retainedMapName: String): String = call("prepareProjection") {
        it.prepareProjection(retainedMapName)
    }

    fun createDisplay(
        surface: Surface,
        width: Int,
        height: Int,
        dpi: Int,
        flags: Int = 0,
        name: String = "alletro-d2",
    ): String =
        runCatching { service?.createDisplay(surface, width, height, dpi, flags, name) ?: "ERR 未连接" }
            .getOrElse { "ERR ${it.javaClass.simpleName}: ${it.message}" }

    fun updateDisplaySurface(
        id: Int,
        surface: Surface?,
        width: Int,
        height: Int,
        dpi: Int,
    ): String =
        service?.updateDisplaySurface(id, surface, width, height, dpi) ?: "ERR shell disconnected"

    fun touchEvent(displayId: Int, event: MotionEvent): String = call("touchEvent") {
        it.touchEvent(displayId, event)
    }

    fun consoleKey(displayId: Int, keyCode: Int, metaState: Int): String = call("consoleKey") {
        it.consoleKey(displayId, keyCode, metaState)
    }

    fun tap(displayId: Int, x: Int, y: Int): String = call("tap") {
        it.tap(displayId, x, y)
    }

    fun swipe(displayId: Int, x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Int): String =
        call("swipe") {
            it.swipe(displayId, x1, y1, x2, y2, durationMs)
        }

    fun motion(displayId: Int, action: Int, x: Int, y: Int, downTimeMs: Long): String =
        call("motion") {
            it.motion(displayId, action, x, y, downTimeMs)
        }

    fun pinch(displayId: Int, cx: Int, cy: Int, from: Int, to: Int, steps: Int): String =
        call("pinch") {
            it.pinch(displayId, cx, cy, from, to, steps)
        }

    /**
     * Both an unbound service and any thrown exception give false, so callers cannot tell a
     * failure apart from a refused power change.
     */
    fun setPhysicalScreenPower(on: Boolean): Boolean =
        runCatching { service?.setPhysicalScreenPower(on) == true }.getOrDefault(false)

    /**
     * Returns null when unbound; remote exceptions are not caught here and propagate to the
     * caller.
     */
    fun startSplitAudioCapture(owner: IBinder, navigationUid: Int): Array<ParcelFileDescriptor>? =
        service?.startSplitAudioCapture(owner, navigationUid)

    fun startAudioCapture(owner: IBinder): ParcelFileDescriptor? =
        service?.startAudioCapture(owner)

    fun stopAudioCapture() {
        service?.stopAudioCapture()
    }

    fun startWifiSelection(
        owner: IBinder,
        token: String,
        ssid: String,
        bssid: String,
        uid: Int,
    ): String = call("startWifiSelection") {
        it.startWifiSelection(owner, token, ssid, bssid, uid)
    }

    fun stopWifiSelection(token: String): String = call("stopWifiSelection") {
        it.stopWifiSelection(token)
    }

    fun startBluetoothDiscoverable(owner: IBinder, token: String, seconds: Int): String =
        call("startBluetoothDiscoverable") {
            it.startBluetoothDiscoverable(owner, token, seconds)
        }

    fun stopBluetoothDiscoverable(token: String): String = call("stopBluetoothDiscoverable") {
        it.stopBluetoothDiscoverable(token)
    }

    fun readDisplayImePolicy(displayId: Int): String = call("readDisplayImePolicy") {
        it.readDisplayImePolicy(displayId)
    }

    /** Runs [block] on the bound service; errors become "ERR <name> <type>: <message>". */
    private inline fun call(name: String, block: (ISpikeShell) -> String): String =
        runCatching { service?.let { block(it) } ?: "ERR 未连接" }
            .getOrElse { "ERR $name ${it.javaClass.simpleName}: ${it.message}" }
}
