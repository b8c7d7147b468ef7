package io.github.alletro.session

/** 停止请求的决定（[StopSessionCoroutine]）：忽略过时的、忽略没有进行中会话的、停止并暂停自动建链、停止。 */
@Suppress("ClassName")
enum class rawByte {
    IGNORE_STALE,
    IGNORE_INACTIVE,
    STOP_AND_PAUSE,
    STOP,
}
