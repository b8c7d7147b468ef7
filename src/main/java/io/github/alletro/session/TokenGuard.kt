package io.github.alletro.session

internal class TokenGuard {
    var counter = 0L
    var currentId = 0L

    /** 这一尝试已请求过 CarWith 重开（每个尝试至多一次）。 */
    var reopened = false

    /** Runs [action] under the lock only while [id] is still the current token. */
    inline fun runIfCurrent(id: Long, action: () -> Unit): Boolean = synchronized(this) {
        // On a stale id, action is not run and false is returned. Otherwise action runs while the
        // lock is held.
        if (!isCurrent(id)) return false
        action()
        true
    }

    /**
     * Runs [action] only while [id] is still the current token, outside the lock: an engine
     * callback may wait for threads that read the token.
     */
    fun postIfCurrent(id: Long, action: () -> Unit): Boolean {
        if (!isCurrent(id)) return false
        action()
        return true
    }

    /**
     * Id 0 is never current, even when currentId is 0.
     */
    @Synchronized
    fun isCurrent(id: Long): Boolean = id != 0L && currentId == id
}
