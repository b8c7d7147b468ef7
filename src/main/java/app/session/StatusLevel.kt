package app.session

/** 诊断项的状态：未定、完成或失败。 */
enum class StatusLevel { NEUTRAL, SUCCESS, ERROR }
