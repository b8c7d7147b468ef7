package io.github.alletro.carui

import android.content.Context
import io.github.alletro.session.SessionManager
import io.github.alletro.spike.SpikeShell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 车机 UI 投屏器：把车机主屏（CarHomeActivity）画在虚拟显示上，编码后发给车机。
 */
object CarUiCaster {
    /** 投屏进行中（主屏编码器与虚拟显示在工作）时为 true。 */
    @Volatile
    var running: Boolean = false
        private set

    /** 投屏所在的虚拟显示；投屏开始后才有。 */
    @Volatile
    private var displayId = -1

    /** 车机要了关键帧：投屏编码器下一帧出同步帧后清除。 */
    @Volatile
    var keyFrameRequested = false

    /**
     * 启动投屏（虚拟显示 + 编码器）。投屏本身尚未写出：不启动，如实返回原因。
     */
    fun start(context: Context, isCurrent: () -> Boolean): String =
        if (!isCurrent()) "已不是当前会话" else "车机 UI 投屏尚未接入"

    /** 车机要求关键帧：投屏进行中时记下，编码器下一帧出同步帧。 */
    fun requestKeyFrame() {
        if (running) keyFrameRequested = true
    }

    /** 车机控制键：投屏进行中时注入到车机主屏所在的显示。 */
    fun onConsoleKey(key: CarConsoleKey) {
        val display = displayId
        if (!running || display < 0) return
        SessionManager.scope.launch(Dispatchers.IO) {
            SessionManager.log("CARUI: 控制键 $key → ${SpikeShell.consoleKey(display, key.keyCode, key.metaState)}")
        }
    }
}
