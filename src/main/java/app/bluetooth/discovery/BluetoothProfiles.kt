/*
 * Queries a device's HFP, A2DP and LE Audio connections through cached profile proxies and
 * disconnects them. connectedProfiles asks each proxy for its connected devices. disconnectDevice
 * takes that list, calls each connected profile's disconnect by reflection, then polls until
 * nothing is connected or 1.5 s pass. getProfile gets proxies from the adapter with a bounded wait
 * on a latch, which ProfileServiceListener releases; that listener also evicts cache entries the
 * system drops. On the main thread getProfile returns null, so lookups there report nothing
 * connected.
 */
package app.bluetooth.discovery

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

internal object BluetoothProfiles {

    /** 按 MAC（大写）记录主动断开后 6 秒静默期的截止时间（elapsedRealtime）。 */
    val verifiedUntil = ConcurrentHashMap<String, Long>()

    /** 依次检查的 profile：HFP、A2DP、LE Audio。 */
    private val profileIds = listOf(
        BluetoothProfile.HEADSET,      // 1
        BluetoothProfile.A2DP,         // 2
        BluetoothProfile.LE_AUDIO      // 22
    )
    /**
     * A plain HashMap guarded by synchronized(profileCache), both here and in
     * ProfileServiceListener; only non-null proxies are put.
     */
    val profileCache = HashMap<Int, BluetoothProfile?>()

    /** 返回指定 MAC 当前已连接的 profile 名称列表。 */
    fun connectedProfiles(context: Context, mac: String): ArrayList<String> {
        val out = ArrayList<String>()
        for (id in profileIds) {
            val profile = getProfile(context, id)
            val connected = try {
                // When no proxy is available, continue skips this profile entirely.
                val devices = profile?.getConnectedDevices() ?: continue
                devices.isNotEmpty() && devices.any { it.address.equals(mac, ignoreCase = true) }

            } catch (_: Throwable) {
                // Any exception, such as a missing permission, counts as not connected rather than
                // aborting the loop.
                null
            }
            if (connected == true) {
                out.add(profileName(id))
            }
        }
        return out
    }

    /**
     * Returns the names connected at the start, whether or not they cleared within the wait. It
     * returns an empty list when the address cannot be read or nothing is connected.
     */
    fun disconnectDevice(context: Context, device: BluetoothDevice): List<String> {
        val mac = try {
            device.address
        } catch (_: SecurityException) {
            return emptyList()
        }

        val connected = connectedProfiles(context, mac)
        if (connected.isEmpty()) return emptyList()

        val key = mac.uppercase(java.util.Locale.US)
        // 先设置 6 秒静默期
        verifiedUntil[key] = SystemClock.elapsedRealtime() + 6_000L

        for (id in profileIds) {
            // Profiles are picked by their display name, so profileName must stay distinct for
            // each id.
            if (!connected.contains(profileName(id))) continue
            val profile = getProfile(context, id) ?: continue
            try {
                // disconnect(BluetoothDevice) is reached through reflection; any failure is
                // ignored and the polling below shows the outcome.
                profile.javaClass
                    .getMethod("disconnect", android.bluetooth.BluetoothDevice::class.java)
                    .invoke(profile, device)
            } catch (_: Throwable) {
                // 静默容错：隐藏 API 调用失败时不崩溃、不影响主流程
            }
        }

        // 轮询等待已连接的 profile 清空，最多 1.5 秒
        val deadline = SystemClock.uptimeMillis() + 1_500L
        // With a 120 ms sleep per round, the 1.5 s budget allows at most about 13 checks, fewer
        // when the queries are slow.
        while (SystemClock.uptimeMillis() < deadline) {
            if (connectedProfiles(context, mac).isEmpty()) return connected
            // An interrupt ends the wait early and returns the same list.
            try { Thread.sleep(120L) } catch (_: InterruptedException) { return connected }
        }

        // 超时后再确认一次连接状态
        connectedProfiles(context, mac).isEmpty()
        // Every path from here returns the list captured before disconnecting.
        return connected
    }

    fun profileName(id: Int): String = when (id) {
        BluetoothProfile.HEADSET -> "通话(HFP)"
        BluetoothProfile.A2DP -> "音频(A2DP)"
        // 22 matches BluetoothProfile.LE_AUDIO from profileIds.
        22 -> "低功耗音频(LE)"
        else -> "profile#$id"
    }

    /**
     * 获取 Profile 代理：优先读缓存；否则调用 `getProfileProxy` 并最多等待 1.2 秒回调，成功后写入缓存。
     * 在主线程调用时直接返回 null（回调会被阻塞）；获取失败或超时也返回 null。
     */
    private fun getProfile(context: Context, id: Int): BluetoothProfile? {
        // A cache hit returns without touching the adapter.
        synchronized(profileCache) { profileCache[id] }?.let { return it }
        val lm = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return null
        val adapter = lm.getAdapter() ?: return null
        // getProfileProxy delivers its callback on the main looper, so waiting on the latch here
        // would always time out.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.w("BT-PROFILE", "proxy() 在主线程调用——getProfileProxy 回调会被阻塞，返回 null")
            return null
        }
        val latch = CountDownLatch(1)
        val result = AtomicReference<BluetoothProfile?>(null)
        val ok = try {
            adapter.getProfileProxy(
                context.applicationContext,
                ProfileServiceListener(result, latch),
                id
            )
        } catch (_: Throwable) {
            false
        }
        if (!ok) return null
        // On a timeout, or when the service disconnects before connecting, null is returned and
        // not cached, so the next call tries again.
        val proxy = if (latch.await(1_200, TimeUnit.MILLISECONDS)) result.get() else null
        if (proxy != null) {
            synchronized(profileCache) { profileCache[id] = proxy }
        }
        return proxy
    }
}
