package io.github.alletro.carui

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * 车机麦克风语音验证：收下车机送来的 PCM，供语音面板显示收到多少、是否结束。识别器尚未接入，
 * 所以 text 保持为空。
 */
object CarSpeechValidation {
    data class State(
        val message: String = "",
        val active: Boolean = false,
        val final: Boolean = false,
        val text: String = "",
        val bytesWritten: Long = 0L,
    )

    val state = MutableStateFlow(State())

    private var token = 0L

    /** 一段车机麦克风 PCM；[isCurrent] 不成立（会话已换）时丢弃。新 token 从头计。 */
    @Synchronized
    fun receive(context: Context, token: Long, pcm: ByteArray, rate: Int, end: Boolean, isCurrent: () -> Boolean) {
        if (!isCurrent()) return
        val fresh = token != this.token
        this.token = token
        state.update { current ->
            val base = if (fresh) State() else current
            base.copy(
                message = if (end) "车机语音结束（${rate}Hz）" else "正在接收车机语音（${rate}Hz）",
                active = !end,
                final = end,
                bytesWritten = base.bytesWritten + pcm.size,
            )
        }
    }
}
