/*
 * Forwards posted and removed system notifications to MusicBridge and the navigation handler, but
 * only while SessionManager reports connected or connecting. The companion holds the connected
 * instance in `connected`, which is set when the listener connects and cleared on disconnect or
 * destroy, so sync can reach the live service from outside. Attaching to MusicBridge is lazy,
 * because every event calls ensureAttached. As a result, a listener detached by pauseListening
 * resumes on the next notification without being rebound. sync does its work in a post to the main
 * looper.
 */
package io.github.alletro.carui

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import io.github.alletro.session.SessionManager
import app.util.ActionItems
import app.navigation.NavigationNotificationHandler
import java.io.FileDescriptor
import java.io.PrintWriter

class MusicNotificationListener : NotificationListenerService() {
    override fun onListenerConnected() {
        super.onListenerConnected()
        connected = this
        if (shouldListen()) {
            MusicBridge.attach(this)
            // 连接后补扫一次当前通知。
            replayNavigation()
        } else {
            // `connected` was just set to this instance, so pauseListening detaches MusicBridge
            // from it but keeps the system binding.
            pauseListening()
        }
    }

    /** 把当前活动通知逐条交给导航处理；出错时忽略。 */
    private fun replayNavigation() {
        runCatching {
            activeNotifications?.forEach { NavigationNotificationHandler.handleNotification(it) }
        }
    }

    override fun onListenerDisconnected() {
        // 监听断开时先让导航缓存失效。
        NavigationNotificationHandler.cache.invalidate()
        // Only clear the shared reference if it still points here, because another instance may
        // already have replaced it.
        if (connected == this) connected = null
        if (MusicBridge.isAttachedTo(this)) MusicBridge.detach()
        super.onListenerDisconnected()
    }

    override fun onDestroy() {
        if (connected == this) connected = null
        if (MusicBridge.isAttachedTo(this)) MusicBridge.detach()
        super.onDestroy()
    }

    override fun dump(fd: FileDescriptor, writer: PrintWriter, args: Array<out String>) {
        writer.println("listenerConnected=${connected === this} observing=${shouldListen()}")
        writer.println(MusicBridge.diagnostics())
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        // While the session is neither connected nor connecting, events are dropped entirely and
        // the bridge stays detached.
        if (!shouldListen()) return
        // This reattaches after pauseListening, so the first event after a session resumes
        // restores the subscription.
        ensureAttached()
        sbn?.let {
            MusicBridge.onNotificationChanged(it.packageName)
            NavigationNotificationHandler.handleNotification(it)
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        if (!shouldListen()) return
        ensureAttached()
        sbn?.let {
            MusicBridge.onNotificationChanged(it.packageName)
            // 按通知 key 从导航缓存移除。
            NavigationNotificationHandler.cache.removeByKey(it.key)
        }
    }

    private fun ensureAttached() {
        if (!MusicBridge.isAttachedTo(this)) MusicBridge.attach(this)
    }

    companion object {
        private val main = Handler(Looper.getMainLooper())
        private var connected: MusicNotificationListener? = null

        /** 在主线程上恢复被禁用的监听组件，再按当前状态暂停、补扫或请求系统重新绑定。 */
        fun sync(context: Context) {
            val app = context.applicationContext
            main.post {
                val component = ComponentName(app, MusicNotificationListener::class.java)
                runCatching {
                    // Only a DISABLED state is reset to DEFAULT, and DONT_KILL_APP keeps the
                    // process alive. Any failure is logged and the branch selection below still
                    // runs.
                    if (app.packageManager.getComponentEnabledSetting(component) ==
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    ) {
                        app.packageManager.setComponentEnabledSetting(
                            component,
                            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                            PackageManager.DONT_KILL_APP,
                        )
                    }
                }.onFailure { ActionItems.error("MUSIC: 恢复监听组件失败 ", it.message) }

                when {
                    // Pausing takes priority. A live instance is reattached and replayed. With no
                    // instance, a rebind is requested only when MusicBridge.hasAccess is true, and
                    // otherwise nothing happens.
                    !shouldListen() -> pauseListening()
                    connected != null -> {
                        connected?.ensureAttached()
                        connected?.replayNavigation()
                    }
                    MusicBridge.hasAccess(app) -> runCatching {
                        NotificationListenerService.requestRebind(
                            ComponentName(app, MusicNotificationListener::class.java)
                        )
                    }.onFailure { ActionItems.error("MUSIC: 恢复系统绑定失败 ", it.message) }
                }
            }
        }

        private fun pauseListening() {
            // This does nothing when no instance is connected or when MusicBridge is attached to
            // something else.
            val listener = connected ?: return
            if (!MusicBridge.isAttachedTo(listener)) return
            MusicBridge.detach("连接监听已暂停")
            SessionManager.log("MUSIC: 无活动连接，暂停媒体订阅，保留系统通知绑定供下次恢复")
        }

        private fun shouldListen(): Boolean = SessionManager.isConnected() || SessionManager.isConnecting()
    }
}
