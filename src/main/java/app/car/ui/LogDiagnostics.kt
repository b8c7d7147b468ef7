/*
 * Renders a Compose diagnostics panel: a header with the log count, a recording switch and four
 * action buttons, a short-lived notice, an error banner and an auto-scrolling log list.
 * DiagnosticsPanel wires them together and owns only the notice state; logs, recording and message
 * all come from the caller, and every change flows back through callbacks. Each log line is split
 * into an optional timestamp, a level letter and the message, and the level picks the colors.
 */
package app.car.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import app.bluetooth.CarComponents
import app.theme.AppColors
import kotlinx.coroutines.delay

/*
 * Diagnostics / log viewer panel.
 */

val TIMESTAMP_PATTERN = Regex("""^(\d{2}:\d{2}:\d{2}\.\d{3})\s+""")
/**
 * The level letter must be preceded by the start of the line, whitespace or '[', and followed by
 * '/', ':' or ']'; the match also takes one trailing space, so its end marks where the message
 * starts. Matching is case-sensitive, unlike the leading-letter check in parseLevel.
 */
val LEVEL_PATTERN = Regex("""(?:^|\s|\[)([EWID])(?:[/:]|\])\s?""")

/**
 * Renders a single log line with priority coloring.
 *
 * Parses common Android log formats:
 *   "01:23:45.678 E tag: message"
 *   "[E/tag]: message"
 *   "E message"
 */
