package app.iap2

import app.bluetooth2.PacketUtils
import app.flow.MessageRouter
import app.headunit2.HeadUnitCatalog
import app.navigation.NavigationCue
import app.util.asUInt16List
import app.util.firstUInt8
import app.vehicle.VehicleDataHandler
import app.vehicle.VehicleField
import java.security.SecureRandom
import java.util.TimeZone

class Iap2LinkSession(
    private val deviceId: String,
    private val logSink: (String) -> Unit,
    private val authFlagSupplier: () -> Boolean?,
    private val vehicleStateSupplier: () -> NavigationCue?,
    private val deviceName: String,
    mediaPacketSender: (Int) -> Unit,
    nowPlayingSource: () -> Iap2NowPlaying,
    vehicleDataSender: (Iap2VehicleStatus) -> Unit
) {
    private val challengeSupplier: () -> ByteArray = { ByteArray(32).also { SecureRandom().nextBytes(it) } }
    private val transport = ProtocolSession(32, true)
    private var messageRouter = MessageRouter()
    private val hidHandler = Iap2MediaSession(logSink, mediaPacketSender)
    private val mediaSession = NowPlayingSession(nowPlayingSource, logSink, true)
    private val vehicleDataHandler = VehicleDataHandler(vehicleDataSender, logSink)
    private var vehicleMessenger = HudSubscriptions(logSink)
    /** The EA sessions opened for the car's protocols (StartEASession table). */
    private var eaSessions = TransferBuffer()
    private val authGate = Iap2Handler(deviceName, logSink)
    private var phase = "LINK"
    private var peerDetected = false
    private var waitStartMillis: Long? = null
    private var nextWaitLogMillis = 0L
    private var phaseDeadlineMillis = 0L
    private var nextWaitLogDeadline = 0L
    private var nowMillis = 0L
    private var peerInfo: Identification? = null
    private var certificateAcked = false
    private val peerDetectedSet = linkedSetOf<Int>()
    private val ackOnlyIds = linkedSetOf<Int>()
    var failed = false
        private set

    /** 其余消息（如蓝牙 iAP2 上车机的热点凭据 0x5703）的接收者；Wi-Fi 隧道不设。 */
    var onMessage: ((Frame) -> Unit)? = null
    private var traceCount = 0
    private var rxFrameCount = 0L
    private var txFrameCount = 0L
    private var activeProfile = "none"
    private var defaultProfile = "none"
    private var rx20480Count = 0L
    private var nowPlayingSentCount = 0L
    private var lastRxId: Int? = null
    private var lastQueuedId: Int? = null

    init {
        transport.resetListener = {
            mediaSession.reset()
            vehicleDataHandler.resetStatus()
            messageRouter = MessageRouter()
            vehicleMessenger = HudSubscriptions(logSink)
            eaSessions = TransferBuffer()
            // Identification starts again once the link is back in NORMAL.
            phase = "LINK"
            phaseDeadlineMillis = nowMillis + 15_000L
            authGate.active = false
            authGate.pendingMessages.clear()
            certificateAcked = false
            peerInfo = null
            peerDetectedSet.clear()
            nowPlayingSentCount = 0L
            hidHandler.authenticated = false
            hidHandler.flushDeferred()
            logSink("LINK hard reset")
        }
        transport.inboundTraceListener = { control, seq, ack, session, bytes ->
            logFrame("RX", control, seq, ack, session, bytes)
        }
        transport.outboundTraceListener = { control, seq, ack, session, bytes ->
            logFrame("TX", control, seq, ack, session, bytes)
        }
        transport.negotiatedListener = { negotiated ->
            logSink("LINK negotiated $negotiated")
        }
    }

    fun feedPeerBytes(bytes: ByteArray, nowEpochMillis: Long): ByteArray {
        if (failed) return ByteArray(0)
        if (bytes.isNotEmpty()) {
            val now = nowEpochMillis
            nowMillis = now
            if (!peerDetected) {
                peerDetected = true
                phaseDeadlineMillis = now + 15_000L
                transport.startNegotiation(now)
                logSink("LINK peer bytes=${bytes.size}; reply DETECT, await peer SYN")
            }
            transport.receive(bytes, now)
            return drainOutput(now)
        }
        return drainOutput(nowEpochMillis)
    }

    // Advances the link without new peer bytes and returns what is queued for the peer.
    fun drainOutput(now: Long): ByteArray {
        if (failed) return ByteArray(0)
        nowMillis = now
        hidHandler.flushDeferred()
        if (!peerDetected) {
            if (waitStartMillis == null) waitStartMillis = nowMillis
            if (nowMillis >= nextWaitLogMillis) {
                logSink(
                    "WAIT_PEER elapsed=${nowMillis - waitStartMillis!!}ms; no Wi-Fi iAP2 peer bytes; " +
                            "media session remains independent"
                )
                nextWaitLogMillis = nowMillis + 10_000L
            }
            return ByteArray(0)
        }
        transport.onTick(nowMillis)
        if (phase == "LINK" && transport.state == SessionState.NORMAL) {
            phase = "IDENTIFICATION"
            phaseDeadlineMillis = nowMillis + 15_000L
            sendMessage(0x1D00)
        }
        while (true) {
            val queued = transport.eventQueue.removeFirstOrNull() ?: break
            when (queued) {
                is BytesPayload -> for (message in messageRouter.decode(queued.bytes)) {
                    if (failed) continue
                    val messageId = message.messageId
                    lastRxId = messageId
                    if (messageId == 0x5000) rx20480Count++
                    val body = message.body
                    if (messageId == 0xA101) {
                        if (phase == "READY") {
                            receiveVehicleStatus(body)
                        }
                    } else if (!hidHandler.handleFrame(message) && !mediaSession.handleMessage(message)) {
                        if (authGate.handleMessage(message)) {
                            if (phase != "READY") {
                                logSink("DEFER phase=$phase id=0x${messageId.toString(16)} until authentication completes")
                            }
                        } else if (messageId == 0x1D01 && phase == "READY") {
                            val ident = PacketUtils.parseRecord(body)
                            authGate.updateDeviceProfile(ident.model, ident.manufacturer)
                            hidHandler.setDeclaredComponents(ident.hidComponents)
                            sendMessage(0x1D02)
                            negotiateVehicleFields(ident)
                            openEaSessions(ident)
                        } else {
                            if (phase != "READY" || peerDetectedSet.add(messageId)) {
                                logSink("RX phase=$phase id=0x${messageId.toString(16)} body=${body.size}B")
                            }
                            // 0x5200 and 0x5203 belong to the HUD subscriptions
                            if (messageId != 0x5200 && messageId != 0x5203) {
                                when (messageId) {
                                    0x1D01 -> if (phase == "IDENTIFICATION") {
                                        val ident = PacketUtils.parseRecord(body)
                                        peerInfo = ident
                                        authGate.updateDeviceProfile(ident.model, ident.manufacturer)
                                        hidHandler.setDeclaredComponents(ident.hidComponents)
                                        val certificateFirst = ident.isSendId(0xAA06) == true
                                        sendMessage(0x1D02)
                                        phase = "CERTIFICATE"
                                        phaseDeadlineMillis = nowMillis + 10_000L
                                        nextWaitLogDeadline = nowMillis + 2_000L
                                        logSink(
                                            "AUTH certificate request=" +
                                                (if (certificateFirst) "serial-first (peer declares AA06)"
                                                 else "direct (AA06 not declared)")
                                        )
                                        if (certificateFirst) sendMessage(0xAA00, PacketUtils.encodeParam(ByteArray(0), 0))
                                        else sendMessage(0xAA00)
                                    }
                                    0x1D03, 0xAA04 -> fail("peer rejected id=0x${messageId.toString(16)}")
                                    0xAA01 -> if (phase == "CERTIFICATE") {
                                        if (!PacketUtils.hasNonEmptyValue(body)) fail("empty certificate")
                                        else {
                                            phase = "CHALLENGE"
                                            phaseDeadlineMillis = nowMillis + 10_000L
                                            nextWaitLogDeadline = nowMillis + 2_000L
                                            val challenge = challengeSupplier()
                                            require(challenge.size == 32)
                                            sendMessage(0xAA02, PacketUtils.encodeParam(challenge, 0))
                                        }
                                    }
                                    0xAA03 -> if (phase == "CHALLENGE") {
                                        if (!PacketUtils.hasNonEmptyValue(body)) fail("empty challenge response")
                                        else {
                                            sendMessage(0xAA05)
                                            phase = "READY"
                                            logSink(
                                                "READY challenge response received; compatibility result only, " +
                                                    "certificate/signature not verified"
                                            )
                                            peerInfo?.let { openEaSessions(it) }
                                            val zone = TimeZone.getDefault()
                                            sendMessage(0x4E0C, PacketUtils.encodeNulString(0, deviceId))
                                            sendMessage(0x5702)
                                            // Request the peer's advertised A101 fields
                                            peerInfo?.let { negotiateVehicleFields(it) }
                                            sendMessage(0x4E0A, PacketUtils.encodeNulString(0, "zh"))
                                            sendMessage(0x4E09, PacketUtils.encodeNulString(0, deviceName))
                                            logSink("device name=$deviceName")
                                            // Epoch seconds, then the zone offset in minutes
                                            val seconds = System.currentTimeMillis() / 1000
                                            val zoneMinutes = zone.getOffset(System.currentTimeMillis()) / 60000
                                            val temp = PacketUtils.encodeU64(seconds) +
                                                PacketUtils.encodeParam(
                                                    byteArrayOf((zoneMinutes ushr 8).toByte(), zoneMinutes.toByte()),
                                                    1
                                                ) +
                                                PacketUtils.encodeByteParam(2, 0)
                                            sendMessage(0x4E0B, temp)
                                            hidHandler.onAuthenticated()
                                            mediaSession.active = true
                                            authGate.active = true
                                        }
                                    }
                                    0xEA03 -> {
                                        // The car's status of a session opened here (0: session id,
                                        // 1: status, 0 = open) confirms it.
                                        val status = PacketUtils.parseTlvList(body)
                                        val sessionId = status.firstOrNull { it.id == 0 }?.asUInt16List()?.firstOrNull()
                                        val code = status.firstOrNull { it.id == 1 }?.firstUInt8()
                                        if (sessionId != null && code == 0) eaSessions.confirm(sessionId)
                                        logSink("EA session=$sessionId status=$code all confirmed=${eaSessions.allComplete}")
                                    }
                                    0xAA06 -> if (phase == "CERTIFICATE" && !certificateAcked) {
                                        certificateAcked = true
                                        sendMessage(0xAA00)
                                    }
                                    else -> {
                                        onMessage?.invoke(message)
                                        if (ackOnlyIds.add(messageId)) {
                                            logSink("ACK-only id=0x${messageId.toString(16)} body=${body.size}B")
                                        }
                                    }
                                }
                            } else {
                                vehicleMessenger.handleSubscription(message)
                            }
                        }
                    }
                }
                is BinaryPayload -> mediaSession.handleArtworkStatus(queued.bytes, nowMillis)
                is StringPayload -> fail(queued.error ?: "link closed")
            }
        }
        if (phase == "CERTIFICATE" || phase == "CHALLENGE") {
            val pending = transport.sendQueue.size
            if (!failed && nowMillis >= nextWaitLogDeadline) {
                logSink(
                    "WAIT phase=$phase remaining=${(phaseDeadlineMillis - nowMillis).coerceAtLeast(
                        0L
                    )}ms " +
                            "pending=$pending outstanding=${transport.getAckBacklog()}" +
                            "; RTSP write/200 does not prove peer link acceptance"
                )
                nextWaitLogDeadline = nowMillis + 2_000L
            }
        }
        if (peerDetected && phase != "READY" && nowMillis > phaseDeadlineMillis) fail("phase=$phase timeout")

        if (phase == "READY" && !failed && transport.sendQueue.size == 0 &&
            (transport.isSendWindowOpen() || transport.getAckBacklog() < 8)
        ) {
            val pending = if (!authGate.active) {
                emptyList()
            } else {
                authGate.pendingMessages.values.flatten().also { authGate.pendingMessages.clear() }
            }
            for (message in pending) sendMessage(message.messageId, message.body)

            for (message in vehicleMessenger.buildFrames(nowMillis,
                    authFlagSupplier() == true, vehicleStateSupplier())) {
                sendMessage(message.messageId, message.body)
            }

            val maxPayload = (transport.negotiatedPayload?.maxLength ?: 0xFFFF) - 10
            val nowPlayingMessages =
                mediaSession.buildMessages(maxPayload, nowMillis, transport.findSessionId() != null)
            for (message in nowPlayingMessages) {
                when (message) {
                    is ArtworkChunk -> sendMessage(0x5001, message.bytes)
                    is ControlMessage -> if (!transport.sendData(message.bytes, nowMillis)) {
                        logSink("NOWPLAYING file packet not queued; optional artwork will expire")
                    }
                }
            }
        }
        // Send unaccompanied ACK only after media/queued messages: piggyback whenever possible.
        if (transport.ackPending) transport.sendFrame(null, transport.nextSeq, 64, 0)
        val output = transport.outboundBuffer
        val generated = output.toByteArray()
        output.reset()
        return generated
    }

    private fun receiveVehicleStatus(body: ByteArray) {
        val handler = vehicleDataHandler
        if (handler.requestedFields.isEmpty() || body.isEmpty()) return
        val parameters = PacketUtils.parseTlvList(body)
        var total = 0
        for (parameter in parameters) total += parameter.value.size + 4
        // Ignore bodies whose parameters do not cover the whole message
        if (total != body.size) return
        val grouped = parameters.filter { handler.requestedFields.contains(it.id) }.groupBy { it.id }
        val levels = handler.status.fuelRangesKm.toMutableMap()
        val flags = handler.status.fuelRangeWarnings.toMutableMap()
        for (field in VehicleField.entries) {
            val level = VehicleDataHandler.readInt(grouped, field.levelParameterId)
            if (level != null) levels[field.levelParameterId] = level.toInt()
            val flag = VehicleDataHandler.readFlag(grouped, field.flagParameterId)
            if (flag != null) flags[field.levelParameterId] = flag
        }
        val updated = Iap2VehicleStatus(
            VehicleDataHandler.readInt(grouped, 3)?.toInt() ?: handler.status.rangeKm,
            VehicleDataHandler.readInt(grouped, 4)?.let { it.toShort().toInt() } ?: handler.status.outsideTemperatureC,
            VehicleDataHandler.readFlag(grouped, 6) ?: handler.status.rangeWarning,
            levels,
            flags
        )
        if (updated != handler.status) {
            handler.logSink("VEHICLE A101 update $updated")
            handler.status = updated
            handler.onStatusChanged(updated)
        }
    }

    fun fail(reason: String) {
        if (!failed) logSink("FAILED $reason")
        failed = true
        transport.fail(reason)
    }

    fun phaseState(): String = when {
        failed -> "FAILED"
        !peerDetected && waitStartMillis?.let { nowMillis - it >= 15_000L } == true -> "WAIT_PEER_LONG"
        !peerDetected -> "WAIT_PEER"
        phase == "READY" -> "READY_PENDING"
        else -> phase
    }

    fun isReady() = phase == "READY" && !failed && transport.sendQueue.size == 0

    fun describePhase(): String {
        val state = phaseState()
        val pending = transport.sendQueue.size
        val outstanding = transport.getAckBacklog()
        return "phase=$state pending=$pending outstanding=$outstanding " +
                "rx_frames=$rxFrameCount tx_frames=$txFrameCount " +
                "$activeProfile $defaultProfile " +
                "rx_6800=${hidHandler.starts} rx_6802=${hidHandler.reports} " +
                "hid_parsed=${hidHandler.parsed} hid_edges=${hidHandler.edges} " +
                "rx_5000=$rx20480Count queued_5001=$nowPlayingSentCount " +
                "last_rx_csm=${lastRxId?.let { "0x${it.toString(16)}" } ?: "none"} " +
                "last_queued_csm=${lastQueuedId?.let { "0x${it.toString(16)}" } ?: "none"}; " +
                "link output/queue only, RTSP acceptance separate"
    }

    fun sendMessage(messageId: Int, vararg payloads: ByteArray) {
        if (failed) return
        val body = payloads.fold(ByteArray(0)) { acc, bytes -> acc + bytes }
        val message = PacketUtils.wrapMessage(body, messageId)
        val negotiated = transport.negotiatedPayload

        val maxPayload = (negotiated?.maxLength ?: 0xFFFF) - 10
        if (maxPayload <= 0) {
            fail("invalid negotiated payload limit")
            return
        }

        var offset = 0
        while (offset < message.size && !failed) {
            val end = minOf(message.size, offset + maxPayload)
            if (!transport.sendControl(message.copyOfRange(offset, end), nowMillis, true)) {
                fail("link refused id=0x${messageId.toString(16)}")
            }
            offset = end
        }

        if (!failed) {
            lastQueuedId = messageId
            if (messageId == 0x5001) nowPlayingSentCount++
            logSink(
                "QUEUED phase=$phase id=0x${messageId.toString(16)} body=${body.size}B " +
                    "pending=${transport.sendQueue.size} outstanding=${transport.getAckBacklog()}"
            )
        }
    }

    fun negotiateVehicleFields(identification: Identification) {
        val handler = vehicleDataHandler
        // Only range (3), outside temperature (4), range warning (6) and ids 9..16 are requested
        val fields: List<Int> = if (identification.isReceiveId(0xA100) == true &&
            identification.isSendId(0xA101) == true
        ) {
            identification.vehicleStatusFields
                .filter { it == 3 || it == 4 || it == 6 || it in 9..16 }
                .toList()
        } else {
            emptyList()
        }
        var request: ByteArray? = null
        if (fields != handler.requestedFields) {
            handler.resetStatus()
            handler.requestedFields = fields
            if (fields.isNotEmpty()) handler.logSink("VEHICLE A100 requested fields=$fields")
            request = fields.takeIf { it.isNotEmpty() }?.fold(ByteArray(0)) { acc, id ->
                acc + PacketUtils.encodeParam(ByteArray(0), id)
            }
        }
        if (request != null) sendMessage(0xA100, request)
    }

    /** Once identified, opens an EA session (0xEA00) for each protocol the car declared, if the head-unit profile asks for them. */
    private fun openEaSessions(identification: Identification) {
        if (!HeadUnitCatalog.current.openEaSessions) return
        for (protocol in identification.eaProtocols) {
            sendMessage(0xEA00, eaSessions.nextFrame(protocol.protocolId, protocol.name))
        }
    }

    fun logFrame(
        direction: String, control: Int, sequence: Int, ack: Int, session: Int, bytes: Int
    ) {
        if (direction == "RX") {
            rxFrameCount++
            activeProfile = "rx_seq=$sequence rx_ack=$ack rx_session=$session rx_bytes=$bytes"
        } else {
            txFrameCount++
            defaultProfile = "tx_seq=$sequence tx_ack=$ack tx_session=$session tx_bytes=$bytes"
        }
        traceCount++
        if (traceCount <= 128) {
            logSink("LINK $direction ctl=0x${control.toString(16)} seq=$sequence " +
                "ack=$ack session=$session bytes=$bytes")
        } else if (traceCount == 129) {
            logSink("LINK trace limit reached; terminal summary continues counting all frames")
        }
    }
}
