/*
 * Per-attempt latency bookkeeping. Callers lock the instance around reads and writes.
 * PendingPhoneIdentity holds an identity and an optional Bluetooth address until a first frame
 * confirms the session.
 */
package io.github.alletro.session

/** 连接耗时统计：本轮尝试的标签与首帧时间（elapsedRealtime 毫秒）。读写时锁住本对象。 */
internal class LatencyStats {
    var attemptLabel: String? = null
    var resumed = false
    /**
     * Null until the attempt's first frame is recorded, and reset to null when a new attempt label
     * arrives.
     */
    var firstFrameAt: Long? = null

    /** 记下当前尝试；换了尝试时首帧时间重新计。 */
    fun noteAttempt(label: String, resumed: Boolean) {
        // Repeating the same label keeps the first-frame time already recorded. Only a new label
        // resets it.
        if (label != attemptLabel) firstFrameAt = null
        attemptLabel = label
        this.resumed = resumed
    }
}

/** 等到首帧推流成功后才保存的手机标识（身份与蓝牙地址）。 */
internal data class PendingPhoneIdentity(val identity: String, val address: String?)