@Composable
fun LogLine(line: String) {
    // Both regex results are keyed on their input string, so a recomposition with the same line
    // skips the parsing.
    val timestampMatch = remember(line) { TIMESTAMP_PATTERN.find(line) }
    val timestamp = timestampMatch?.groupValues?.get(1)

    // For "01:23:45.678 E tag: message" the match covers the timestamp plus its following space
    // (range ends at index 12), so remaining is "E tag: message".
    val remaining = if (timestampMatch != null) line.substring(timestampMatch.range.last + 1) else line
    val (level, message) = remember(remaining) { parseLevel(remaining) }

    // Info and debug colors are dimmed only in the dark theme; an unknown or missing level falls
    // back to the plain text color.
    val levelColor = when (level) {
        'E' -> AppColors.danger()
        'W' -> AppColors.warning()
        'I' -> AppColors.accent().copy(alpha = if (AppColors.LocalAppColors.current.isDark) 0.8f else 1f)
        'D' -> AppColors.debug().copy(alpha = if (AppColors.LocalAppColors.current.isDark) 0.55f else 1f)
        else -> AppColors.textPrimary()
    }

    Row(
        modifier = Modifier.fillMaxWidth()
    ) {
        // Lines without a timestamp get no 70dp column, so their level and message start further
        // left than timestamped lines.
        if (timestamp != null) {
            Text(
                timestamp,
                modifier = Modifier.width(70.dp),
                color = AppColors.textPrimary().copy(alpha = 0.55f),
                softWrap = false,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp, lineHeight = 12.sp)
            )
        }
        // A blank two-space label keeps the message column in the same place for lines without a
        // level.
        val levelLabel = when (level) {
            'E' -> "E "
            'W' -> "W "
            'I' -> "I "
            'D' -> "D "
            else -> "  "
        }
        Text(
            levelLabel,
            modifier = Modifier.width(18.dp),
            color = levelColor,
            style = MaterialTheme.typography.labelSmall
        )
        // Error messages are tinted as well as their label, and long messages are cut off after
        // four lines.
        Text(
            message,
            color = if (level == 'E') AppColors.danger().copy(alpha = 0.9f) else AppColors.textPrimary(),
            maxLines = 4,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Returns the level letter and the message with the level marker removed, or null and the text
 * when no level is found. Two paths are tried in order: a leading level letter, then a search with
 * LEVEL_PATTERN.
 */
private fun parseLevel(line: String): Pair<Char?, String> {
    val trimmed = line.trim()
    // Blank input returns the original string untrimmed, not the trimmed one.
    if (trimmed.isEmpty()) return null to line

    // The first letter is uppercased, so "e: boom" yields 'E' with message "boom". A line such as
    // "Error happened" is rejected here because 'r' follows, and it falls through to the pattern
    // search.
    val first = trimmed[0].uppercaseChar()
    // A leading level letter counts only when it is not the start of a word
    if (first in listOf('E', 'W', 'I', 'D') && (trimmed.length == 1 || !trimmed[1].isLetterOrDigit())) {
        var msg = trimmed.substring(1)
        // One separator is dropped after the letter: "E/tag: msg" gives "tag: msg", and "E tag:
        // message" gives "tag: message" through the space branch.
        if (msg.startsWith("/") || msg.startsWith(":") || msg.startsWith("]")) {
            msg = msg.substring(1).trim()
        } else if (msg.startsWith(" ")) {
            msg = msg.trim()
        }
        return first to msg
    }

    // "[E/tag]: message" reaches this path because '[' is not a level letter; the match ends at
    // '/', so the message becomes "tag]: message".
    val match = LEVEL_PATTERN.find(trimmed)
    if (match != null) {
        val level = match.groupValues[1][0]
        val msg = trimmed.substring(match.range.last + 1).trim()
        return level to msg
    }
    // Without a level the trimmed text is returned, and LogLine shows it with a blank label.
    return null to trimmed
}

/**
 * Inline error / status banner.
 */
@Composable
fun StatusBanner(
    message: String?,
    onDismiss: () -> Unit
) {
    val clipboard = LocalClipboardManager.current
    // The banner is hidden for null, empty or whitespace-only messages.
    AnimatedVisibility(visible = !message.isNullOrBlank()) {
        // The content can still be composed while it animates out after message has become null,
        // hence the empty-string fallback.
        Text(
            message ?: "",
            modifier = Modifier.fillMaxWidth().clickable {
                // Tapping copies the message to the clipboard before asking the caller to dismiss
                // it.
                clipboard.setText(AnnotatedString(message ?: ""))
                onDismiss()
            },
            color = AppColors.danger()
        )
    }
}

/**
 * Top action bar with status info and buttons.
 */
@Composable
fun ActionBar(
    count: Int,
    recording: Boolean,
    onToggleRecording: (Boolean) -> Unit,
    onClear: () -> Unit,
    onCopy: () -> Unit,
    onExport: () -> Unit,
    onFeedback: (String) -> Unit,
    logs: List<String>
) {
    val clipboard = LocalClipboardManager.current
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title column takes all width left over after the switch group.
            Column(modifier = Modifier.weight(1f)) {
                Text("诊断日志", color = AppColors.textPrimary(), style = MaterialTheme.typography.titleMedium)
                Text(
                    "共 $count 条 · ${if (recording) "记录中" else "已暂停"}",
                    color = if (recording) AppColors.textPrimary() else AppColors.warning(),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = if (recording) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (recording) "暂停记录" else "恢复记录",
                    modifier = Modifier.width(18.dp),
                    tint = if (recording) AppColors.textPrimary() else AppColors.accent()
                )
                Spacer(Modifier.width(6.dp))
                // The switch does not flip any state itself; it passes the requested value to
                // onToggleRecording, and the caller must feed the new recording value back in.
                Switch(
                    checked = recording,
                    onCheckedChange = onToggleRecording,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = AppColors.accent(),
                        checkedTrackColor = AppColors.accent().copy(alpha = 0.25f),
                        uncheckedThumbColor = AppColors.textPrimary(),
                        uncheckedTrackColor = AppColors.surfaceVariant()
                    )
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // All four buttons share weight 1f, so they get equal widths.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The copy button writes the lines joined by newlines itself, then calls onCopy only
            // to report it.
            CarComponents.cardButton(
                text = "复制",
                onClick = {
                    clipboard.setText(AnnotatedString(logs.joinToString("\n")))
                    onCopy()
                },
                modifier = Modifier.weight(1f).height(44.dp),
                primary = false,
                contentColor = AppColors.textSecondary()
            )
            CarComponents.cardButton(
                text = "导出",
                onClick = onExport,
                modifier = Modifier.weight(1f).height(44.dp),
                primary = false,
                contentColor = AppColors.accent(),
                borderColor = AppColors.accent().copy(alpha = 0.5f)
            )
            CarComponents.cardButton(
                text = "清空",
                onClick = onClear,
                modifier = Modifier.weight(1f).height(44.dp),
                primary = false,
                contentColor = AppColors.danger(),
                borderColor = AppColors.danger().copy(alpha = 0.5f)
            )
            val context = LocalContext.current
            // The feedback button puts the app package name on the first line of the copied text,
            // followed by the log lines, then calls onFeedback with a fixed notice text.
            CarComponents.cardButton(
                text = "反馈",
                onClick = {
                    clipboard.setText(AnnotatedString(context.packageName + "\n" + logs.joinToString("\n")))
                    onFeedback("已复制诊断信息")
                },
                modifier = Modifier.weight(1f).height(44.dp),
                primary = true,
                color = AppColors.accent(),
                contentColor = AppColors.LocalAppColors.current.onAccent,
                borderColor = AppColors.accent()
            )
        }
    }
}

/**
 * Scrollable log viewer with auto-scroll.
 */
@Composable
fun LogList(logs: List<String>, modifier: Modifier = Modifier) {
    val listState = rememberLazyListState()
    // Keyed on the size, so every change in the line count, growing or shrinking, jumps to the
    // last line. A list replaced by one of the same size does not scroll.
    LaunchedEffect(logs.size) {
        // The empty check avoids scrolling to index -1 after the logs are cleared.
        if (logs.isNotEmpty()) listState.scrollToItem(logs.lastIndex)
    }
    CarComponents.glassPanel(
        modifier = modifier,
        contentPadding = PaddingValues(10.dp, 8.dp, 10.dp, 8.dp)
    ) {
        LazyColumn(state = listState) {
            items(logs) { line ->
                LogLine(line)
            }
        }
    }
}

/**
 * Full panel composition.
 */
@Composable
fun DiagnosticsPanel(
    logs: List<String>,
    recording: Boolean,
    message: String?,
    onToggleRecording: (Boolean) -> Unit,
    onClearLogs: () -> Unit,
    onExport: () -> Unit,
    modifier: Modifier = Modifier,
    onDismissMessage: () -> Unit = {},
) {
    // Short-lived notice shown after copy / feedback actions
    var notice by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Each new notice value restarts the timer and clears it after 2000 ms. Setting the same text
    // again while it is shown is not a state change, so the timer is not reset.
    LaunchedEffect(notice) {
        if (notice != null) {
            delay(2000)
            notice = null
        }
    }
    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The count and the copy notice both read logs.size, so they agree with the lines that
        // were copied.
        ActionBar(
            count = logs.size,
            recording = recording,
            onToggleRecording = onToggleRecording,
            onClear = onClearLogs,
            onCopy = { notice = "已复制 ${logs.size} 条" },
            onExport = onExport,
            // IssueReporter kind 0: the full log to the clipboard, an export, and the issue page.
            onFeedback = { IssueReporter(context, logs, clipboard, { text: String -> notice = text }, 0)() },
            logs = logs
        )
        AnimatedVisibility(
            visible = notice != null,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Text(notice ?: "", color = AppColors.accent(), style = MaterialTheme.typography.labelSmall)
        }
        // The message belongs to the caller, so only the caller can hide the banner.
        StatusBanner(message, onDismissMessage)
        // The list takes the height left after the bar, notice and banner, and scrolls inside it.
        LogList(logs, Modifier.fillMaxWidth().weight(1f))
    }
}
