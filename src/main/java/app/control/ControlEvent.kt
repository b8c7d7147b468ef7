package app.control

/** What the `_carplay-ctrl._tcp` service reports: the advertisement is up, or a head unit invited. */
enum class ControlEvent {
    REGISTERED,
    INVITED,
}

/** One stamped control-service entry; [SessionCallbackLambda] filters them by time. */
class ControlEntry(val timestamp: Long)
