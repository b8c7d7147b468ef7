/*
 * Tracks which vehicle components have subscribed to route guidance and turns the current
 * navigation cue into outgoing frames for them. handleSubscription consumes subscribe and
 * unsubscribe frames, updates the subscriber map and the session's navigation flag, and marks the
 * state dirty. buildFrames is then polled with the clock, the enabled flag and the latest cue. It
 * sends nothing while no component is subscribed, sends at most one batch per
 * HUD_MIN_UPDATE_INTERVAL_MS, and skips a batch when nothing has changed since the last one it
 * sent.
 */
package app.iap2

import app.bluetooth2.PacketUtils
import app.navigation.NavigationCue
import io.github.alletro.session.SessionManager

internal class HudSubscriptions(private val log: (String) -> Unit) {
    /**
     * These four fields record what the last sent batch carried; buildFrames compares against them
     * to decide whether a new batch is needed.
     */
    private var route: NavigationCue? = null
    private var hasRoute = false
    private var enabled = false
    private var nextUpdateTime = 0L
    private var dirty = false
    private var lastStatus: String? = null
    private val subscribers = LinkedHashMap<Int, Subscription>()
    /**
     * Components whose last sensor frame carried a cue, so each needs one more frame with state 0
     * once the cue goes away.
     */
    private val activeIds = LinkedHashSet<Int>()

    fun handleSubscription(frame: Frame): Boolean {
        // 0x5200 subscribes a component, 0x5203 unsubscribes it
        if (frame.messageId !in listOf(
                0x5200,
                0x5203,
            )
        ) {
            // False tells the caller this is not a subscription message; every other path returns
            // true, meaning the frame was consumed.
            return false
        }
        val tlvs = PacketUtils.parseTlvList(frame.body)
        // Each parsed entry counts as its value plus four bytes, and the total must equal the body
        // so no trailing bytes are left; there must also be exactly one id 0 entry, holding two
        // bytes.
        if (tlvs.sumOf { it.value.size + 4 } != frame.body.size ||
            tlvs.count { it.id == 0 } != 1 ||
            tlvs.first { it.id == 0 }.value.size != 2
        ) {
            log.invoke("HUD: invalid subscription id=0x${frame.messageId.toString(16)} bytes=${frame.body.size}")
            return true
        }
        // Big-endian 16-bit component number, e.g. bytes 0x01 0x2C give 300.
        val component = tlvs.first { it.id == 0 }.value.let {
            ((it[0].toInt() and 0xFF) shl 8) or ((it[1].toInt() and 0xFF))
        }
        if (frame.messageId == 0x5203) {
            subscribers.remove(component)
            activeIds.remove(component)
            // The car giving up its last component turns navigation off again.
            if (subscribers.isEmpty()) SessionManager.navigationEnabled = false
            log.invoke("HUD: unsubscribe component=$component")
            return true
        }
        // At most four distinct components are kept; a fifth new one is consumed silently, while
        // an already subscribed component may subscribe again to refresh its flags.
        if (component !in subscribers && subscribers.size >= 4) {
            return true
        }
        subscribers[component] = Subscription(
            tlvs.any { it.id == 1 },
            tlvs.any { it.id == 2 },
        )
        // Forces the next buildFrames call past both the interval check and the unchanged check.
        dirty = true
        nextUpdateTime = 0
        // The car asking for route guidance turns navigation on for the session.
        SessionManager.navigationEnabled = true
        log.invoke(
            "HUD: subscribe component=$component " +
                "source=${subscribers[component]?.source} " +
                "support=${subscribers[component]?.support}",
        )
        return true
    }

