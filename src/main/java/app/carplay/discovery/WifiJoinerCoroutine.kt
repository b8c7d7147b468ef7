/*
 * Connects the local-only shell for the owner's context and logs the result, then turns Wi-Fi on
 * through ShizukuTools if it is off.
 */
package app.carplay.discovery

import android.util.Log
import shizuku.shell.ShizukuTools
import io.github.alletro.spike.SpikeShell

internal suspend fun WifiJoinerCoroutine(owner: WifiJoiner) {
    SpikeShell.connect(owner.context)
        .let { result -> Log.i("WifiJoiner", "local-only shell: $result") }
    if (!owner.isWifiEnabled()) {
        ShizukuTools.execSuspend("cmd wifi set-wifi-enabled enabled")
    }
}
