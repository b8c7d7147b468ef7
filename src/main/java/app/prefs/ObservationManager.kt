/*
 * A global Compose counter; each bump recomposes readers keyed on version so they reload settings.
 */
package app.prefs

import androidx.compose.runtime.mutableIntStateOf

/** 设置变更计数：界面以 version 为键重读设置。 */
object ObservationManager {
    @JvmField
    val version = mutableIntStateOf(0)

    /** 设置已改动，观察方重读。 */
    fun refresh() {
        version.intValue += 1
    }

    /** 观察方丢掉已读的设置，按当前设置重读（同 [refresh]）。 */
    fun clear() = refresh()
}
