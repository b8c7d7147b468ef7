/*
 * Hosts the full-screen Compose car home screen on a non-default display and publishes the live
 * activity through the companion instance so other code can inject touch events into it. onCreate
 * checks the display first, then registers a removal listener tied to that display id, keeps the
 * screen on, sets the content and publishes instance. onDestroy undoes the listener and the
 * instance. Synthetic touches share one downTime, so every event of a gesture carries the
 * timestamp of its DOWN.
 */
package io.github.alletro.carui

import android.hardware.display.DisplayManager
import android.os.Bundle
import android.os.SystemClock
import android.view.Display
import android.view.InputDevice
import android.view.MotionEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import io.github.alletro.session.SessionManager

/**
 * 车机界面 Activity —— 运行在车机虚显上的全屏 Compose 界面；
 * 若落在主屏（display 0）则立即结束。
 */
class CarHomeActivity : ComponentActivity() {

    /**
     * Stays -1 until onCreate passes the display check; the removal listener compares against it.
     */
    private var expectedDisplayId: Int = -1

    private var displayListener: DisplayManager.DisplayListener? = null
    /**
     * Counts dispatched touches so only the first 12 are logged; it keeps incrementing afterwards.
     */
    private var touchLogs: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null display falls back to the default display, so it also leads to finishing.
        val did = display?.displayId ?: Display.DEFAULT_DISPLAY
        if (did == Display.DEFAULT_DISPLAY) {
            SessionManager.log("CARUI: CarHomeActivity 落在主屏（display=0）→ 立即结束，避免手机端出现车机界面")
            finishAndRemoveTask()
            return
        }
        expectedDisplayId = did
        // 监听屏幕移除 → 自动退出
        val dm = getSystemService(DisplayManager::class.java)
        if (dm != null) {
            val listener = object : DisplayManager.DisplayListener {
                override fun onDisplayAdded(displayId: Int) = Unit
                override fun onDisplayChanged(displayId: Int) = Unit
                override fun onDisplayRemoved(displayId: Int) {
                    if (displayId == expectedDisplayId) {
                        SessionManager.log("CARUI: 虚显 $displayId 已移除 → 结束车机界面")
                        runOnUiThread { finishAndRemoveTask() }
                    }
                }
            }
            // The listener is kept in displayListener so onDestroy can unregister this same
            // object.
            dm.registerDisplayListener(listener, null)
            displayListener = listener
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContent { CarHomeScreen() }
        // Set only after the display check passes, so instance never points at an activity that
        // finished early on display 0.
        instance = this
        SessionManager.log(
            "CARUI: CarHomeActivity onCreate display=${display?.displayId} mode=${display?.mode?.physicalWidth}x${display?.mode?.physicalHeight}"
        )
    }

    /**
     * Dispatches a synthetic touch event at the given coordinates into this window's view
     * hierarchy. [action] uses MotionEvent action codes (0 down, 1 up, 2 move, 3 cancel);
     * any other value is ignored.
     */
    fun dispatchCarTouch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        val motionAction = when (action) {
            0 -> MotionEvent.ACTION_DOWN
            1 -> MotionEvent.ACTION_UP
            2 -> MotionEvent.ACTION_MOVE
            3 -> MotionEvent.ACTION_CANCEL
            else -> return
        }
        // A DOWN starts a gesture and its time becomes downTime, which later MOVE, UP or CANCEL
        // events reuse; for example, DOWN at 1000 and then MOVE at 1016 give downTime 1000 and
        // eventTime 1016.
        if (motionAction == MotionEvent.ACTION_DOWN) downTime = now
        val ev = MotionEvent.obtain(
            if (motionAction == MotionEvent.ACTION_DOWN) now else downTime,
            now,
            motionAction,
            x,
            y,
            0,
        )
        ev.source = InputDevice.SOURCE_TOUCHSCREEN
        if (touchLogs++ < 12) {
            SessionManager.log("CARUI: dispatch($action $x,$y) display=${display?.displayId}")
        }
        // Exceptions from dispatch are swallowed, so the recycle below always runs.
        runCatching {
            window.decorView.dispatchTouchEvent(ev)
            window.decorView.postInvalidateOnAnimation()
        }
        ev.recycle()
        // Ending a gesture clears downTime, so a MOVE sent without a fresh DOWN carries downTime
        // 0.
        if (motionAction == MotionEvent.ACTION_UP || motionAction == MotionEvent.ACTION_CANCEL) {
            downTime = 0L
        }
    }

    private var downTime: Long = 0L

    override fun onDestroy() {
        // Cleared only while it still points here, so a newer activity that has already set
        // instance keeps it.
        if (instance === this) instance = null
        val dl = displayListener
        if (dl != null) {
            runCatching {
                getSystemService(DisplayManager::class.java)?.unregisterDisplayListener(dl)
            }
        }
        displayListener = null
        SessionManager.log("CARUI: CarHomeActivity onDestroy display=${display?.displayId}")
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        SessionManager.log("CARUI: onResume display=${display?.displayId}")
        MusicBridge.refresh()
    }

    companion object {
        @Volatile
        var instance: CarHomeActivity? = null
            private set
    }
}
