package app.prefs

import androidx.compose.runtime.mutableIntStateOf

/**
 * 设置变更计数：写入设置后调用 notifyChanged，界面以 version 为键重新读取设置。
 */
object ObservationManager {
    @JvmField
    val instance: ObservationManager = this

    private val versionState = mutableIntStateOf(0)

    /** Read in composition, so a change recomposes whoever keyed on it. */
    val version: Int get() = versionState.intValue

    @JvmStatic
    fun notifyChanged() {
        versionState.intValue++
    }

    @JvmStatic
    fun refresh() = notifyChanged()

    @JvmStatic
    fun clear() = notifyChanged()
}
