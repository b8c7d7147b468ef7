package app.navigation

/** carwith 导航 token 与其对应的提示缓存。 */
internal class TokenCueCache {
    var counter: Long = 0L
    var token: Long = 0L
    /**
     * Entries never expire by age; only invalidate() or a state 0 cue clears them.
     */
    val cues = CueCache(Long.MAX_VALUE)

    /**
     * 回调写回缓存：仅当 [expectedVersion] 非 0 且等于当前 token 时才更新/清空，否则丢弃。
     * 没有提示或提示 state 为 0 时清空缓存。
     */
    @Synchronized fun commitIfCurrent(expectedVersion: Long, tcCue: NavigationCue?, updated: Long): Boolean {
        if (expectedVersion == 0L || expectedVersion != token) return false
        val nextCue = tcCue?.takeIf { it.state != 0 }
        if (nextCue == null) {
            cues.invalidate()
        } else {
            // Read under this object's lock, so the store is accepted.
            val version = synchronized(cues) { cues.version }
            cues.store(version, "carwith", nextCue, updated)
        }
        return true
    }
}
