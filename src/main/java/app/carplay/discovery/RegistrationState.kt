package app.carplay.discovery

/** Advertisement state of [CarPlayCtrlServer]; callbacks of an older [generation] are stale. */
class RegistrationState {
    var generation: Long = 0L
    var pending: Boolean = false
    var registered: Boolean = false

    /** Advertised, or submitted and waiting for the system's answer. */
    val active: Boolean
        @Synchronized get() = registered || pending

    /** Clears the state if [generation] is still the current one. */
    @Synchronized
    fun reset(generation: Long): Boolean {
        if (generation != this.generation) return false
        pending = false
        registered = false
        return true
    }
}
