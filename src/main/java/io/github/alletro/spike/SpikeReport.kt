package io.github.alletro.spike

import io.github.alletro.session.SessionManager

/**
 * SPIKE 的 dump 收集器：把消息加上 `SPIKE: ` 前缀写进应用内会话日志。
 */
internal object SpikeReport {
    fun add(msg: String) {
        SessionManager.log("SPIKE: $msg")
    }

    fun add(tag: String, msg: String) {
        add("[$tag] $msg")
    }

    /** 假设已有升序 **[LongArray]**，取 **p**（0..1）。 */
    private fun LongArray.p(p: Double): Long {
        // The index truncates: 10 samples at p=0.9 give index 8 (8.1 floored), not 9.
        val i = (p * (this.size - 1)).toInt().coerceIn(0, this.size - 1)
        return this[i]
    }

    /** 把 **n min p50 p90 max** 印成一行。 */
    fun stats(xs: LongArray): String {
        if (xs.isEmpty()) return "n=0"
        // This sorts a copy, so the caller's array keeps its order.
        val s = xs.sortedArray()
        return "n=${s.size} min=${s[0]} p50=${s.p(0.5)} p90=${s.p(0.9)} max=${s[s.size - 1]}"
    }

}
