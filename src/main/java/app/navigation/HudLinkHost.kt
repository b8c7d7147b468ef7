package app.navigation

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.github.alletro.session.SessionManager

object HudLinkHost {
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    var instance: HudLinkManager? = null

    @Synchronized
    fun connect(context: Context, debugLoggingAllowed: Boolean) {
        if (SessionManager.isEnabled().not()) return
        // A debug-mode manager is shut down and replaced with a non-debug one. A non-debug manager
        // is reused.
        if (instance?.debugMode == true) {
            instance?.shutdown()
            instance = null
        }
        val link = instance ?: HudLinkManager(context.applicationContext, false).also { instance = it }
        mainHandler.post { link.bind(debugLoggingAllowed) }
    }

    @Synchronized
    fun stop() {
        instance?.shutdown()
        instance = null
    }
}
