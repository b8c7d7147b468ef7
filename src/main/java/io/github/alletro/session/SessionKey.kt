/*
 * The stages of one connection attempt, in order from Bluetooth listening to the UI start. Their
 * names match the native core's stage names.
 */
package io.github.alletro.session

/** 一次连接尝试经过的阶段；原生核心的 "activation" 阶段名与这些名字相同。 */
enum class SessionKey {
    BLUETOOTH_LISTENING,
    WAITING_INVITATION,
    CTRL_REGISTERED,
    CTRL_INVITED,
    IAP2_STARTED,
    IAP2_PARAMETERS,
    WIFI_BOUND,
    AIRPLAY_START,
    CONTROL_READY,
    RECORD,
    VIDEO_CHANNEL_READY,
    FIRST_VIDEO_FRAME,
    UI_STARTED,
}
