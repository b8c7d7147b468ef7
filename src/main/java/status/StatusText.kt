package status

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import app.session.StatusLevel

/** One diagnostics line made of differently coloured segments. */
@Composable
fun AnnotatedLabelList(vararg segments: Pair<String, Color>) {
    Text(
        text = buildAnnotatedString {
            segments.forEach { (text, color) -> withStyle(SpanStyle(color = color)) { append(text) } }
        },
        fontSize = 11.sp,
        lineHeight = 15.sp,
    )
}

/** SUCCESS takes the success colour, ERROR the attention (active) colour, NEUTRAL the idle one. */
fun statusColor(success: Color, active: Color, idle: Color, level: StatusLevel): Color = when (level) {
    StatusLevel.SUCCESS -> success
    StatusLevel.ERROR -> active
    StatusLevel.NEUTRAL -> idle
}

/** Byte count as B / KB / MB; null (not sampled) reads 未知. */
fun formatBytes(bytes: Long?): String = when {
    bytes == null -> "未知"
    bytes < 1024 -> "${bytes}B"
    bytes < 1024 * 1024 -> String.format("%.1fKB", bytes / 1024.0)
    else -> String.format("%.1fMB", bytes / (1024.0 * 1024.0))
}

/** An age in milliseconds as "N ms前" / "N.N s前"; null means nothing yet. */
fun formatTime(ageMs: Long?): String = when {
    ageMs == null -> "无"
    ageMs < 1000 -> "${ageMs}ms前"
    else -> String.format("%.1fs前", ageMs / 1000.0)
}
