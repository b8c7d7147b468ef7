package app.session

/** 视频流统计。 */
data class VideoStats(
    val fps: Int = 0,
    val frames: Long = 0,
    val kbps: Long = 0,
    val resolution: String = "",
)
