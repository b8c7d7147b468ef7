/*
 * Runs a Shizuku shell command with a 4 s timeout, unless the package switch revision has since
 * moved on.
 */
package io.github.alletro.carui

import shizuku.shell.ShizukuTools

internal suspend fun runSelectedPackage(switchRevision: Long, cmd: String) {
    if (MusicBridge.packageSwitchRevision.get() != switchRevision) return
    runCatching { ShizukuTools.execSuspend(cmd, 4000L) }
}
