/*
 * Watches Bluetooth connection broadcasts for one target car address and, when that device comes
 * up over ACL, HFP or A2DP, drops its audio profiles on a single background thread. start
 * registers a ConnectionReceiver, which calls onAclConnected or triggerGuard. triggerGuard filters
 * by address, by a 3-second cooldown per address and by the enabled flag, then hands the device to
 * BluetoothProfiles.disconnectDevice. The sequence counter ties each queued or delayed task to the
 * address and running state at trigger time, so setAddress and stop void pending work. stop
 * unregisters the receiver and clears the context and the cooldown records.
 */
package app.bluetooth.discovery

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.content.Context
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import app.prefs.SettingsStore
import io.github.alletro.spike.NamedThreadFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

internal object BluetoothGuard {
    /**
     * Maps an uppercased MAC to the elapsedRealtime of its last submitted disconnect. It is
     * cleared whenever the address changes or the guard stops, so a new target is never throttled
     * by old entries.
     */
    val lastTimes = ConcurrentHashMap<String, Long>()
    // 守卫单线程执行器
    val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(3))
    /**
     * Delayed ACL retries are posted here, and stop removes every pending one with
     * removeCallbacksAndMessages(null).
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /** 地址变化或停止时递增；触发时快照并随任务传递。 */
    val sequence = AtomicLong()
    /** 进程内手动设置的目标车机 Mac；SettingsStore 未提供时使用。 */
    @Volatile var currentAddress: String? = null
    /** 监听开关：停止时置 false。 */
    @Volatile var enabled = false
    /**
     * Non-null means a receiver is registered; start checks this so it never registers twice.
     */
    var receiver: ConnectionReceiver? = null
    var appContext: Context? = null
    var logger: ((String) -> Unit)? = null

    /** 解析来源：SettingsStore 优先，其次进程内手动值 currentAddress。 */
    fun resolveAddress(): String? =
        SettingsStore.targetCarMac
            ?: currentAddress

    /** 更新目标地址；地址变化时使旧序列失效并清空本地防重记录。 */
    fun setAddress(address: String?) {
        // Blank or whitespace-only input becomes null, which clears the manual address.
        val newAddr = address?.trim()?.takeIf { it.isNotEmpty() }
        // The null-aware, case-insensitive compare treats null vs null and "aa:bb" vs "AA:BB" as
        // unchanged, so neither bumps the sequence.
        if (!newAddr.equals(currentAddress, ignoreCase = true)) {
            // 地址真的变了：旧序列的触发作废
            sequence.incrementAndGet()
            currentAddress = newAddr
            lastTimes.clear()
        }
    }

    /**
     * 加锁执行：目标地址一致、距上次处理超过 3 秒且监听已启用时，
     * 记录本次时间并把处理任务提交到后台线程。
     */
    @Synchronized
    fun triggerGuard(context: Context, device: BluetoothDevice, mac: String, reason: String) {
        // While SettingsStore holds a value, it wins, and currentAddress plays no part in
        // matching.
        val targetMac = resolveAddress()
        val now = SystemClock.elapsedRealtime()
        // A missing key reads as 0L, so the first event for an address passes the cooldown.
        // Example: last handled at 10_000 ms; an event at 12_500 gives 2_500 < 3_000 and is
        // skipped, while one at 13_000 passes.
        val lastForMac = lastTimes[mac.uppercase(java.util.Locale.ROOT)] ?: 0L
        val target = targetMac?.trim().orEmpty()
        val addr = mac.trim()
        // 地址未设 / 事件地址不同 / 3 秒内刚处理过，一律跳过
        if (target.isEmpty() || addr.isEmpty()) return
        if (!target.equals(addr, ignoreCase = true)) return
        if (now - lastForMac < 3_000L) return
        if (!enabled) return // 未启动监听
        // 提交后台线程前快照序列号，并记录本次处理时间
        val seq = sequence.get()
        // The time is recorded before the task runs, so events within 3 s are dropped even if the
        // disconnect later finds nothing connected.
        lastTimes[mac.uppercase(java.util.Locale.ROOT)] = now

        // The single thread runs disconnects one at a time. disconnectDevice can block on proxy
        // waits and up to 1.5 s of polling, so this keeps that work off the broadcast thread.
        executor.execute {
            // A newer address or a stop since the trigger makes it stale.
            if (seq != sequence.get() || !enabled) return@execute
            // Returns the profile names that were connected before the disconnect, or an empty
            // list when none were.
            val dropped = BluetoothProfiles.disconnectDevice(context, device)
            if (dropped.isNotEmpty()) {
                logger?.invoke("BT-GUARD: $reason → 断开 $mac 的 ${dropped.joinToString("、")}，先让出 iAP2")
            }
        }
    }

    /**
     * ACL 连上：立即尝试一次，并在 4 秒后投递一次延迟任务（携带当前序列号）。
     */
    fun onAclConnected(context: Context, device: BluetoothDevice, mac: String) {
        if (!enabled) return
        // If no address resolves, the compare with null is false and the event is ignored.
        if (!mac.equals(resolveAddress(), ignoreCase = true)) return // 只处理目标地址
        val seq = sequence.get()
        triggerGuard(context, device, mac, "ACL 连上（立即）")
        // The retry fires only if nothing bumped the sequence. It still passes through the
        // cooldown: the immediate attempt recorded t=0, and 4_000 - 0 ≥ 3_000 lets it through.
        mainHandler.postDelayed({
            if (seq == sequence.get()) triggerGuard(context, device, mac, "ACL 连上（延迟）")
        }, 4_000L)
    }

    /**
     * 启动监听：记住 Context 与日志，注册 ACL 与 HFP/A2DP 连接广播（已注册则不重复）。
     */
    @Synchronized
    fun start(context: Context, log: (String) -> Unit) {
        // Only the application context is kept, and the receiver gets the same context.
        val ctx = context.applicationContext
        appContext = ctx
        logger = log
        if (receiver == null) {
            val filter = IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED).apply {
                addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
            }
            val r = ConnectionReceiver(ctx)
            // Exported so the system's Bluetooth broadcasts can reach the receiver.
            ContextCompat.registerReceiver(ctx, r, filter, ContextCompat.RECEIVER_EXPORTED)
            receiver = r
        }
        // Set after registration, so broadcasts that arrive earlier are dropped by the enabled
        // checks.
        enabled = true
    }

    /**
     * 停止监听：设 enabled=false + 递增序列 + 移除延迟任务 + 清本地防重 +
     * 注销广播（仅原本注册过才注销，失败忽略）。
     */
    @Synchronized
    fun stop() {
        enabled = false
        // Tasks already queued on the executor or posted to mainHandler hold the old number, so
        // they see a mismatch and do nothing.
        sequence.incrementAndGet()
        mainHandler.removeCallbacksAndMessages(null)
        lastTimes.clear()
        receiver?.let { r ->
            appContext?.let { ctx ->
                runCatching { ctx.unregisterReceiver(r) }
            }
        }
        val had = receiver != null
        receiver = null
        if (had) {
            logger?.invoke("BT-GUARD: 已停止")
        }
        appContext = null
    }
}
