package io.github.alletro.carui

import io.github.alletro.session.SessionManager

/**
 * 把音乐 App 从 View 退回后台：清掉 View Surface，释放并重建空闲显示。
 */
suspend fun MusicBridge.hideFromView() {
    viewSurface = null
    controller?.packageName
    // Release first so that ensureIdleDisplay builds a fresh idle display instead of reusing the
    // old one.
    releaseIdleDisplay()
    val display = ensureIdleDisplay()
    SessionManager.log("MUSIC: 音乐 App 回到后台 display=$display")
}
