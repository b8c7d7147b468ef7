/*
 * Holds an immutable record of one session pipeline's setup progress and counters, and the
 * defaults describe a pipeline that has not started yet. stateLabel reads the flags in setup order
 * and returns a label for the first step still unmet. audioStatus and timingStatus each reduce
 * counters to a StatusLevel through resolveStatus.
 */
package app.session

data class PipelineDiagnostics(
    val generation: Long = 0,
    val active: Boolean = false,
    val controlReady: Boolean = false,
    val recordAccepted: Boolean = false,
    val resourcesAccepted: Boolean = false,
    val screenSetupAccepted: Boolean = false,
    val videoChannelReady: Boolean = false,
    val activationFailure: String? = null,
    val wifiIap2: String = "WAIT_SESSION",
    val screenOwned: Boolean? = null,
    val videoStream: String = "WAIT_SETUP",
    val displaySize: String? = null,
    val videoFormat: String? = null,
    val sourceUnits: Long = 0,
    val writtenFrames: Long = 0,
    val audioReady: Boolean = false,
    val audioCodec: String = "",
    val audioKbps: Long? = null,
    val audioPackets: Long = 0,
    val signalPackets: Long = 0,
    val uiRequests: Long = 0,
    val rebuilds: Long = 0,
    val timingRequests: Long = 0,
    val timingReplies: Long = 0,
    val timingReplyAgeMs: Long? = null,
    val tcpAckedBytes: Long? = null,
    val tcpQueuedBytes: Long? = null,
    val tcpRetransmissions: Long? = null,
    val tcpSampleAgeMs: Long? = null,
    val timingSendErrors: Long = 0,
    val timingReceiveErrors: Long = 0,
    val tcpState: Int? = null,
    val tcpInfoError: Long? = null,
) {
    /**
     * Order matters: the first failing check wins, so a PAUSED stream is reported before screen
     * ownership. With recordAccepted false, the RECORD label shows whatever the later flags are.
     */
    fun stateLabel(): String = when {
        !active -> "会话已结束"
        !recordAccepted -> "等待 RECORD"
        !resourcesAccepted -> "等待资源协商"
        !controlReady -> "等待控制就绪"
        videoStream == "PAUSED" -> "主屏已交还车机"
        screenOwned != true -> "等待车机交出主屏"
        !screenSetupAccepted -> "等待视频 SETUP"
        !videoChannelReady -> "等待视频通道"
        writtenFrames == 0L -> "等待首帧写出"
        else -> "视频已写出 · 车机显示待确认"
    }

    /**
     * A null tcpAckedBytes counts as 0, so success needs more than 1 acknowledged byte. Any
     * recorded tcpInfoError or a tcpState in the listed set marks failure.
     */
    fun audioStatus(): StatusLevel = resolveStatus(
        complete = (tcpAckedBytes ?: 0L) > 1L,
        failed = tcpInfoError != null ||
            tcpState in listOf(7, 8, 9, 11),
    )

    /**
     * With 3 requests and 2 replies this stays NEUTRAL, and zero requests never count as complete.
     */
    fun timingStatus(): StatusLevel = resolveStatus(
        complete = timingRequests > 0 && timingReplies == timingRequests,
        failed = timingSendErrors > 0 || timingReceiveErrors > 0,
    )

    fun resolveStatus(
        complete: Boolean,
        failed: Boolean,
    ): StatusLevel = when {
        // An inactive session, or a generation of 0 or below, always gives NEUTRAL and hides
        // failures.
        !active || generation <= 0L -> StatusLevel.NEUTRAL
        // Failure is checked before completion, so a send error gives ERROR even when every reply
        // arrived.
        failed -> StatusLevel.ERROR
        complete -> StatusLevel.SUCCESS
        else -> StatusLevel.NEUTRAL
    }
}
