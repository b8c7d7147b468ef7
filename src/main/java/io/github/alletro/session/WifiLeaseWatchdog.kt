/*
 * Under the session mutex, reacts when the active joiner has no current network. If the pending
 * lease belongs to that joiner, the lease is released. Otherwise, if a hotspot was requested, the
 * session ends and its failures are kept.
 */
package io.github.alletro.session

import kotlinx.coroutines.sync.withLock
import app.carplay.discovery.WifiJoiner

internal suspend fun SessionManager.runWifiLeaseWatchdog(joiner: WifiJoiner) {
    sessionMutex.withLock {
        // Identity check: a joiner that is no longer active changes nothing.
        if (activeJoiner !== joiner) return@withLock
        if (joiner.currentNetwork(true) != null) return@withLock
        val lease = pendingLease
        // Release the pending lease only while it still belongs to this joiner.
        val request = lease.request
        if (request === joiner) {
            lease.request = null
            if (request != null) lease.onRelease(request)
            log("WIFI-LEASE: 待机中的局域网请求已丢失，释放旧租约")
            return@withLock
        }
        // With no hotspot requested, the loss is ignored and the session keeps running.
        if (!hotspotRequested.get()) return@withLock
        log("WIFI: 本轮局域网请求已丢失；回调本身不判定热点关闭或断链发起方")
        endSession(
            clearFailures = false,
            source = currentSource,
            reason = "车机局域网请求丢失",
        )
    }
}
