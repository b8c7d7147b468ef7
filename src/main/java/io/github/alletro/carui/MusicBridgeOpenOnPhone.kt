/*
 * Brings a music app to the phone screen. Without Shizuku permission or a launch component, it
 * falls back to startActivity from the listener service. Otherwise it force-stops the app and
 * starts its launch component by shell command, logging the outcome.
 */
package io.github.alletro.carui

import android.content.Intent
import io.github.alletro.session.SessionManager
import shizuku.shell.ShizukuTools

/**
 * 在手机屏幕上拉起音乐 App：有 Shizuku 权限且能找到启动组件时先 force-stop
 * 再 `am start`，否则直接 startActivity。
 */
suspend fun MusicBridge.openOnPhone(target: String) {
    val listener = service
    val openIntent = listener?.packageManager?.getLaunchIntentForPackage(target)
    val component = openIntent?.component
    if (!ShizukuTools.isGranted() || component == null) {
        runCatching {
            if (openIntent != null && listener != null) {
                listener.startActivity(openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                SessionManager.log("MUSIC: 拉到手机屏幕 $target（startActivity）")
            }
        }
        return
    }
    runCatching {
        ShizukuTools.execSuspend("am force-stop $target", 6000L)
    }
    val result = runCatching {
        ShizukuTools.execSuspend("am start -n ${component.flattenToShortString()}", 8000L)
    }.getOrNull()
    // On success this logs "ok", otherwise up to 60 characters of err, or null if the start
    // command threw.
    val outcome = if (result != null && result.isSuccess) "ok" else result?.err?.take(60)
    SessionManager.log("MUSIC: 拉到手机屏幕 $target（$outcome）")
}
