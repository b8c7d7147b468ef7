/*
 * Turns ongoing notifications from the com.autonavi.minimap package into cues held in a 90-second
 * CueCache. handleNotification gathers text fragments and reads the cache version before parsing.
 * It keeps the first recognisable fragment and stores it under the notification key, with its post
 * time mapped onto the elapsedRealtime clock that currentCue also uses. Either path invalidates
 * the cache when the session is inactive, which also makes any in-flight store stale.
 */
package app.navigation

import android.app.Notification
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import io.github.alletro.session.SessionManager
import kotlin.math.max

/**
 * 解析高德导航通知，把可识别的转向 / 距离 / 抵达 / 重新规划提示缓存到内存。
 *
 * 本模块只在通知中存在可识别的提示时导出；不推断高德未提供的字段。
 */
internal object NavigationNotificationHandler {

    internal val cache = CueCache(90000L)
    private var lastLogTime = 0L
    private var warnedNoRoute = false

    fun handleNotification(sbn: StatusBarNotification) {
        if (sbn.packageName != "com.autonavi.minimap") return
        // Parsing runs only while the session is active and navigation is enabled, as PlatformProbe(6)
        // reads the cue only then; any other state drops the cached cue.
        if (!(SessionManager.isActive() && SessionManager.isNavigationEnabled())) {
            cache.invalidate()
            return
        }
        // The version is read before parsing, so an invalidate that lands meanwhile turns the
        // later store into a no-op.
        val rev = synchronized(cache) { cache.version }

        val extras = sbn.notification.extras
        // Fragment order sets priority: title, then text, then big text, then each text line.
        val fragments = buildList {
            listOf(
                Notification.EXTRA_TITLE,
                Notification.EXTRA_TEXT,
                Notification.EXTRA_BIG_TEXT,
            ).forEach { key ->
                (extras.getCharSequence(key)?.toString())?.let { add(it) }
            }
            (extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES) ?: emptyArray()).forEach {
                add(it.toString())
            }
        }

        // A notification that is not ongoing yields no cue, so only its own cached entry is
        // removed.
        val cue = if (sbn.isOngoing) parseBestGuidance(fragments) else null

        if (cue == null) {
            cache.removeByKey(sbn.key)
            // Warns once, until a successfully parsed cue resets the flag.
            if (!warnedNoRoute) {
                warnedNoRoute = true
                SessionManager.logDebug("HUD: 高德通知没有可识别的导航提示；不推断转向/距离（需通知使用权与导航通知）")
            }
            return
        }

        // cue is non-null at this point (early return above otherwise).
        val postedElapsed = SystemClock.elapsedRealtime() - max(System.currentTimeMillis() - sbn.postTime, 0L)
        cache.store(rev, sbn.key, cue, postedElapsed)
        warnedNoRoute = false

        val now = SystemClock.elapsedRealtime()
        if (now >= lastLogTime) {
            lastLogTime = now + 10000
            SessionManager.logDebug(
                "HUD: 高德通知更新 state=${cue.state} maneuver=${cue.maneuver} distance=${cue.distanceMeters}m（不记录道路文本）"
            )
        }
    }

    private fun parseBestGuidance(fragments: List<String>): NavigationCue? {
        for (fragment in fragments) {
            // NULs are replaced because NavigationCue rejects them. Capping at 128 UTF-16 units
            // keeps the text within 384 UTF-8 bytes, below the 512-byte limit.
            val text = fragment.replace('\u0000', ' ').trim().take(128)
            if (text == "已到达目的地" || text == "您已到达目的地") {
                return NavigationCue(
                    state = 2,
                    instruction = text,
                )
            }
            if (text == "正在重新规划路线" || text == "重新规划路线中") {
                return NavigationCue(
                    state = 5,
                    instruction = text,
                )
            }
            // Groups 1, 2 and 3 are read as number, unit and instruction text.
            val match = NavigationConstants.DISTANCE_PATTERN.find(text) ?: continue
            val distanceValue = match.groupValues[1].toDoubleOrNull() ?: continue
            val unit = match.groupValues[2].lowercase()
            // "1.5公里" becomes 1500.0 m; lowercase lets "KM" count as km.
            val distanceM = if (unit in listOf("公里", "千米", "km")) distanceValue * 1000.0 else distanceValue
            // Non-finite, negative or over-1,000,000 m distances move on to the next fragment.
            // toLong then truncates, so 12.7 m becomes 12.
            if (!distanceM.isFinite() || distanceM < 0.0 || distanceM > 1E06) continue
            val instruction = match.groupValues[3]
            // The first TURN_ACTIONS pair whose text occurs in the instruction wins, so list order
            // matters. With no match the fragment is skipped.
            val maneuver = NavigationConstants.TURN_ACTIONS.firstOrNull { instruction.contains(it.first) }
                ?.second
                ?: continue
            return NavigationCue(
                maneuver = maneuver,
                distanceMeters = distanceM.toLong(),
                state = 1,
                instruction = instruction,
            )
        }
        return null
    }

    /** Returns the cached cue while the session is active and the entry has not expired. */
    fun currentCue(): NavigationCue? {
        val elapsed = SystemClock.elapsedRealtime()
        if (!SessionManager.isActive()) {
            cache.invalidate()
            return null
        }
        return cache.getCue(elapsed)
    }
}
