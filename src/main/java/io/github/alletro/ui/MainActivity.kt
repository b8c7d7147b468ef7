package io.github.alletro.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import app.headunit.SettingsContent

/**
 * 启动入口：手机端的设置与状态界面（SettingsContent：主题 → 设置页及其标签页）。
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the transparent system bars that StatusBarUpdater sets.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContent { SettingsContent(this) }
    }
}
