package app.iap2

import android.content.Context

/** 进程级的 applicationContext，由 AlleTroApp.onCreate 最先设置。 */
object AppContextHolder {
    @Volatile
    var context: Context? = null
}
