/*
 * The four decisions automatic mode makes about the current session.
 */
package io.github.alletro.session

/** 自动模式的决定：保留当前会话、开始等车机、停止，或恢复自动启动。 */
enum class AcceptRunnable {
    KEEP_SESSION,
    START_LISTENING,
    STOP_LISTENING,
    RESET_AUTO_START,
}
