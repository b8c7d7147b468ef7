/*
 * Holds at most one cue. invalidate bumps the version and clears the entry, so a store call
 * carrying a version read before that bump is ignored.
 */
package app.navigation

/** 按版本号守护的单条导航提示缓存；超过 [maxAgeMs] 的条目不再返回。 */
internal class CueCache(val maxAgeMs: Long) {
    var version: Long = 0L; private set
    private var current: Entry? = null

    @Synchronized fun invalidate() {
        version += 1L
        current = null
    }
    @Synchronized fun store(version: Long, key: String, cue: NavigationCue, updated: Long) {
        if (version != this.version) return
        current = Entry(key, cue, updated)
    }
    @Synchronized fun removeByKey(key: String) {
        if (current?.key == key) current = null
    }
    @Synchronized fun getCue(now: Long): NavigationCue? {
        val ageMs = now - (current?.updated ?: return null)
        // Negative ages also count as expired. With maxAgeMs 90000, an entry updated at 10000 is
        // returned only while now stays within 10000..100000.
        return if (ageMs !in 0L..maxAgeMs) {
            null
        } else {
            current?.cue
        }
    }
}
