/*
 * Adds a fresh navigation token and the enabled flag to a JSON state body. Each call increments
 * the token and clears cues cached under the previous one.
 */
package app.navigation

import io.github.alletro.session.SessionManager
import org.json.JSONObject

/** 给 carwith 状态 JSON 补上导航 token 与启用标志（synchronized 串行化 token 发放）。 */
internal object NavigationStateEncoder {
    val cache = TokenCueCache()
    var lastToken = 0L

    @Synchronized
    fun withNavigationToken(baseBody: String): String {
        val payload = JSONObject(baseBody)
        // 发放新 token，同时清空旧 token 对应的缓存
        val token = synchronized(cache) {
            cache.counter += 1L
            cache.token = cache.counter
            cache.cues.invalidate()
            cache.token
        }
        payload.put("carwith_navigation_token", token)
        payload.put("carwith_navigation_enabled", SessionManager.isNavigationEnabled())
        return payload.toString()
    }
}
