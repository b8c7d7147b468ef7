package app.car.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.bluetooth.CarComponents
import app.prefs.SettingsStore
import app.theme.AppColors

/*
 * 画面与声音：兜底分辨率、帧率、视频编码、音频格式与画面资源联动。
 * Readable form of VideoSettingsPanel, ModeSegmentContent and CarSettingsLambda kinds 0–4.
 */

/** 帧率选项，与 VideoSettingsInputHandler 的 20..60 夹取一致。 */
val frameRateOptions: List<Int> = listOf(30, 60)

/** 兜底分辨率、帧率与视频编码（VideoSettingsPanel）。 */
@Composable
fun ResolutionSection() {
    val prefs = SettingsStore.requirePrefs()
    val widthState = remember { mutableStateOf<Any?>(prefs.getInt("video_width", 1920).toString()) }
    val heightState = remember { mutableStateOf<Any?>(prefs.getInt("video_height", 1080).toString()) }
    val fpsState = remember { mutableStateOf<Any?>(prefs.getInt("video_fps", 60)) }
    val encodingState = remember { mutableStateOf<String?>(SettingsStore.videoCodec) }
    Text(
        "优先使用车机上报的分辨率，无上报时使用以下兜底值。默认 1920×1080，下次连接生效。",
        color = AppColors.textSecondary(),
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(10.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        val onWidthChange = remember(widthState) { VideoSettingsInputHandler(widthState, 3) }
        OutlinedTextField(
            widthState.value as String, onWidthChange, Modifier.weight(1f),
            label = { Text("宽") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        val onHeightChange = remember(heightState) { VideoSettingsInputHandler(heightState, 4) }
        OutlinedTextField(
            heightState.value as String, onHeightChange, Modifier.weight(1f),
            label = { Text("高") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        TextButton(
            onClick = { restoreDefaultResolution(widthState, heightState) },
            contentPadding = PaddingValues(8.dp, 0.dp, 8.dp, 0.dp),
        ) { Text(text = "恢复默认", style = MaterialTheme.typography.labelMedium) }
    }
    Spacer(Modifier.height(12.dp))
    val onFpsChange = remember(fpsState) { VideoSettingsInputHandler(fpsState, 5) }
    FrameRateSection((fpsState.value as Number).toInt(), onFpsChange)
    Spacer(Modifier.height(12.dp))
    Text(
        "视频编码（下次连接生效）",
        color = AppColors.textSecondary(),
        style = MaterialTheme.typography.bodySmall,
    )
    CodecOptions(listOf("h264" to "H.264", "hevc" to "HEVC 优先"), encodingState, "video_codec")
    Text(
        "HEVC 需要车机和手机支持；CarWith 可硬件转码并铺满车机主屏，不可用时回退 H.264。",
        color = AppColors.textSecondary(),
        style = MaterialTheme.typography.bodySmall,
    )
}

/** 「恢复默认」：两个输入框回到 1920×1080，并写回设置。 */
private fun restoreDefaultResolution(widthState: MutableState<Any?>, heightState: MutableState<Any?>) {
    widthState.value = "1920"
    heightState.value = "1080"
    SettingsStore.requirePrefs().edit().putInt("video_width", 1920).putInt("video_height", 1080).apply()
}

/**
 * 帧率分段按钮（ModeSegmentContent）：选中项按帧率值比较。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FrameRateSection(fps: Int, onChange: (Int) -> Unit) {
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        frameRateOptions.forEachIndexed { index, mode ->
            SegmentedButton(
                selected = fps == mode,
                onClick = { onChange(mode) },
                shape = SegmentedButtonDefaults.itemShape(index, frameRateOptions.size),
            ) { Text("$mode fps") }
        }
    }
}

/**
 * 编码分段按钮（CarSettingsLambda kinds 1 和 3）：点选即写入 state 并保存到 key。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CodecOptions(options: List<Pair<String, String>>, state: MutableState<String?>, key: String) {
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        options.forEachIndexed { index, (value, label) ->
            SegmentedButton(
                // Exact match, so a null or unlisted value leaves no option selected.
                selected = state.value == value,
                onClick = {
                    state.value = value
                    SettingsStore.requirePrefs().edit().putString(key, value).apply()
                },
                shape = SegmentedButtonDefaults.itemShape(index, options.size),
            ) { Text(label) }
        }
    }
}

/** 音频格式与画面资源联动开关（CarSettingsLambda kinds 2 和 4）。 */
@Composable
fun AudioSection() {
    val audioState = remember { mutableStateOf<String?>(SettingsStore.audioCodec) }
    val lifecycleState = remember {
        mutableStateOf<Any?>(SettingsStore.requirePrefs().getBoolean("screen_resource_lifecycle", false))
    }
    Column(Modifier.fillMaxWidth()) {
        Text(
            "音频格式",
            color = AppColors.textSecondary(),
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        CodecOptions(listOf("auto" to "自动", "pcm" to "PCM", "aac" to "AAC 优先"), audioState, "audio_codec")
        Text(
            "自动保留已验证的 PCM；ID9 按能力选择。AAC 优先需车机声明支持，下次连接生效。",
            color = AppColors.textSecondary(),
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(12.dp))
        val onLifecycleChange = remember(lifecycleState) { VideoSettingsInputHandler(lifecycleState, 6) }
        CarComponents.switchRow(
            "画面资源联动（实验）",
            "取得主屏后建立视频通道，车机收回主屏时释放视频并保留音频，下次连接生效",
            lifecycleState.value as Boolean,
            onLifecycleChange,
        )
    }
}
