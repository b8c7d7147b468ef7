/*
 * Holds the map link's navigation data in one State object. Every read and write goes through that
 * object's monitor: apply and the two getters synchronize on it, and release is @Synchronized on
 * it. apply writes only when its generation matches a non-zero activeGeneration. release clears
 * the caches only for that same generation, so a late call from an old session cannot touch newer
 * data.
 */
package app.navigation

import org.json.JSONObject

/**
 * 地图 HUD 链路（HudLinkSession）送来的导航状态：按会话代数守护的事件、路线与引导缓存。
 * 只有当前代数（非 0）的引导会被读出。
 */
object NavigationState {
    /**
     * Plain fields: they are safe only because every access in this object runs under the State
     * monitor.
     */
    class State {
        var generationCounter = 0L
        var activeGeneration = 0L
        var cachedEvent: JSONObject? = null
        var cachedRoute: JSONObject? = null
        var cachedGuidance: NavigationCue? = null

        /** 会话释放：仍是当前代数时让它失效并清空缓存；旧会话的释放不动新会话的状态。 */
        @Synchronized
        fun release(generation: Long) {
            // Zero never matches, so release(0) does nothing even while no generation is active.
            if (generation == 0L || generation != activeGeneration) return
            activeGeneration = 0L
            cachedEvent = null
            cachedRoute = null
            cachedGuidance = null
        }
    }

    val state = State()

    /**
     * 收下链路回调 bizType 113 的一项，只收当前代数（非 0）的。type 4 是引导：机动 id（按
     * NavigationState2.ACTION_NAMES 得转向类型与文字）、本段剩余、全程剩余与下一道路；type 3、7、18
     * 是事件与导航模式，记为最近事件。返回这一项是否被收下。
     */
    fun apply(generation: Long, type: Int, data: JSONObject?, now: Long): Boolean = synchronized(state) {
        // For example, with activeGeneration 5, apply(4, ...) returns false and leaves every cache
        // as it was.
        if (generation == 0L || generation != state.activeGeneration || data == null) return false
        when (type) {
            4 -> {
                val action = NavigationState2.toBoundedLong(Int.MAX_VALUE.toLong(), data.opt("curManeuverID"))
                    ?.let { NavigationState2.ACTION_NAMES[it.toInt()] as Pair<*, *>? }
                // NUL characters become spaces and the name is trimmed and cut to 128 characters.
                // An empty result drops out of the instruction, so an action text of "Turn left"
                // with road "Main St" gives "Turn left Main St", and with no road just "Turn
                // left".
                val road = data.optString("nextRouteName").replace('\u0000', ' ').trim().take(128)
                state.cachedRoute = data
                state.cachedGuidance = NavigationCue(
                    instruction = listOfNotNull(action?.second as String?, road.ifEmpty { null }).joinToString(" "),
                    maneuver = action?.first as Int?,
                    distanceMeters = NavigationState2.toBoundedLong(4294967295L, data.opt("segmentRemainDist")),
                    nextRoad = road,
                    remainingDistanceMeters = NavigationState2.toBoundedLong(4294967295L, data.opt("routeRemainDist")),
                )
            }
            // Event types replace only cachedEvent; the last guidance and route stay.
            3, 7, 18 -> state.cachedEvent = data
            else -> return false
        }
        true
    }

    /** 当前代数最近一次的引导（日志用）。 */
    fun guidance(): NavigationCue? = synchronized(state) { state.cachedGuidance }

    /** 当前地图链路会话的引导提示；没有活动的链路会话时为 null。 */
    fun currentGuidance(): NavigationCue? = synchronized(state) {
        // After a release sets activeGeneration to 0 this returns null, whereas guidance() returns
        // the cache without that check.
        if (state.activeGeneration == 0L) null else state.cachedGuidance
    }
}
