package app.prefs

/** 推流计划：编码尺寸、帧率与码率档位。 */
data class StreamPlan(
    val width: Int,
    val height: Int,
    val fps: Int,
    val rate: Int,
)
