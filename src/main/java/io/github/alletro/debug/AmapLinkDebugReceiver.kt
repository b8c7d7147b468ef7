package io.github.alletro.debug

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import app.navigation.HudLinkHost
import app.navigation.HudLinkManager
import io.github.alletro.session.SessionManager

/**
 * Debug entry point that starts or stops the HUD link.
 *
 * ```
 * adb shell am broadcast -a io.github.alletro.DEBUG_AMAP_LINK --ez startAmap true --ez start true  # 先自启高德再挂广播
 * adb shell am broadcast -a io.github.alletro.DEBUG_AMAP_LINK --ez start false                      # 停止
 * ```
 */
class AmapLinkDebugReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action is ignored.
        if (intent == null || intent.action != "io.github.alletro.DEBUG_AMAP_LINK") return
        // A missing start extra means start, so a bare broadcast brings the link up.
        val on = intent.getBooleanExtra("start", true)
        SessionManager.log("HUD-DEBUG: 收到调试广播 start=$on")
        // The app launch is tried before the link is touched, and its outcome does not change what
        // follows.
        if (intent.getBooleanExtra("startAmap", false)) {
            selfStartAmap(context)
        }
        // Locking on HudLinkHost keeps the instance check and assignment together, so two start
        // broadcasts cannot create two links.
        synchronized(HudLinkHost) {
            if (on) {
                if (HudLinkHost.instance != null) {
                    SessionManager.log("HUD-DEBUG: 已在运行")
                    return
                }
                val link = HudLinkManager(context.applicationContext, true)
                HudLinkHost.mainHandler.post { link.bind(false) }
                // The task runs later on the main handler, but the instance is set now so a
                // repeated start is refused.
                HudLinkHost.instance = link
            } else {
                // Only a link started in debug mode is stopped here.
                if (HudLinkHost.instance?.debugMode == true) {
                    HudLinkHost.stop()
                }
            }
        }
    }

    /**
     * Launches Amap's UCar splash activity and logs the outcome.
     */
    private fun selfStartAmap(context: Context) {
        val launch = Intent("com.ucar.intent.action.UCAR").apply {
            component = ComponentName(
                "com.autonavi.minimap",
                "com.autonavi.map.activity.UcarSplashActivity",
            )
            addCategory("com.ucar.intent.category.UCAR")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // A failed launch is logged with the exception class and message and is not thrown out of
        // onReceive.
        val outcome = runCatching {
            context.startActivity(launch)
            "ok"
        }.fold(
            onSuccess = { it },
            onFailure = { f -> f.javaClass.simpleName + ": " + f.message },
        )
        SessionManager.log("HUD-DEBUG: selfStartAmap=$outcome")
    }
}
