/*
 * Groups the pipeline diagnostics, the link, video and audio stats, permission and location flags,
 * log state and recent log lines of one connection attempt into one immutable value.
 */
package app.session

data class SessionSnapshot(
    val connectionAttemptId: Long,
    val pipeline: PipelineDiagnostics,
    val link: ConnectionLink,
    val video: VideoStats,
    val audio: AudioStats,
    val shizukuReady: Boolean,
    val targetCar: String?,
    val degradedPermissionGranted: Boolean,
    val degradedLocationOn: Boolean,
    val degradedFirstConnectDone: Boolean,
    val logRecording: Boolean,
    val lastExportPath: String?,
    val recentLogs: List<String>,
)
