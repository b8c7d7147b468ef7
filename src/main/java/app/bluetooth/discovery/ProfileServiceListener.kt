/*
 * Bridges the asynchronous getProfileProxy callback to the blocking wait in
 * BluetoothProfiles.getProfile. A connected proxy is stored in the shared AtomicReference, and
 * either callback releases the latch so the waiter wakes at once.
 */
package app.bluetooth.discovery

import android.bluetooth.BluetoothProfile
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

internal class ProfileServiceListener(
    private val result: AtomicReference<BluetoothProfile?>,
    private val latch: CountDownLatch
) : BluetoothProfile.ServiceListener {
    override fun onServiceConnected(profileId: Int, service: BluetoothProfile) {
        result.set(service)
        latch.countDown()
    }

    override fun onServiceDisconnected(profileId: Int) {
        // 代理被系统回收：清除缓存（下次 getProfile 会重新拉取）
        synchronized(BluetoothProfiles.profileCache) { BluetoothProfiles.profileCache.remove(profileId) }
        // When the service disconnects before connecting, the result stays null and getProfile
        // returns null. Later countDowns on an already released latch have no effect.
        latch.countDown()
    }
}
