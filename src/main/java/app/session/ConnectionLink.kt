/*
 * The connection phase as a closed set: Idle, Negotiating with optional detail, Connected with
 * stream start and label, and Failed with a reason.
 */
package app.session

/** 与车机的连接阶段，界面按它显示链路状态。 */
sealed interface ConnectionLink

/** 未连接，也没有进行中的连接。 */
data object Idle : ConnectionLink

data class Negotiating(val detail: String?) : ConnectionLink

data class Connected(val streamStartMillis: Long, val label: String) : ConnectionLink

data class Failed(val reason: String) : ConnectionLink
