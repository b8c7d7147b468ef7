/*
 * Asks MusicBridge to launch the target music app for auto-play and logs the result, or "err" if
 * the launch throws.
 */
package io.github.alletro.carui

import android.service.notification.NotificationListenerService
import io.github.alletro.session.SessionManager

internal suspend fun autoPlayLaunch(target: String, listener: NotificationListenerService) {
    val outcome = runCatching {
        MusicBridge.launchMusicApp(listener, target)
    }.fold(
        onSuccess = { it },
        onFailure = { "err" },
    )
    SessionManager.log("MUSIC: 自动播放 → 拉起 $target（$outcome）")
}
