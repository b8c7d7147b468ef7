/*
 * Runs the foreground service that starts one car session and then watches it. onStartCommand
 * always posts the notification first, then starts ContextInitCoroutine for COMPANION or
 * StartSessionTask with the device address for AUTO_START. A watcher job waits for that launch and
 * then for the session state to leave Negotiating and Connected before stopping the service.
 * isRunning mirrors onCreate and onDestroy.
 */
package io.github.alletro.autowake

import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import io.github.alletro.R
import app.session.Connected
import app.session.Negotiating
import io.github.alletro.session.ContextInitCoroutine
import io.github.alletro.session.SessionManager
import io.github.alletro.session.StartSessionTask
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// AlleTroService：车联会话的前台服务，通知挂在渠道 alletro_link 上。
// 蓝牙 ACL 连上（AUTO_START）或关联车机出现（COMPANION）时由后台拉起，经 SessionManager 开始会话；
// 它开始的会话结束时（停止、失败、车机离开）自行结束，通知随之撤下。
class AlleTroService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        isRunning = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService 之后必须尽快进入前台，否则系统会结束进程。
        val notification = NotificationCompat.Builder(this, "alletro_link")
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notification_channel_name))
            .setOngoing(true)
            .build()
        // The notification is posted before the action is checked, so even an unrecognised start
        // enters the foreground before it stops.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        when (intent?.action) {
            ACTION_AUTO_START -> SessionManager.log("AUTO: 前台服务已启动，开始会话")
            ACTION_COMPANION -> SessionManager.log(
                "COMPANION: 前台服务已启动，开始会话 addr=${intent.getStringExtra(EXTRA_COMPANION_ADDRESS)}",
            )
            else -> {
                // A restart without an intent or an unknown action starts nothing.
                stopSelf(startId)
                return START_NOT_STICKY
            }
        }
        val device = intent.getParcelableExtra("io.github.alletro.extra.DEVICE", BluetoothDevice::class.java)?.address
        val start = if (intent.action == ACTION_COMPANION) {
            SessionManager.scope.launch { ContextInitCoroutine(this@AlleTroService).start() }
        } else {
            SessionManager.scope.launch(block = StartSessionTask(SessionManager.generationKey, this, device ?: "?"))
        }
        // Each new start replaces the earlier watcher, so only the latest start's watcher can end
        // the service.
        sessionWatch?.cancel()
        sessionWatch = SessionManager.scope.launch {
            start.join()
            // If the session is already past Negotiating and Connected when the launch finishes,
            // this returns at once.
            SessionManager.sessionState.first { it.link !is Negotiating && it.link !is Connected }
            // stopSelf(startId) has no effect when a newer start command has arrived since.
            stopSelf(startId)
        }
        // Not sticky, so the system does not restart the service after killing it.
        return START_NOT_STICKY
    }

    /** 等本服务开始的会话结束。 */
    private var sessionWatch: Job? = null

    override fun onDestroy() {
        // Only the watcher is cancelled here; the session itself is left running.
        sessionWatch?.cancel()
        isRunning = false
        super.onDestroy()
    }

    companion object {
        const val ACTION_AUTO_START = "io.github.alletro.action.AUTO_START"
        const val ACTION_COMPANION = "io.github.alletro.action.COMPANION"
        const val EXTRA_COMPANION_ADDRESS = "io.github.alletro.extra.COMPANION_ADDRESS"
        private const val NOTIFICATION_ID = 1

        /** 服务是否在运行；在运行时调用方直接开始会话，不再启动服务。 */
        @JvmField
        @Volatile
        var isRunning = false
    }
}
