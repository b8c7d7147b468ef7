package app.iap2

/** State of the iAP2 link (ProtocolSession). */
enum class SessionState { IDLE, NEGOTIATING, NORMAL, DEAD }