    fun buildFrames(now: Long, enabledNow: Boolean, cue: NavigationCue?): List<Frame> {
        val status = when {
            !enabledNow -> "disabled"
            subscribers.isEmpty() && cue?.state == HUD_STATE_ACTIVE ->
                "source_ready_wait_subscription"
            subscribers.isEmpty() -> "wait_source_and_subscription"
            cue == null -> "subscribed_wait_source"
            cue.state != HUD_STATE_ACTIVE -> "subscribed_no_active_route"
            cue.maneuver == null -> "subscribed_unknown_maneuver"
            else -> "source_and_subscription_ready"
        }
        if (lastStatus != status) {
            lastStatus = status
            log.invoke(
                "HUD: status=$status subscribers=${subscribers.size}; " +
                    "source readiness is separate from vehicle subscription and display",
            )
        }
        if (subscribers.isEmpty()) {
            hasRoute = false
            route = null
            activeIds.clear()
            return emptyList()
        }
        val active = cue?.takeIf { enabledNow }
        // There is no cue to show and no component still showing one, so there is nothing to clear
        // either.
        if (active == null && activeIds.isEmpty()) return emptyList()
        if (now < nextUpdateTime ||
            (
                !dirty &&
                    hasRoute &&
                    active == route &&
                    enabledNow == enabled
                )
        ) {
            return emptyList()
        }

        val frames = ArrayList<Frame>()
        for ((component, subscription) in subscribers) {
            // With no cue, only components still showing the previous one get a frame, which
            // clears them.
            if (active == null && component !in activeIds) continue
            val maneuverValid =
                active != null && active.state == HUD_STATE_ACTIVE && active.maneuver != null
            if (maneuverValid) {
                val parts = arrayOf(
                    PacketUtils.encodeU16Param(0, component),
                    PacketUtils.encodeU16Param(1, 0),
                    PacketUtils.encodeNulString(2, active!!.instruction),
                    PacketUtils.encodeByteParam(3, active.maneuver!!),
                    *(
                        active.nextRoad.takeIf { it.isNotEmpty() }
                            ?.let { PacketUtils.encodeNulString(4, it) }
                            ?.let { listOf(it) } ?: emptyList()
                        ).toTypedArray(),
                )
                var routeBody = ByteArray(0)
                for (part in parts) routeBody += part
                // The route frame carries the component, a zero, the instruction, the maneuver,
                // and the next road only when it is non-empty. It comes before that component's
                // sensor frame, so a valid maneuver with two subscribers yields four frames.
                frames += Frame(routeBody, 0x5202)
            }
            val fields = mutableListOf(
                PacketUtils.encodeU16Param(0, component),
                PacketUtils.encodeByteParam(1, active?.state ?: 0),
            )
            fields.add(PacketUtils.encodeU16Param(14, if (maneuverValid) 1 else 0))
            // Entry 13 is two zero bytes when the maneuver is valid and empty otherwise.
            fields.add(PacketUtils.encodeParam(if (maneuverValid) byteArrayOf(0, 0) else ByteArray(0), 13))
            if (maneuverValid && active != null) {
                active.distanceMeters?.let {
                    fields.add(PacketUtils.encodeU32Param(it.toLong(), 10))
                }
            }
            if (subscription.source) {
                fields.add(PacketUtils.encodeNulString(19, active?.sourceName ?: "NaviDash"))
            }
            if (subscription.support) {
                fields.add(PacketUtils.encodeByteParam(20, if (enabledNow) 1 else 0))
            }
            var sensorBody = ByteArray(0)
            for (field in fields) sensorBody += field
            frames += Frame(sensorBody, 0x5201)
            // A component stays in activeIds whenever a cue was present, even if its maneuver was
            // invalid.
            if (active == null) activeIds -= component else activeIds += component
        }
        val timeState = active?.state ?: 0
        val timeManeuver = active?.maneuver
        val frameCount = frames.size
        log.invoke(
            "HUD: QUEUED components=${subscribers.keys} state=$timeState maneuver=$timeManeuver " +
                "frames=$frameCount; awaiting vehicle display validation",
        )
        // Records what was sent and schedules the earliest next batch, e.g. now 5000 gives 6000.
        route = active
        enabled = enabledNow
        hasRoute = active != null
        dirty = false
        nextUpdateTime = now + HUD_MIN_UPDATE_INTERVAL_MS
        return frames
    }
}

private const val HUD_STATE_ACTIVE = 1
internal const val HUD_MIN_UPDATE_INTERVAL_MS = 1_000L
