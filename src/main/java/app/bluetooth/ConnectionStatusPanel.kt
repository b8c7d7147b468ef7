/*
 * Renders a diagnostics card from one PipelineDiagnostics snapshot. A header row shows a status
 * dot and a session label. Once a snapshot generation exists, the card adds rows of coloured
 * fragments for setup stages, channels, traffic counters, timing and TCP figures. Each row is an
 * AnnotatedLabelList of text/colour pairs. Colours come from three caller-supplied tones, chosen
 * either inline or through statusColor applied to resolveStatus, timingStatus or audioStatus. The
 * panel only reads the snapshot and never changes it.
 */
package app.bluetooth

import app.session.PipelineDiagnostics
import app.session.StatusLevel
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import status.AnnotatedLabelList
import status.formatBytes
import status.formatTime
import status.statusColor
import app.theme.AppColors

/**
 * Holds a single snapshot and three tones: idle for neutral labels, active for steps in progress,
 * and success for completed steps.
 */
class ConnectionStatusPanel(
    private val state: PipelineDiagnostics,
    private val idleColor: Color,
    private val activeColor: Color,
    private val successColor: Color,
) {

    /**
     * Called as a composable function. It lays out its own inner Column with 5 dp between rows.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val s = state
        val idle = idleColor
        val active = activeColor
        val success = successColor
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 6 dp dot uses the success tone while the session is active and the idle tone
                // otherwise.
                Box(Modifier.size(6.dp).background(if (s.active) success else idle, CircleShape))
                Text(
                    text = "连接阶段",
                    color = AppColors.textPrimary(),
                    fontWeight = FontWeight.W600,
                    style = MaterialTheme.typography.titleSmall,
                )
                // The weighted spacer takes the remaining width, which pushes the session label to
                // the end of the row.
                Spacer(Modifier.weight(1f))
                Text(
                    text = if (s.active) "实时会话" else "等待数据",
                    color = idle,
                    fontSize = 10.sp,
                    lineHeight = 13.sp,
                )
            }
            // 尚未取得本轮快照
            if (s.generation <= 0L) {
                // A generation of zero or below skips every detail row and shows only this
                // placeholder. The footer below still renders.
                Text(
                    text = "正在读取本轮连接状态…",
                    color = idle,
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                )
            } else {
                // The state label switches to the active tone as soon as any audio codec string is
                // present.
                Text(
                    text = s.stateLabel(),
                    color = if (s.audioCodec.isNotEmpty()) active else idle,
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                )
                // Each stage is coloured success once accepted. Otherwise it uses the active tone
                // only when its prerequisites hold, and idle when they don't. RECORD needs a
                // codec. Resources need a codec plus an accepted RECORD. Video TCP needs a codec
                // plus an accepted screen setup.
                AnnotatedLabelList(
                    Pair("激活 ", idle),
                    Pair(
                        if (s.recordAccepted) "RECORD ✓" else "RECORD 等待",
                        if (s.recordAccepted) success else if (s.audioCodec.isNotEmpty()) active else idle,
                    ),
                    Pair("   ·   ", idle),
                    Pair(
                        if (s.resourcesAccepted) "资源应答 ✓" else "资源 未完成",
                        if (s.resourcesAccepted) success else if (s.audioCodec.isNotEmpty() && s.recordAccepted) active else idle,
                    ),
                    Pair("   ·   ", idle),
                    Pair(
                        if (s.videoChannelReady) "视频TCP ✓" else "视频TCP 等待",
                        if (s.videoChannelReady) success else if (s.audioCodec.isNotEmpty() && s.screenSetupAccepted) active else idle,
                    ),
                )
                // Control passes no failure condition to resolveStatus. For Wi-Fi iAP2, only
                // READY_TRANSPORT counts as ready, and FAILED or STOPPED count as failure.
                // CERTIFICATE and CHALLENGE share one label, and any unlisted value shows the
                // unknown label.
                AnnotatedLabelList(
                    Pair("控制 ", idle),
                    Pair(
                        if (s.controlReady) "✓ 就绪" else "协商中",
                        statusColor(success, active, idle, s.resolveStatus(s.controlReady, false)),
                    ),
                    Pair("   ·   Wi-Fi iAP2 ", idle),
                    Pair(
                        when (s.wifiIap2) {
                            "READY_TRANSPORT" -> "传输就绪"
                            "WAIT_PEER" -> "等待车机首包"
                            "LINK" -> "链路协商"
                            "CERTIFICATE" -> "认证交互"
                            "CHALLENGE" -> "认证交互"
                            "IDENTIFICATION" -> "设备识别"
                            "READY_PENDING" -> "等待发送完成"
                            "WAIT_PEER_LONG" -> "尚无车机首包"
                            "WAIT_SESSION" -> "等待会话"
                            "FAILED" -> "握手失败"
                            "STOPPED" -> "已停止"
                            else -> "未知"
                        },
                        statusColor(
                            success,
                            active,
                            idle,
                            s.resolveStatus(
                                s.wifiIap2 == "READY_TRANSPORT",
                                s.wifiIap2 in listOf("FAILED", "STOPPED"),
                            ),
                        ),
                    ),
                )
                // READY is the only ready video state and FAILED the only failure. Any other
                // value, including unlisted ones, falls back to the waiting-for-channel label. The
                // audio flag is checked for readiness only.
                AnnotatedLabelList(
                    Pair("视频 ", idle),
                    Pair(
                        when (s.videoStream) {
                            "READY" -> "通道就绪"
                            "PAUSED" -> "等待画面归还"
                            "REBUILDING" -> "重建中"
                            "FAILED" -> "通道失败"
                            "WAIT_OWNERSHIP" -> "等待主屏使用权"
                            else -> "等待通道"
                        },
                        statusColor(
                            success,
                            active,
                            idle,
                            s.resolveStatus(s.videoStream == "READY", s.videoStream == "FAILED"),
                        ),
                    ),
                    Pair("   ·   音频 ", idle),
                    Pair(
                        if (s.audioReady) "通道就绪" else "未就绪",
                        statusColor(success, active, idle, s.resolveStatus(s.audioReady, false)),
                    ),
                    Pair("   ·   归属 ", idle),
                    Pair(
                        when (s.screenOwned) {
                            // screenOwned is a nullable Boolean, so all three cases are listed:
                            // true for the phone, false for the head unit, null for unknown. The
                            // ownership fragment is always idle-coloured.
                            true -> "手机"
                            false -> "车机"
                            null -> "未知"
                        },
                        idle,
                    ),
                )
                // The half-transparent divider separates the state rows above from the counter
                // rows below.
                HorizontalDivider(color = AppColors.divider().copy(alpha = 0.5f))
                // Declared display size and output format appear only during an active session,
                // with placeholder text when a value is null. The format turns success once it is
                // non-null.
                if (s.active) {
                    AnnotatedLabelList(
                        Pair("车机声明 ", idle),
                        Pair(s.displaySize ?: "待获取", idle),
                        Pair("   ·   视频输出 ", idle),
                        Pair(
                            s.videoFormat ?: "待写出",
                            if (s.active && s.videoFormat != null) success else idle,
                        ),
                    )
                }
                // Counters use the success tone only while the session is active and the count is
                // positive. A non-zero count left over after the session ends therefore shows as
                // idle.
                AnnotatedLabelList(
                    Pair("视频 ", idle),
                    Pair(
                        "${s.writtenFrames}帧写出",
                        if (s.active && s.writtenFrames > 0L) success else idle,
                    ),
                    Pair(
                        " / 来源 ${s.sourceUnits}   ·   进入 ${s.uiRequests} / 重建 ${s.rebuilds}",
                        idle,
                    ),
                )
                // Packets written and packets carrying non-zero PCM each follow the same
                // active-and-positive colouring rule.
                AnnotatedLabelList(
                    Pair("音频 ", idle),
                    Pair(
                        "${s.audioPackets}包写出",
                        if (s.active && s.audioPackets > 0L) success else idle,
                    ),
                    Pair(" / ", idle),
                    Pair(
                        "非零PCM ${s.signalPackets}包",
                        if (s.active && s.signalPackets > 0L) success else idle,
                    ),
                )
                // Send and receive errors are summed. When the sum is zero, an empty pair is
                // passed, so the row always has the same number of fragments.
                val failures = s.timingSendErrors + s.timingReceiveErrors
                AnnotatedLabelList(
                    Pair("计时 ", idle),
                    Pair(
                        "请求/回包 ${s.timingRequests}/${s.timingReplies}",
                        statusColor(success, active, idle, s.timingStatus()),
                    ),
                    Pair("   ·   最近 " + formatTime(s.timingReplyAgeMs), idle),
                    if (failures > 0L) {
                        Pair("   收发失败 $failures", statusColor(success, active, idle, s.timingStatus()))
                    } else {
                        Pair("", idle)
                    },
                )
                // Acked bytes take their colour from audioStatus. A null retransmission count
                // shows the unknown label instead of a number.
                AnnotatedLabelList(
                    Pair("TCP ", idle),
                    Pair(
                        "确认 " + formatBytes(s.tcpAckedBytes),
                        statusColor(success, active, idle, s.audioStatus()),
                    ),
                    Pair(
                        "   ·   队列 ${formatBytes(s.tcpQueuedBytes)}   ·   累计重传 ${s.tcpRetransmissions ?: "未知"}",
                        idle,
                    ),
                )
                // A sampling error takes precedence over the closed-connection notice. That notice
                // appears only when audioStatus is ERROR, and otherwise the suffix is empty.
                val sampleError = s.tcpInfoError
                AnnotatedLabelList(
                    Pair("TCP采样 " + formatTime(s.tcpSampleAgeMs), idle),
                    when {
                        sampleError != null ->
                            Pair("   ·   采样失败 $sampleError", statusColor(success, active, idle, s.audioStatus()))
                        s.audioStatus() == StatusLevel.ERROR ->
                            Pair("   ·   连接已关闭", statusColor(success, active, idle, s.audioStatus()))
                        else -> Pair("", idle)
                    },
                )
            }
            // The footer shows in every state, including before the first snapshot. It notes that
            // the counts reflect local writes and TCP acknowledgements, not confirmed display or
            // playback on the head unit.
            Text(
                text = "本机写出与TCP确认，不代表车机已显示或出声",
                color = idle,
                fontSize = 10.sp,
                lineHeight = 13.sp,
            )
        }
    }
}
