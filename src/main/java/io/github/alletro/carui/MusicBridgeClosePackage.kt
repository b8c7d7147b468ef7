/*
 * Waits 250 ms, then force-stops the target via Shizuku unless the package switch revision has
 * changed meanwhile.
 */
package io.github.alletro.carui

import kotlinx.coroutines.delay
import shizuku.shell.ShizukuTools

internal suspend fun closePackage(switchRevision: Long, target: String) {
    delay(250)
    if (MusicBridge.packageSwitchRevision.get() != switchRevision) return
    runCatching { ShizukuTools.execSuspend("am force-stop $target", 4000L) }
}
