/*
 * Packs four different deferred actions into one zero-argument function object, chosen by kind.
 * Kind 0 dispatches a CarWith navigation string, 1 dispatches iAP2 bytes, 2 checks whether a
 * joiner still owns the session for an endpoint, and any other kind derives a Bluetooth profile
 * tag. Constructors store the target and payload untyped, and invoke casts them back. A kind must
 * therefore match the constructor that built the object.
 */
package io.github.alletro.session

import android.bluetooth.BluetoothAdapter
import app.headunit2.HeadUnitProfile
import app.iap2.CarPlayEndpoint
import app.iap2.TransportManager
import app.bluetooth.discovery.BtAutoDiscovery
import app.bluetooth.discovery.BtPatterns
import kotlinx.coroutines.CoroutineScope
import app.prefs.SettingsStore
import java.io.Serializable
import java.util.Locale
import kotlin.jvm.internal.Ref

class SessionTask private constructor(
    private val kind: Int,
    private val target: Any,
    private val sessionId: Long,
    private val payload: Any,
) : () -> Any? {
    /**
     * The caller supplies kind here; only 0 and 1 fit a listener target, since other kinds cast
     * the target to Ref or HeadUnitProfile.
     */
    constructor(listener: EngineEventListener, sessionId: Long, payload: Serializable, kind: Int) : this(
        kind,
        listener,
        sessionId,
        payload,
    )

    constructor(joiner: Ref.ObjectRef<*>, endpoint: CarPlayEndpoint, sessionId: Long) : this(
        2,
        joiner,
        sessionId,
        endpoint,
    )

    constructor(
        profile: HeadUnitProfile,
        sessionId: Long,
        manager: TransportManager,
        scope: CoroutineScope,
    ) : this(
        3,
        profile,
        sessionId,
        manager,
    )

    override fun invoke(): Any? =
        when (kind) {
            0 -> EngineEventListener.dispatchCarWithNavigation(
                target as EngineEventListener,
                sessionId,
                payload as String,
            )

            1 -> EngineEventListener.dispatchIap2Bytes(
                target as EngineEventListener,
                sessionId,
                payload as ByteArray,
            )

            2 -> {
                val joiner = target as Ref.ObjectRef<*>
                val endpoint = payload as CarPlayEndpoint
                val current = SessionManager.currentJoiner
                // A null joiner element throws the same exception Kotlin raises for an unset
                // lateinit property.
                val token = joiner.element
                    ?: throw UninitializedPropertyAccessException("lateinit property joiner has not been initialized")
                // True only when SessionManager's current joiner is this exact token (identity,
                // not equals) and the endpoint accepts the session for sessionId.
                current === token && endpoint.accepts(SessionManager.sessionFor(sessionId))
            }

            else -> {
                val profile = target as HeadUnitProfile
                val manager = payload as TransportManager
                // Only the bmw_id85 profile can yield a tag; every other profile returns null.
                if (profile.id != "bmw_id85") {
                    null
                } else {
                    val targetMac = SettingsStore.getTargetCarMac()
                    val autoIap2Wired = SessionManager.wiredIapArmed.get() &&
                        SessionManager.activeSessionId == sessionId &&
                        !SessionManager.wiredIapPaused
                    val iapReady = manager.session?.isAcceptorReady() == true
                    // A tag is derived only when wired iAP2 is armed, this session is the active
                    // one and not paused, and the acceptor is ready. In addition, either a target
                    // MAC must be set or no Bluetooth override may exist.
                    if (autoIap2Wired && iapReady && (
                            !targetMac.isNullOrBlank() ||
                                SessionManager.bluetoothOverride == null
                            )
                    ) {
                        // Any failure during the Bluetooth lookup, such as a SecurityException
                        // from reading bonded devices, becomes null through getOrNull.
                        runCatching {
                            val adapter = BluetoothAdapter.getDefaultAdapter()
                            val bonded = adapter?.bondedDevices.orEmpty()
                            // With no stored MAC, auto-discovery picks the tag from the paired
                            // cars and the bonded set. Otherwise the stored MAC must belong to a
                            // bonded device, compared case-insensitively.
                            if (targetMac.isNullOrBlank()) {
                                BtAutoDiscovery.findAutoProfileTag(
                                    profile.id,
                                    iapReady,
                                    autoIap2Wired,
                                    SettingsStore.getPairedCars(),
                                ) { bonded }
                            } else if (
                                profile.id == "bmw_id85" &&
                                bonded.any {
                                    it.address.equals(targetMac, ignoreCase = true)
                                } &&
                                iapReady &&
                                autoIap2Wired
                            ) {
                                // Normalizes the stored MAC; for example, aa:bb:cc:dd:ee:ff
                                // becomes AA:BB:CC:DD:EE:FF, and if MAC_PATTERN matches, the tag
                                // is bt:AA:BB:CC:DD:EE:FF.
                                val mac = targetMac.trim().uppercase(Locale.ROOT)
                                if (BtPatterns.MAC_PATTERN.matches(mac)) "bt:$mac" else null
                            } else {
                                null
                            }
                        }.getOrNull()
                    } else {
                        null
                    }
                }
            }
        }
}
