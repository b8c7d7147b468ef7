package app.navigation

/**
 * 地图 HUD 链路（HudLinkSession）送来的导航状态：按会话代数守护的事件、路线与引导缓存。
 * 只有当前代数（非 0）的引导会被读出。
 */
object NavigationState {
    class State {
        var generationCounter = 0L
        var activeGeneration = 0L
        var cachedGuidance: NavigationCue? = null
    }

    val state = State()

    /** 当前地图链路会话的引导提示；没有活动的链路会话时为 null。 */
    fun currentGuidance(): NavigationCue? = synchronized(state) {
        if (state.activeGeneration == 0L) null else state.cachedGuidance
    }
}
