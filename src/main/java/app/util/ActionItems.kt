/*
 * Logs action failures as warnings, with the prefix and reason joined directly.
 */
package app.util

import io.github.alletro.session.SessionManager

/** 动作结果的日志行。 */
object ActionItems {
    /** 记一行失败：前缀加原因，原因为空时写「未知错误」。 */
    @JvmStatic
    fun error(prefix: String, message: String?) {
        SessionManager.logWarning(prefix + (message ?: "未知错误"))
    }
}
