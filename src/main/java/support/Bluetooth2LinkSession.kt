/*
 * Removes stored pairing identities under filesDir, then forgets the matching car records in
 * SettingsStore, for every car or for one MAC address.
 */
package support

import android.content.Context
import app.prefs.SettingsStore
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * 车机的配对身份与记录。
 *
 * 会话启动按车机身份（"bt_" + 去冒号的小写 MAC）在 filesDir/[IDENTITY_DIR] 下放一份身份文件，
 * 路径作为 identity_path 交给原生核心；旁边是它的备份（文件名加 ".bak"）和配对标记
 * （加 ".paired-bt_…"）。记录指车机表（paired_cars）与记在车机名下的 Wi-Fi 网络。
 */
object Bluetooth2LinkSession {
    const val IDENTITY_DIR = "airplay_identity"

    /** 清除全部车机的配对身份与记录。 */
    fun cancelAll(context: Context, log: (String) -> Unit) {
        val dir = File(context.filesDir, IDENTITY_DIR)
        // Counted before deletion, only for the log; a missing directory gives 0.
        val count = dir.listFiles()?.size ?: 0
        // Throwing here skips forgetCar, so car records stay when a file could not be removed.
        if (!dir.deleteRecursively()) throw IOException("无法删除 ${dir.path}")
        SettingsStore.forgetCar(null)
        log("PAIR-RESET: 已删除全部配对身份（$count 个文件）与车机记录")
    }

    /** 清除一台车机（[address] 为冒号分隔的 MAC）的配对身份与记录。 */
    fun cancel(context: Context, address: String, log: (String) -> Unit) {
        // AA:BB:CC:DD:EE:FF becomes bt_aabbccddeeff.
        val key = "bt_" + address.trim().lowercase(Locale.ROOT).replace(":", "")
        val files = File(context.filesDir, IDENTITY_DIR).listFiles().orEmpty().filter {
            // Matches the identity file, dotted siblings such as its .bak backup, and pairing
            // markers.
            it.name == key || it.name.startsWith("$key.") || it.name.endsWith(".paired-$key")
        }
        files.forEach { if (!it.deleteRecursively()) throw IOException("无法删除 ${it.path}") }
        SettingsStore.forgetCar(address)
        log("PAIR-RESET: 已删除 $address 的配对身份（${files.size} 个文件）与车机记录")
    }
}
