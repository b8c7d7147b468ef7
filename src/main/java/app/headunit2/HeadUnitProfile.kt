/*
 * Describes how to connect to one head unit as flags, fallback ports and user hints; most fields
 * have defaults, so catalog entries list only what differs. withQuirks uses copyWithOverrides to
 * reapply lifecycle flags for specific ids after a profile is chosen from built-in or remote
 * sources.
 */
package app.headunit2

/**
 * id, label, model, notes, sendCarPlayAvailability, openEaSessions, sendTransportIdentifier and
 * pairingHint have no defaults; pairingHint accepts null but must still be passed.
 */
data class HeadUnitProfile(
    val id: String,
    val label: String,
    val model: String,
    val notes: String,
    val verified: Boolean = true,
    val validatesDeviceId: Boolean = false,
    val sendCarPlayAvailability: Boolean,
    val openEaSessions: Boolean,
    val sendTransportIdentifier: Boolean,
    val replyPowerUpdates: Boolean = true,
    val dropProfilesBeforeIap2: Boolean = true,
    val allowOutboundIap2: Boolean = true,
    val abortWhenCarPlayWindowClosed: Boolean = false,
    val preferMdnsAirplay: Boolean = true,
    val requireAirplayActivation: Boolean = false,
    val advertiseOnCurrentWifi: Boolean = false,
    val requireFreshCtrlInvite: Boolean = false,
    val useScreenResourceLifecycle: Boolean = false,
    val mbuxScreenBootstrap: Boolean = false,
    val id9ScreenBootstrap: Boolean = false,
    val nbtAudioFirst: Boolean = false,
    val fallbackAirplayPorts: List<Int> = listOf(7000, 7001, 7100, 17000),
    val touchDisplay: String? = null,
    val pairingHint: String?
) {
    /**
     * nbtAudioFirst has no default, so each call must pass it. The other three keep the current
     * values unless given, and the result is a new copy.
     */
    fun copyWithOverrides(
        useScreenResourceLifecycle: Boolean = this.useScreenResourceLifecycle,
        nbtAudioFirst: Boolean,
        mbuxScreenBootstrap: Boolean = this.mbuxScreenBootstrap,
        id9ScreenBootstrap: Boolean = this.id9ScreenBootstrap,
    ) = copy(
        useScreenResourceLifecycle = useScreenResourceLifecycle,
        mbuxScreenBootstrap = mbuxScreenBootstrap,
        id9ScreenBootstrap = id9ScreenBootstrap,
        nbtAudioFirst = nbtAudioFirst
    )

    // Forces the per-head-unit lifecycle flags; any other profile loses nbtAudioFirst.
    fun withQuirks(): HeadUnitProfile = when {
        id == "bmw_id6" -> copyWithOverrides(
            useScreenResourceLifecycle = true,
            nbtAudioFirst = true,
            mbuxScreenBootstrap = false,
            id9ScreenBootstrap = false
        )
        id == "mercedes_mbux" -> copyWithOverrides(
            useScreenResourceLifecycle = true,
            nbtAudioFirst = false,
            mbuxScreenBootstrap = false,
            id9ScreenBootstrap = false
        )
        // For example, a remote "generic" with nbtAudioFirst true comes back with false, and every
        // other field is kept.
        nbtAudioFirst -> copyWithOverrides(nbtAudioFirst = false)
        else -> this
    }
}
