package io.github.alletro.carui

import android.view.Surface

/**
 * 在 View 中显示音乐 App：按给定 Surface 和尺寸创建 View 显示，具体工作交给
 * [createViewDisplay]。
 */
suspend fun MusicBridge.showInView(surface: Surface, width: Int, height: Int) {
    createViewDisplay(surface, width, height)
}
