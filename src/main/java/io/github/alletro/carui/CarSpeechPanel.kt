/*
 * Shows a floating speech-caption check card that follows CarSpeechValidation.state, which is
 * collected as Compose state so each new value redraws the card. The card hides completely while
 * the message is empty. Otherwise it shows a header with a cancel or close button, a send button
 * once a result is final, the message, the recognised text and how much car audio has been
 * submitted. Both header labels call the same cancel().
 */
package io.github.alletro.carui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun CarSpeechPanel(modifier: Modifier = Modifier) {
    val presentation = CarSpeechValidation.state.collectAsState()
    // Returning before the Surface means no card and no layout space while there is no message.
    if (presentation.value.message.isEmpty()) {
        return
    }
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 8.dp
    ) {
        Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp)) {
            Row(Modifier.fillMaxWidth()) {
                Text(
                    text = "语音字幕验证",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium
                )
                TextButton(onClick = { CarSpeechValidation.cancel() }) {
                    // While a session is active the button reads as cancel; afterwards the same
                    // cancel() call just dismisses the card.
                    Text(if (presentation.value.active) "取消" else "关闭")
                }
            }
            // The context is read during composition and captured by the send lambda, because it
            // can't be read inside onClick.
            val context = LocalContext.current
            // Send appears only when the result is final and the session is no longer active.
            if (presentation.value.final && !presentation.value.active) {
                TextButton(onClick = { CarSpeechValidation.sendFinalText(context) }) {
                    Text("发送")
                }
            }
            Text(
                text = presentation.value.message,
                style = MaterialTheme.typography.bodyMedium
            )
            if (presentation.value.text.isNotEmpty()) {
                Text(
                    text = presentation.value.text,
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.headlineSmall
                )
            }
            // Example: 64000 bytes shows 2000 ms. Integer division rounds down, so 20 bytes still
            // shows the line but reads 0 ms.
            if (presentation.value.bytesWritten > 0) {
                // 32 bytes of submitted audio per millisecond
                Text(
                    text = "已提交车机音频 ${presentation.value.bytesWritten / 32} 毫秒；不代表识别器已采用",
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
