package settings

import app.prefs.SettingsStore

/**
 * 设置里缓存的车机连接信息。
 */
object SettingsCache {
    /** 失效上次成功的 AirPlay 端点（"<主机:端口>|<配置 id>"），下次连接重新发现车机。 */
    fun invalidate() {
        SettingsStore.lastAirplayEndpoint = ""
    }
}
