/*
 * Produces the CarPlay endpoint for one session attempt by looping over several sources until one
 * yields an address. Depending on awaitInvite and the passive setting, it either returns a
 * remembered endpoint at once or waits while Bluetooth listening and Wi-Fi advertising continue.
 * Each pass takes hotspot params from a pending slot or from a channel fed by a transport
 * listener; if none arrive, it checks for a ctrl invite and, outside waiting mode, probes a newly
 * seen Wi-Fi network. Params are merged into the shared hotspotParams reference, may trigger a
 * hotspot join and ctrl registration, and become the result once an address is reachable.
 * AppLog.awaitingHeadUnit is raised while waiting and cleared on every successful return.
 */
package io.github.alletro.session

import android.content.Context
import bluetooth.BluetoothState
import app.headunit2.HeadUnitCatalog
import app.carplay.discovery.CarPlayCtrlServer
import app.iap2.CarPlayEndpoint
import app.iap2.TransportManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull
import mdns.MdnsBrowser
import app.session.Negotiating
import text.waitingSummary
import java.util.concurrent.atomic.AtomicReference

/** Waits until the head unit hands over an endpoint that CarPlay can connect to. */
internal class CarPlaySessionTask(
    private val context: Context,
    private val ctrlServer: CarPlayCtrlServer,
    private val awaitInvite: Boolean,
    private val transport: TransportManager,
    private val hotspotParams: AtomicReference<CarPlayEndpoint?>
) : suspend (CoroutineScope) -> CarPlayEndpoint {

    /**
     * Returns only through the remembered-endpoint shortcut or the ready check at the loop top. It
     * throws when joining the head unit hotspot fails. In both cases the finally block cancels the
     * event channel.
     */
    override suspend fun invoke(scope: CoroutineScope): CarPlayEndpoint {
        val attempt = AppLog.attempt
        val passiveMode = AppLog.settings().passiveMode
        AppLog.refreshAdvertising(context, ctrlServer)
        // Either flag switches to waiting mode, which skips the remembered endpoint and every
        // Wi-Fi probe below, since those require waitForHeadUnit to be false.
        val waitForHeadUnit = awaitInvite || passiveMode

        if (waitForHeadUnit) {
            AppLog.awaitingHeadUnit = true
            if (AppLog.settings().endpointMode == HeadUnitCatalog.IAP2_ENDPOINT.id) {
                AppLog.log("SESSION: 还在等车机这轮 iAP2 上的 0x4301；保持蓝牙监听与 Wi-Fi 广播，不预连记忆/扫描端口")
                AppLog.publishState(Negotiating("等待车机这轮 iAP2 的 0x4301"))
            } else {
                AppLog.log("SESSION: 等待本轮 ctrl 邀请或 iAP2 端点；保持蓝牙监听与 Wi-Fi 广播")
                AppLog.publishState(Negotiating("等待车机开启 CarPlay"))
            }
        } else {
            val remembered = AppLog.tryRememberedEndpoint(context, transport)
            // A remembered endpoint is used only if no ctrl token exists yet. If a token is
            // present, the loop runs instead, so the invite can take over even when a remembered
            // endpoint was found.
            if (remembered != null && ctrlServer.currentToken() == null) {
                AppLog.awaitingHeadUnit = false
                return remembered
            }
        }

        // The channel is unbounded, so trySend from the listener never fails for lack of space.
        // After the cancel in finally, later sends fail quietly instead of throwing.
        val events = Channel<CarPlayEndpoint>(Channel.UNLIMITED)
        // Holds the params passed to the join callback, so the listener can drop an equal endpoint
        // rather than queue it again.
        val joinedParams = AtomicReference<CarPlayEndpoint?>(null)
        transport.addEndpointListener({ params ->
            if (params != joinedParams.get()) {
                events.trySend(params)
            }
        }, true)

        try {
            // seenSsids limits each SSID to one probe per call, and mdnsTried limits each SSID to
            // one mDNS lookup and one scan.
            val seenSsids = HashSet<String>()
            val mdnsTried = HashSet<String>()
            var joinedSsid: String? = null
            var endpoint: CarPlayEndpoint? = null
            var loggedKey: String? = null
            var lastSsid: String? = null
            // Counts only idle passes that received no params; the periodic log and waitedSeconds
            // are both based on it.
            var tick = 0

            // Polls about once a second for iAP2 hotspot params, ctrl invites and Wi-Fi changes.
            while (true) {
                // Every success path sets endpoint and then continues. The return therefore
                // happens here, with a single log line and the flag reset.
                val ready = endpoint
                if (ready != null) {
                    AppLog.log("SESSION: 端点就绪 ips=${ready.ipAddresses} port=${ready.airPlayPort}")
                    AppLog.awaitingHeadUnit = false
                    return ready
                }

                // These checks run on every pass, including passes that go on to receive params.
                if (transport.btServer?.isListening() == true) {
                    AppLog.tracker.recordDetail(attempt, SessionKey.BLUETOOTH_LISTENING)
                }
                if (transport.isIap2Started()) {
                    AppLog.tracker.recordDetail(attempt, SessionKey.IAP2_STARTED)
                }
                if (AppLog.currentNetwork != null) {
                    AppLog.tracker.recordDetail(attempt, SessionKey.WIFI_BOUND)
                }

                // getAndSet(null) consumes the pending params atomically, so each value is handled
                // once and takes priority over the channel. Otherwise the pass waits up to 1000 ms
                // on the channel-backed block, and a timeout yields null.
                val params = AppLog.pendingIap2Params.getAndSet(null)
                    ?: withTimeoutOrNull(1000L, DelayedStartTask(events)) as CarPlayEndpoint?

                if (params != null) {
                    val ssid = params.ssid
                    AppLog.tracker.recordDetail(
                        attempt,
                        SessionKey.IAP2_PARAMETERS,
                        "wifiCredentials=${!ssid.isNullOrBlank()} endpoint=${params.ipAddresses.isNotEmpty()}"
                    )
                }

                if (params == null) {
                    // Because a pass without params has usually spent the full 1000 ms timeout,
                    // tick roughly tracks idle seconds.
                    tick++
                    AppLog.refreshAdvertising(context, ctrlServer)

                    // An invite host becomes both the only IP and the gateway. Device identifier,
                    // key and source version are carried over from the last hotspot params.
                    val candidate = AppLog.currentInvite(ctrlServer)
                    val invited = candidate?.host
                    if (invited != null) {
                        val current = hotspotParams.get()
                        AppLog.log("SESSION: ✓ 车机已邀请（$invited）——用它当 AirPlay 端点 :${candidate.port}")
                        // The port is the one remembered for this host, else the profile's first AirPlay port.
                        endpoint = CarPlayEndpoint(
                            ssid = AppLog.networkName ?: current?.ssid,
                            passphrase = null,
                            airPlayPort = candidate.port,
                            deviceIdentifier = current?.deviceIdentifier,
                            publicKeyHex = current?.publicKeyHex,
                            sourceVersion = current?.sourceVersion,
                            ipAddresses = listOf(invited),
                            gateway = invited,
                            fromInvite = true
                        )
                        continue
                    }

                    val currentSsid = AppLog.currentWifiSsid(context)
                    // A probe is attempted only when not waiting, the SSID is non-blank, and that
                    // SSID has not been tried before.
                    if (!waitForHeadUnit && currentSsid != null && !currentSsid.isBlank() &&
                        !seenSsids.contains(currentSsid)
                    ) {
                        // The first SSID observed is never treated as changed, because lastSsid is
                        // still null. For example, lastSsid "Home" with current "Car" counts as
                        // changed, while a first sighting of "Car" qualifies only if it is a known
                        // hotspot.
                        val changed = lastSsid != null && lastSsid != currentSsid
                        val knownHotspot = currentSsid == hotspotParams.get()?.ssid ||
                            AppLog.rememberedHotspot(currentSsid) != null
                        if (changed || knownHotspot) {
                            seenSsids.add(currentSsid)
                            AppLog.log("WIFI: 检测到 Wi-Fi \"$currentSsid\"——静默试一次「把网关当车机热点」（:7000）")
                            // The gateway probe is tried first. The mDNS lookup and the scan run
                            // only if it finds nothing and no ctrl token has appeared.
                            val gateway = AppLog.probeGatewayAsHeadUnit(context, currentSsid)
                            if (gateway != null) {
                                endpoint = gateway.copy(proactive = passiveMode)
                                continue
                            }
                            // Once a ctrl token exists, probing stops and the loop restarts. This
                            // continue also skips the lastSsid update and the periodic log for
                            // this pass.
                            if (ctrlServer.currentToken() != null) {
                                continue
                            }
                            // Each known hotspot gets one mDNS lookup and one endpoint scan.
                            if (knownHotspot && mdnsTried.add(currentSsid)) {
                                // runCatching turns any discovery exception into null. The filter
                                // accepts every candidate service.
                                val service = runCatching {
                                    MdnsBrowser(context) { AppLog.log(it) }
                                        .discover(AppLog.currentNetwork) { true }
                                }.getOrNull()
                                // Discovery may take a while, so the token is checked again before
                                // its result is used.
                                if (ctrlServer.currentToken() != null) {
                                    continue
                                }
                                if (service != null) {
                                    AppLog.log("MDNS: ✓ 等待期间直接查到 _airplay._tcp → ${service.host}:${service.port}")
                                    endpoint = CarPlayEndpoint(
                                        ssid = currentSsid,
                                        passphrase = null,
                                        airPlayPort = service.port,
                                        deviceIdentifier = null,
                                        publicKeyHex = null,
                                        sourceVersion = null,
                                        ipAddresses = service.addresses,
                                        gateway = service.host,
                                        proactive = passiveMode
                                    )
                                    continue
                                }
                                // The scan is the last fallback for a known hotspot. If it also
                                // fails, this SSID is not probed again during this call.
                                val scanned = AppLog.scanHotspotEndpoint(context, currentSsid)
                                if (ctrlServer.currentToken() != null) {
                                    continue
                                }
                                if (scanned != null) {
                                    endpoint = scanned.copy(proactive = passiveMode)
                                    continue
                                }
                            }
                        }
                    }
                    // A null SSID does not overwrite lastSsid. A brief drop such as Home → null →
                    // Home therefore does not count as a change.
                    if (currentSsid != null) {
                        lastSsid = currentSsid
                    }

                    // Fires at tick 15, 30 and so on, which is roughly every 15 idle seconds.
                    if (tick % 15 == 0) {
                        AppLog.log("BT-HEALTH: attempt=$attempt ${transport.healthSummary()}")
                        val lastTrace = AppLog.tracker.describeAttempts().firstOrNull()
                        if (lastTrace != null) {
                            AppLog.log(lastTrace)
                        }
                        val credentials = hotspotParams.get()
                        // The value equals tick. It counts idle passes, not measured time, so time
                        // spent in probes is not included.
                        val waitedSeconds = tick * 1000L / 1000
                        if (waitForHeadUnit) {
                            val wifiReady = AppLog.ctrlAdvertisement != null && AppLog.currentNetwork != null
                            // Counts only sessions since the baseline, clamped at zero. For
                            // example, a count of 3 with a baseline of 5 gives 0.
                            val newSessions = (transport.sessionCount() - AppLog.sessionBaseline).coerceAtLeast(0)
                            // True only when advertising and a network are both present, a
                            // Bluetooth ACL link exists, and no new iAP2 session has started.
                            val iap2NotStarted = wifiReady && newSessions == 0 && BluetoothState.aclConnected
                            if (wifiReady) {
                                // The iAP2-endpoint mode always shows its own hint. Otherwise the
                                // Bluetooth hint appears only while iap2NotStarted holds.
                                val hint = if (AppLog.settings().endpointMode == HeadUnitCatalog.IAP2_ENDPOINT.id) {
                                    "等待车机这轮 iAP2 的 0x4301"
                                } else if (iap2NotStarted) {
                                    "车机尚未发起 iAP2，ctrl 邀请要等这次蓝牙连入"
                                } else {
                                    null
                                }
                                val shown = AppLog.sessionState.value.link
                                if (hint != null) {
                                    // State is published only when the hint differs from what is
                                    // shown, so the same state is not re-published every 15 ticks.
                                    if (shown !is Negotiating || shown.detail != hint) {
                                        AppLog.publishState(Negotiating(hint))
                                    }
                                } else if (shown is Negotiating &&
                                    shown.detail == "车机尚未发起 iAP2，ctrl 邀请要等这次蓝牙连入"
                                ) {
                                    AppLog.publishState(Negotiating("等待车机开启 CarPlay"))
                                }
                                AppLog.log(
                                    waitingSummary(AppLog.settings().endpointMode, waitedSeconds, newSessions, iap2NotStarted)
                                )
                            } else {
                                val shown = AppLog.sessionState.value.link
                                if (shown is Negotiating &&
                                    shown.detail == "车机尚未发起 iAP2，ctrl 邀请要等这次蓝牙连入"
                                ) {
                                    AppLog.publishState(Negotiating("等待车机开启 CarPlay"))
                                }
                                AppLog.log(
                                    "SESSION: 等待本轮车机邀请/0x4301，已等 ${waitedSeconds}s；蓝牙会话次数=" +
                                        "${transport.sessionCount()} 已收Wi-Fi凭据=${credentials?.ssid != null}，保持广播与监听"
                                )
                            }
                        } else if (credentials == null && transport.sessionCount() == 0 &&
                            AppLog.ctrlAdvertisement == null
                        ) {
                            // Reached only when not waiting and nothing has arrived at all: no
                            // credentials, no Bluetooth session, and no ctrl advertisement.
                            AppLog.log(
                                "SESSION: ${waitedSeconds}s 内车机一次都没发起 iAP2（ACL 已连但收不到 …cafe 连入）——" +
                                    "请确认「Apple CarPlay」已为该设备启用，继续保持监听"
                            )
                        } else {
                            AppLog.log(
                                if (credentials == null) {
                                    "SESSION: 仍在等车机端点（还没收到 0x5703/0x4301，已等 ${waitedSeconds}s）——" +
                                        "链路保持中，请在车机上点一次「Apple CarPlay/手机」"
                                } else {
                                    "SESSION: 仍在等车机地址（ssid=${credentials.ssid ?: "-"} port=${credentials.airPlayPort} " +
                                        "ips=${credentials.ipAddresses}，已等 ${waitedSeconds}s）"
                                }
                            )
                        }
                    }
                    // Idle passes end here and never reach the merge below.
                    continue
                }

                // Storing the merged result lets later merges and the invite path build on every
                // field received so far.
                val merged = AppLog.mergeEndpoint(hotspotParams.get(), params)
                hotspotParams.set(merged)
                val ssid = merged.ssid
                // A join happens only for a non-blank SSID that differs from the one joined in
                // this call. Later params carrying the same SSID reuse the existing join.
                if (ssid != null && !ssid.isBlank() && merged.ssid != joinedSsid) {
                    AppLog.log("SESSION: 已收到车机热点参数——先核实入网，再广播 _carplay-ctrl")
                    val network = AppLog.joinHeadUnitHotspot(context, merged) { joinedParams.set(merged) }
                    if (network == null) {
                        val reason = AppLog.activeJoiner?.lastError ?: "没有匹配本车的有效网络"
                        // Throwing ends the wait entirely. The error carries the joiner's last
                        // error, or a fixed reason if there is none.
                        throw IllegalStateException("车机热点入网失败：$reason")
                    }
                    joinedSsid = merged.ssid
                    AppLog.tracker.recordDetail(AppLog.attempt, SessionKey.WIFI_BOUND)
                    // The ctrl service is registered for the SSID and the network that was just
                    // joined.
                    ctrlServer.ensureRegistered(ssid, network)
                }

                // With strictEndpoint set, merged params never finish the wait here. Only the
                // invite or the Wi-Fi probes can then supply the endpoint.
                if (!AppLog.settings().strictEndpoint && AppLog.reachableAddress(merged) != null) {
                    endpoint = merged
                    continue
                }
                // The missing-IP message is logged once per SSID and port pair. For example,
                // repeated params for "Car/7000" stay silent after the first.
                val key = "${merged.ssid}/${merged.airPlayPort}"
                if (key != loggedKey) {
                    AppLog.log(
                        "SESSION: 端点缺 IP（0x5703 只给热点凭据 ssid=${merged.ssid ?: "-"}）——继续等 0x4301 的 AirPlay 地址"
                    )
                    loggedKey = key
                }
            }
        } finally {
            // Runs on return, on throw and on coroutine cancellation. It stops the channel so the
            // listener's later sends are discarded.
            events.cancel()
        }
    }
}
