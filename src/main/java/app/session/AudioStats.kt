package app.session

/** 音频流状态。 */
data class AudioStats(
    val audioPlaying: Boolean = false,
    val ducking: Boolean = false,
)
