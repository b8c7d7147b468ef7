package io.github.alletro.session

import app.headunit2.HeadUnitCatalog
import kotlinx.coroutines.delay

/**
 * Delayed Wi-Fi resume.
 *
 * Waits 750 ms, then, when the host is on a known head-unit network and no session job
 * is active, restarts the session over that network unless the resume attempts for the
 * same address are used up.
 */
suspend fun resumeWifiCoroutine() {
    // The wait comes before every check, so all session and network state is read after it.
    delay(750L)
    val ctx = SessionManager.hostContext ?: return
    if (!SessionManager.canResume() || SessionManager.isBusy) return
    val historicalWifi = SessionManager.knownWifiFor(ctx)
    if (historicalWifi.isEmpty()) return
    val liveSsid = SessionManager.findSsid(ctx)
    val normalized = SessionManager.normalizeSsid(liveSsid) ?: return
    // matchingNetwork needs a non-null SSID, even when normalizeSsid already returned a value.
    if (liveSsid == null) return
    val currentNetwork = SessionManager.matchingNetwork(ctx, liveSsid)
    if (currentNetwork == null) return

    // Only an SSID that is itself a MAC address yields a target. For example, AA:BB:CC:DD:EE:FF
    // becomes "<catalog id>:bt_aabbccddeeff".
    val btSuffix = normalized.trim().lowercase().takeIf {
        it.matches(Regex("(?:[0-9a-f]{2}:){5}[0-9a-f]{2}"))
    }?.let { "bt_${it.replace(":", "")}" }
    val targetWifiAddr = btSuffix?.let { "${HeadUnitCatalog.current.id}:$it" }

    if (SessionManager.sessionJob?.isActive != true) {
        val history = SessionManager.wifiHistoryLock
        // Blocked once the attempt limit is reached, unless the address differs from the recorded one.
        val stale = synchronized(history) {
            // A null target or a null recorded address counts as a match, so only the five-attempt
            // limit decides.
            val historicalAddr = history.lastAddress
            (targetWifiAddr == null || historicalAddr == null || targetWifiAddr == historicalAddr) &&
                history.attempts >= 5
        }
        if (!stale) {
            SessionManager.logHud("WIFI-RESUME: 已接入已配对车机网络，恢复 ctrl 广播与监听，按车机激活状态建立 AirPlay")
            SessionManager.startSession(ctx, false, "known-wifi", normalized)
        }
    }
}
