/*
 * Resumes a session when a broadcast arrives, keeping the broadcast alive until startSession's job
 * completes. The companion helper records a pause and schedules a wake alarm 600,000 ms (10 × 60 ×
 * 1000) ahead.
 */
package io.github.alletro.autowake

import app.bluetooth2.PacketUtils
import io.github.alletro.session.SessionManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 收到广播后恢复会话；会话启动完成时才结束广播的 PendingResult。
 */
class AutomaticConnectionResume : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync：会话启动完成前保持广播存活。
        val pending = goAsync()
        SessionManager.startSession(context).invokeOnCompletion { pending.finish() }
    }

    companion object {
        /** 手动停止后的暂停：记下 10 分钟的暂停期，并在暂停结束时由闹钟叫醒本接收器恢复会话。 */
        fun savePausePeriod(context: Context) {
            PacketUtils.savePausePeriod(context)
            PacketUtils.scheduleWakeAlarm(context, 10 * 60 * 1000L)
        }
    }
}
