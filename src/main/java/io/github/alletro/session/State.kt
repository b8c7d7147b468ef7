/*
 * Device-state snapshot; Bluetooth and Wi-Fi enablement may be null.
 */
package io.github.alletro.session

internal data class State(
    val bluetoothEnabled: Boolean?,
    val bluetoothPermission: Boolean,
    val wifiEnabled: Boolean?,
    val shizukuReady: Boolean
)
