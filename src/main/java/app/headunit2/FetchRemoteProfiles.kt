/*
 * Downloads head-unit profile JSON over NetworkUtils.openRoutedConnection and stores the raw text
 * and fetch time in preferences only after HeadUnitProfiles.parseProfiles yields at least one
 * profile. Network, HTTP and JSON errors reach the caller as exceptions.
 */
package app.headunit2

import android.content.Context
import app.carplay.discovery.NetworkUtils
import app.prefs.SettingsStore

class FetchRemoteProfiles(private val context: Context) {

    /** 返回从远程拿到并解析成功的 profile 数量，解析出来为空也算失败，不会覆盖掉本地配置 */
    suspend operator fun invoke(): Int {
        val sp = SettingsStore.requirePrefs()
        // A missing or blank preference falls back to the fixed default URL.
        val url = sp.getString("head_unit_remote_url", "")
            ?.takeIf { it.isNotBlank() }
            ?: "https://headunits.example/profiles/headunits.json"

        val conn = NetworkUtils.openRoutedConnection(context, url)
        conn.requestMethod = "GET"
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("Accept", "application/json")
        val body = try {
            val code = conn.responseCode
            // Non-2xx codes throw before the body is read, and the finally block still
            // disconnects.
            if (code !in 200..299) {
                throw IllegalStateException("HTTP $code")
            }
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }

        val parsed = HeadUnitProfiles.parseProfiles(body)
        require(parsed.profiles.isNotEmpty()) { "配置里没有任何档案" }

        sp.edit().putString("head_unit_remote_json", body).apply()
        sp.edit().putLong("head_unit_remote_at", System.currentTimeMillis()).apply()
        // 清掉目录级缓存，下次读取走新拿到的这份
        HeadUnitProfiles.remoteJson = null
        return parsed.profiles.size
    }
}
