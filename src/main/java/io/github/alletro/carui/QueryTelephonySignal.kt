/*
 * Runs two dumpsys telephony.registry greps through Shizuku with a 4000 ms timeout and returns
 * null instead of throwing when anything fails.
 */
package io.github.alletro.carui

import shizuku.shell.ExecResult
import shizuku.shell.ShizukuTools

internal suspend fun queryTelephonySignal(): ExecResult? = runCatching {
    ShizukuTools.execSuspend(
        "dumpsys telephony.registry | grep -m1 mSignalStrength; dumpsys telephony.registry | grep -m1 mNetworkType",
        4000L,
    )
}.getOrNull()
