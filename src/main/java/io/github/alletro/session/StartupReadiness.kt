/*
 * Turns startup checks into user-facing items that are still missing. A manual start needs every
 * item except the overlay permission. The automatic start also needs the overlay, so isReady is
 * true only when both lists are empty.
 */
package io.github.alletro.session

internal data class StartupReadiness(
    val source: String?,
    val missingPermissions: List<String>,
    val bluetoothEnabled: Boolean,
    val wifiEnabled: Boolean,
    val locationEnabled: Boolean,
    val shizukuReady: Boolean,
    val carWithInstalled: Boolean,
    val overlayAllowed: Boolean
) {
    /**
     * Example: overlay denied and everything else met gives one blocking item and isReady false,
     * while missingItems() is empty.
     */
    val blockingItems: List<String> get() =
        collectMissingItems() + if (overlayAllowed) emptyList() else listOf("允许悬浮窗权限，以便上车自动唤醒")

    val isReady: Boolean get() = blockingItems.isEmpty()

    /** What a manual start still needs: everything but the overlay. */
    fun missingItems(): List<String> = collectMissingItems()

    /** What the automatic start still waits for (the same items as [blockingItems]). */
    fun unmetConditions(): List<String> = blockingItems

    private fun collectMissingItems(): List<String> = buildList {
        addAll(missingPermissions)
        if (!bluetoothEnabled) add("开启手机蓝牙")
        if (!wifiEnabled) add("开启手机 Wi-Fi")
        if (!locationEnabled) add("开启系统定位服务")
        // Only the chosen source's requirement is checked; a null or unknown source adds the item
        // asking the user to choose one.
        if (source == "car_ui") {
            if (!shizukuReady) add("安装、启动 Shizuku 并授权 AlleTro")
        } else if (source == "carwith") {
            if (!carWithInstalled) add("安装并启用系统 CarWith（com.miui.carlink）")
        } else {
            add("选择车机画面来源")
        }
    }
}
