package app.env

import android.content.Context
import app.permission.ComposeSupport

/** 运行环境的一行描述（应用版本与设备），清空日志后记在新日志的开头。 */
object EnvironmentInfo {
    @JvmStatic
    fun describe(context: Context): String = ComposeSupport.buildHeaderLabel(context)
}
