/*
 * Runs one framed link session over a byte stream, driven entirely by the caller. receive parses
 * handshakes and checksummed packets out of inbound bytes. sendFrame and the send methods write
 * framed bytes into outboundBuffer, and onTick drives retries and timeouts from a caller-supplied
 * clock. The session moves from IDLE through NEGOTIATING to NORMAL by exchanging
 * SynchronizationPayload frames, and fail makes it DEAD, after which sending and receiving stop.
 * In NORMAL, queued packets go out under a sliding window of 8-bit sequence numbers;
 * unacknowledged packets stay in inFlight for retransmission. The caller drains eventQueue and
 * outboundBuffer and sets negotiationDeadline and syncDeadline to start the retry loops.
 */
package app.iap2

import app.bluetooth2.PacketUtils
import app.io.InboundBuffer
import java.io.ByteArrayOutputStream

/**
 * localMaxOutgoing becomes the send window once a peer synchronization request is answered (see
 * negotiateWith). Until then the window is defaultMaxOutgoing.
 */
class ProtocolSession(
    private val localMaxOutgoing: Int = 127,
    /** If false, ACKs are sent immediately. If true, they are only marked as pending. */
    private val deferAcks: Boolean = false
) {
    /**
     * Window used before any peer request has been answered, and the fallback wherever no payload
     * is negotiated.
     */
    private val defaultMaxOutgoing = 4
    /**
     * Added to the current time to give each sent packet its retransmission deadline. It is also
     * advertised in our own synchronization request.
     */
    private val retransmissionTimeoutMillis = 4000L
    /**
     * A packet that is not a flow packet fails the session on the timeout after its fourth resend.
     */
    private val maxRetransmissions = 4

    /**
     * Only fail sets DEAD, and receive, sendFrame, sendControl and onTick all return early in that
     * state.
     */
    var state = SessionState.IDLE

    /**
     * Starts at 99, so our synchronization request carries 99 and the first counted frame carries
     * 100. It wraps with and 0xff, so 255 + 1 gives 0.
     */
    var nextSeq = 99
        private set
    // peer sequence number of the last synchronization request that was answered
    private var peerSequence: Int? = null
    // sequence number used for the answer to that request
    private var syncAckSequence = 0
    // last sequence number received from the peer, sent back as acknowledgement
    private var peerAcknowledged = 0
    // last sequence number acknowledged by the peer
    private var sequencePosition: Int? = null
    /**
     * Taken from the peer's session descriptor of kind 0; getDefaultWindow falls back to 10 while
     * this is null.
     */
    private var defaultSessionId: Int? = null
    /**
     * Set only when deferAcks is true, in place of sending an ACK frame. sendFrame clears it
     * whenever it writes a frame with the 0x40 flag.
     */
    var ackPending = false
    /**
     * While false, handshake frames are skipped even in NEGOTIATING; it is set by startNegotiation
     * or by a handshake received in NORMAL.
     */
    private var negotiationStarted = false

    /**
     * Send window used when deferAcks is false; negotiateWith replaces it with localMaxOutgoing.
     */
    private var outgoingLimit = defaultMaxOutgoing

    /**
     * Sent packets that need an ACK, each tagged with its sequence in group. ACK processing and
     * retransmission timeouts remove them.
     */
    private val inFlight = ArrayList<OutboundPacket>()
    /**
     * Packets waiting for the send window. sendData refuses to add to it once it holds 8.
     */
    val sendQueue = ArrayDeque<OutboundPacket>()

    /**
     * Counts data frames for unnegotiated sessions. Only the first five reach eventListener, and
     * nothing resets the count.
     */
    private var errorCount = 0

    // deadlines
    var negotiationDeadline: Long? = null
    /**
     * Set by the caller to start synchronization retries; onTick then re-arms it every 500 ms
     * while negotiating, and completeNegotiation clears it.
     */
    var syncDeadline: Long? = null
    /**
     * Earliest time at which the oldest in-flight packet should be resent, or null when nothing is
     * waiting.
     */
    private var retransmissionDeadline: Long? = null
    // last time a handshake was answered
    private var negotiationSentMillis: Long? = null

    // listeners
    var resetListener: (() -> Unit)? = null
    /**
     * Called only for the first synchronization payload accepted from the peer's request, not for
     * repeats.
     */
    var negotiatedListener: ((SynchronizationPayload) -> Unit)? = null
    /**
     * Receives the session id and body of data frames addressed to an unknown session.
     */
    var eventListener: ((Int, ByteArray) -> Unit)? = null
    /**
     * Arguments are control, sequence, acknowledge number, session id and body length. They are
     * reported before any checks on the frame's content.
     */
    var inboundTraceListener: ((Int, Int, Int, Int, Int) -> Unit)? = null
    /**
     * Same argument order as the inbound listener. The acknowledge value is peerAcknowledged at
     * the time of sending.
     */
    var outboundTraceListener: ((Int, Int, Int, Int, Int) -> Unit)? = null

    // bytes waiting to be written to the link
    val outboundBuffer = ByteArrayOutputStream()

    /**
     * Latest synchronization payload accepted from the peer. Its maxLength and maxOutgoing bound
     * sends, and its being non-null is what allows ACK and data processing.
     */
    var negotiatedPayload: SynchronizationPayload? = null
        private set
    // first synchronization payload received from the peer
    private var peerSyncPayload: SynchronizationPayload? = null
    /**
     * Updated on every sent frame, so any outgoing traffic pushes back the ACK deadline in
     * computeDeadline.
     */
    private var lastActivityMillis = 0L
    // latest time supplied by the caller
    private var clockMillis = 0L

    /**
     * Holds partial frames between receive calls; its capacity is the largest frame receive can
     * hold.
     */
    private val inboundBuffer = InboundBuffer()
    /**
     * Capped at 256 entries: data arriving when it is full fails the session. fail leaves a single
     * StringPayload with the reason in it.
     */
    val eventQueue = ArrayDeque<InboundEvent>()

    // Moves an idle session into negotiation
    fun startNegotiation(now: Long) {
        // Repeated calls, or calls after negotiation has begun, have no effect.
        if (state != SessionState.IDLE) return

        state = SessionState.NEGOTIATING
        negotiationStarted = true
        lastActivityMillis = now
    }

    // RECEIVE FRAMES (handshake + packets)
    fun receive(bytes: ByteArray, now: Long) {
        // A dead session ignores input entirely, so no bytes are buffered after failure.
        if (state == SessionState.DEAD) return
        // Stored so that sendFrame can stamp lastActivityMillis with the time of this call.
        clockMillis = now
        var offset = 0
        // Input is copied in chunks no larger than the free buffer space, and each chunk is fully
        // parsed before the next one is copied.
        while (offset < bytes.size && state != SessionState.DEAD) {
            // Move unread bytes to the front of the buffer
            val buf = inboundBuffer.buffer as ByteArray
            val readPosition = inboundBuffer.position
            // Compacts the buffer so that all free space is at the end before new bytes are
            // appended.
            if (readPosition != 0) {
                val filled = inboundBuffer.length
                if (readPosition < filled) {
                    System.arraycopy(buf, readPosition, buf, 0, filled - readPosition)
                }
                inboundBuffer.length -= inboundBuffer.position
                inboundBuffer.position = 0
            }

            val space = buf.size - inboundBuffer.length
            // The unread bytes already fill the whole buffer without forming a complete frame, so
            // no further progress is possible.
            if (space == 0) {
                fail("inbound frame exceeds limit")
                return
            }
            val inputRemaining = bytes.size - offset
            val copyCount = minOf(space, inputRemaining)
            System.arraycopy(bytes, offset, buf, inboundBuffer.length, copyCount)
            offset += copyCount
            inboundBuffer.length += copyCount

            while (true) {
                val available = inboundBuffer.length - inboundBuffer.position
                val idx = inboundBuffer.position

                // Any pair of bytes other than ff 5a enters the handshake path. With fewer than 2
                // bytes available, control falls to the packet path, which then waits for more
                // input.
                if (available >= 2 && (buf[idx] != 0xFF.toByte() || buf[idx + 1] != 0x5A.toByte())) {
                    // --- Link handshake (ff 55) ---
                    if ((state != SessionState.NORMAL && (!negotiationStarted || state != SessionState.NEGOTIATING))
                        || buf[idx] != 0xFF.toByte()
                        || buf[idx + 1] != 0x55.toByte()
                    ) {
                        // Bytes that cannot start an acceptable handshake are dropped one at a
                        // time, so the parser resynchronizes on the next candidate start.
                        inboundBuffer.consume(1)
                        continue
                    }
                    // Waits for the full 6-byte handshake before comparing, leaving the partial
                    // bytes in the buffer.
                    if (available < 6) break
                    val hdr = buf.copyOfRange(idx, idx + 6)
                    if (!hdr.contentEquals(HANDSHAKE)) {
                        inboundBuffer.consume(1)
                        continue
                    }
                    inboundBuffer.consume(6)

                    // A handshake during NORMAL restarts the session. Sequence state, window,
                    // deadlines and all queues are cleared before resetListener runs, so the
                    // listener sees a fresh session.
                    if (state == SessionState.NORMAL) {
                        state = SessionState.NEGOTIATING
                        negotiationStarted = true
                        negotiatedPayload = null
                        peerSyncPayload = null
                        defaultSessionId = null
                        nextSeq = 99
                        sequencePosition = null
                        peerAcknowledged = 0
                        peerSequence = null
                        syncAckSequence = 0
                        outgoingLimit = defaultMaxOutgoing

                        negotiationDeadline = null
                        syncDeadline = null
                        retransmissionDeadline = null
                        ackPending = false
                        negotiationSentMillis = null

                        lastActivityMillis = now

                        inFlight.clear()
                        sendQueue.clear()
                        eventQueue.clear()
                        outboundBuffer.reset()

                        resetListener?.invoke()
                    }
                    // Handshake replies are throttled to one per 250 ms. For example, handshakes
                    // arriving at 1000 and 1100 produce a single reply, and one arriving at 1250
                    // gets another.
                    if (negotiationSentMillis == null || now - negotiationSentMillis!! >= 250) {
                        enqueueBytes(HANDSHAKE)
                        negotiationSentMillis = now
                    }
                } else {
                    // --- Packet (ff 5a) ---
                    val syncFrameHeaderLength = 9
                    if (available < syncFrameHeaderLength) break

                    val header = buf.copyOfRange(idx, idx + syncFrameHeaderLength)
                    // A bad header checksum is treated as a false start, so the scan moves forward
                    // by one byte.
                    if (!ManufacturerInfo.isChecksumValid(header)) {
                        inboundBuffer.consume(1)
                        continue
                    }

                    // Total frame length, header included. A value below 9 cannot be a frame and
                    // is skipped like a bad checksum.
                    val totalLength = PacketUtils.readUint16(header, 2)
                    if (totalLength < syncFrameHeaderLength) {
                        inboundBuffer.consume(1)
                        continue
                    }

                    // A frame that is only partly received stays in the buffer until later input
                    // completes it.
                    if (inboundBuffer.length - inboundBuffer.position < totalLength) break

                    val start = inboundBuffer.position
                    val frameBytes = buf.copyOfRange(start, start + totalLength)
                    inboundBuffer.consume(totalLength)

                    // The body includes its trailing checksum byte. For a 15-byte frame, bytes 9
                    // to 14 form the body and byte 14 is the checksum.
                    val bodyBytes = frameBytes.copyOfRange(syncFrameHeaderLength, totalLength)
                    // The whole frame is already consumed, so a bad body drops only this frame.
                    if (bodyBytes.isNotEmpty() && !ManufacturerInfo.isChecksumValid(bodyBytes)) {
                        continue
                    }

                    // Strips the checksum byte. A frame with no body yields null, which marks a
                    // pure control frame.
                    val body = if (bodyBytes.isEmpty()) null else bodyBytes.copyOf(bodyBytes.size - 1)
                    val control = frameBytes[4].toInt() and 0xff
                    val sequence = frameBytes[5].toInt() and 0xff
                    val acknowledgeNumber = frameBytes[6].toInt() and 0xff
                    val sessionId = frameBytes[7].toInt() and 0xff

                    // TRACE: notify listener
                    inboundTraceListener?.invoke(control, sequence, acknowledgeNumber, sessionId, body?.size ?: 0)

                    // The 0x10 flag from the peer ends the session.
                    if ((control and 0x10) != 0) {
                        fail("peer sent reset")
                    } else {
                        val syncFlag = control and 0x80
                        // Process and fill negotiation fields
                        if (syncFlag != 0) {
                            val sync = parseSyncPayload(body ?: ByteArray(0))
                            // With the 0x40 flag clear, this is the peer's own request to answer.
                            // With it set, it is the peer's answer to our request.
                            val validPeer = (control and 0x40) == 0
                            // Only the first accepted request sets peerSyncPayload, but every
                            // accepted request replaces negotiatedPayload.
                            if (sync != null && validPeer && state == SessionState.NEGOTIATING) {
                                val wasLocalAbsent = peerSyncPayload == null
                                negotiatedPayload = sync
                                if (wasLocalAbsent) {
                                    peerSyncPayload = sync
                                }

                                val session = sync.sessions.find { it.kind == 0 }
                                if (session != null) {
                                    defaultSessionId = session.id
                                }
                                peerAcknowledged = sequence
                                // answer the peer's request; a repeated request gets the same sequence number
                                if (peerSequence == null || peerSequence != sequence) {
                                    nextSeq = (nextSeq + 1) and 0xff
                                    val outgoing = nextSeq
                                    val ack = negotiateWith(sync).toBytes()
                                    // The reply carries both the 0x80 and 0x40 flags (0xC0) and
                                    // the peer's values, with maxOutgoing replaced by our own
                                    // limit.
                                    sendFrame(ack, outgoing, 0xC0, 0)
                                    peerSequence = sequence
                                    syncAckSequence = outgoing
                                } else {
                                    val ack = negotiateWith(sync).toBytes()
                                    sendFrame(ack, syncAckSequence, 0xC0, 0)
                                }

                                // notify sync event listeners
                                if (wasLocalAbsent) {
                                    negotiatedListener?.invoke(sync)
                                }
                            } else if (sync != null && !validPeer && peerSyncPayload == null && state == SessionState.NEGOTIATING) {
                                negotiatedPayload = sync
                                peerSyncPayload = sync

                                val session = sync.sessions.find { it.kind == 0 }
                                if (session != null) {
                                    defaultSessionId = session.id
                                }
                                peerAcknowledged = sequence

                                completeNegotiation(now)
                            }
                        }

                        val ackFlag = control and 0x40
                        // Any acknowledgement received once a payload is negotiated also completes
                        // negotiation, if it is still pending.
                        if (ackFlag != 0 && negotiatedPayload != null) {
                            completeNegotiation(now)
                            // The window in sendQueuedPackets is measured from this acknowledged
                            // sequence.
                            sequencePosition = acknowledgeNumber
                            // Entries within the window plus 10 behind the ACK count as covered.
                            // For example, with an ACK of 10 and a limit of 14, group 8 gives
                            // (10-8) and 0xff = 2 and is removed, while group 12 gives 254 and
                            // stays.
                            val windowSize = negotiatedPayload?.maxOutgoing ?: defaultMaxOutgoing
                            val limit = windowSize + 10
                            // drop packets covered by this acknowledgement
                            inFlight.removeAll { packet -> ((acknowledgeNumber - packet.group) and 0xff) < limit }
                            // Re-arms the retransmission timer for the oldest remaining packet, or
                            // clears it when nothing is in flight.
                            retransmissionDeadline = inFlight.minOfOrNull { entry -> entry.updateTimestamp }
                            sendQueuedPackets(now)
                        }

                        // Process data message
                        if (body != null && ackFlag != 0 && syncFlag == 0 && (control and 0x20) == 0 && negotiatedPayload != null) {

                            // Data on the control session also completes negotiation if it is
                            // still pending.
                            if (sessionId == getDefaultWindow()) {
                                completeNegotiation(now)
                            }

                            // Accepts only sequences ahead of the last one taken, within the
                            // window plus 10. A repeat (delta 0) or a far jump is acknowledged but
                            // not delivered. For example, with the last sequence at 250 and a new
                            // one of 3, delta is 9.
                            val delta = (sequence - peerAcknowledged) and 0xff
                            val maxAllowed = (negotiatedPayload?.maxOutgoing ?: defaultMaxOutgoing) + 10

                            if (delta != 0 && delta <= maxAllowed) {
                                peerAcknowledged = sequence
                                var unknownSession = false
                                // Frames for a session other than the control session and the
                                // negotiated data session are counted, reported and acknowledged,
                                // but not queued.
                                if (sessionId != getDefaultWindow()) {
                                    val maybeIapSession = findSessionId() // data session, if negotiated
                                    if (maybeIapSession == null || sessionId != maybeIapSession) {

                                        errorCount++
                                        if (errorCount <= 5) {
                                            eventListener?.invoke(sessionId, body)
                                        }

                                        sendAck()
                                        unknownSession = true
                                    }
                                }

                                if (!unknownSession) {
                                    // Overflow check before enqueueing
                                    if (eventQueue.size >= 256) {
                                        fail("event queue overflow")
                                    } else {
                                        // Control-session bodies become BytesPayload and
                                        // data-session bodies become BinaryPayload.
                                        val event = if (sessionId == getDefaultWindow()) {
                                            BytesPayload(body)
                                        } else {
                                            BinaryPayload(body)
                                        }
                                        eventQueue.addLast(event)
                                        sendAck()
                                    }
                                }
                            } else {
                                // ACK out-of-sequence packet without enqueueing
                                sendAck()
                            }
                        }
                    }
                }

                // fail may have been called inside this frame, so parsing stops instead of reading
                // more frames.
                if (state == SessionState.DEAD) break
            }
        }
    }

    private fun enqueueBytes(bytes: ByteArray): Boolean {
        // Once dead, writes are dropped. The return value lets onTick re-arm the handshake timer
        // only when something was written.
        if (state == SessionState.DEAD) return false
        outboundBuffer.write(bytes)
        return true
    }

    fun sendFrame(payload: ByteArray?, seq: Int, control: Int, sessionId: Int) {
        if (state == SessionState.DEAD) return

        // Any frame with the 0x40 flag carries the current peerAcknowledged, so it satisfies a
        // pending deferred ACK.
        if ((control and 0x40) != 0) {
            ackPending = false
        }

        // TRACE: notify listener
        outboundTraceListener?.invoke(control, seq, peerAcknowledged, sessionId, payload?.size ?: 0)

        val headerLength = 9
        val payloadLength = payload?.size ?: 0
        // A payload adds its own length plus one checksum byte. For example, 5 payload bytes give
        // 9 + 5 + 1 = 15, and a null payload gives exactly 9.
        val packetLength = headerLength + payloadLength + if (payload == null) 0 else 1

        val packet = ByteArray(packetLength)
        packet[0] = 0xFF.toByte()
        packet[1] = 0x5A.toByte()
        // The length is written big-endian in bytes 2 and 3, and the sequence and ACK are
        // truncated to 8 bits.
        packet[2] = (packetLength shr 8).toByte()
        packet[3] = packetLength.toByte()
        packet[4] = control.toByte()
        packet[5] = seq.toByte()
        packet[6] = peerAcknowledged.toByte()
        packet[7] = sessionId.toByte()

        var sum = 0
        for (i in 0 until 8) sum += packet[i].toInt() and 0xff
        // The checksum is chosen so that bytes 0 to 8 sum to 0 modulo 256. For example, a header
        // sum of 0x1F3 gives (-0x1F3) and 0xff = 0x0D.
        packet[8] = (((-sum) and 0xff)).toByte()

        if (payload != null) {
            payload.copyInto(packet, headerLength)
            var payloadSum = 0
            for (byte in payload) {
                payloadSum += byte.toInt() and 0xff
            }
            // Same scheme for the payload. An empty but non-null payload still gets a checksum
            // byte of 0.
            packet[packetLength - 1] = (((-payloadSum) and 0xff)).toByte()
        }

        lastActivityMillis = clockMillis
        enqueueBytes(packet)
    }
    private fun parseSyncPayload(payload: ByteArray?): SynchronizationPayload? {
        // A payload is rejected unless it is at least 10 bytes long and its first byte is 1. The
        // fixed fields occupy bytes 0 to 9, in the layout written by
        // SynchronizationPayload.toBytes.
        if (payload == null || payload.size < 10 || (payload[0].toInt() and 0xff) != 1) return null
        val sessions = ArrayList<SessionDescriptor>()
        var index = 10
        // Session descriptors are read as 3-byte groups after the fixed part, and trailing bytes
        // short of a group are ignored. For example, a 17-byte payload gives two descriptors, and
        // byte 16 is dropped.
        while (index + 3 <= payload.size) {
            sessions.add(
                SessionDescriptor(
                    payload[index].toInt() and 0xff,
                    payload[index + 1].toInt() and 0xff,
                    payload[index + 2].toInt() and 0xff
                )
            )
            index += 3
        }
        return SynchronizationPayload(
            maxOutgoing = payload[1].toInt() and 0xff,
            maxLength = PacketUtils.readUint16(payload, 2),
            retransmissionTimeoutMillis = PacketUtils.readUint16(payload, 4),
            acknowledgementTimeoutMillis = PacketUtils.readUint16(payload, 6),
            maxRetransmissions = payload[8].toInt() and 0xff,
            maxAcknowledgements = payload[9].toInt() and 0xff,
            sessions = sessions
        )
    }

    private fun sendSyncRequest() {
        // The millisecond timeout is clamped to what fits in the 16-bit field of the payload.
        val retransmitTimeout = retransmissionTimeoutMillis.toInt().coerceIn(0, 65535)
        val sessions = listOf(
            SessionDescriptor(10, 0, 2),
            SessionDescriptor(11, 2, 1),
            SessionDescriptor(12, 1, 2)
        )
        val payload = SynchronizationPayload(
            maxOutgoing = defaultMaxOutgoing, maxLength = 65535, retransmissionTimeoutMillis = retransmitTimeout,
            acknowledgementTimeoutMillis = 1000, maxRetransmissions = maxRetransmissions, maxAcknowledgements = 3,
            sessions = sessions
        )
        // Sent with the 0x80 flag only, and with nextSeq unchanged, so every retry of the request
        // carries the same sequence.
        sendFrame(payload.toBytes(), nextSeq, 0x80, 0)
    }

    fun sendData(payload: ByteArray, now: Long): Boolean {
        // Data can only go out once the peer has offered a suitable data session.
        val dataSessionId = findSessionId()
        if (dataSessionId == null) return false
        // Leaves 10 bytes for framing. For example, a negotiated maxLength of 65535 allows
        // payloads of 2 to 65525 bytes.
        val maxPayloadSize = (negotiatedPayload?.maxLength ?: 0) - 10
        if (state != SessionState.NORMAL) return false
        if (payload.size !in 2..maxPayloadSize) return false
        // Returns false instead of queueing without limit; the caller is expected to retry later.
        if (sendQueue.size >= 8) return false

        // flow marks this packet so that a timeout drops it after one resend instead of failing
        // the session.
        sendQueue.addLast(
            OutboundPacket(
                payload = payload.copyOf(payload.size),
                requiresAck = true,
                sessionId = dataSessionId,
                flow = true
            )
        )
        sendQueuedPackets(now)
        return true
    }
    fun findSessionId(): Int? {
        val payload = negotiatedPayload ?: return null
        val found = payload.sessions.find {
            // Chooses the first descriptor with kind 1 and version 2 that is not the control
            // session and has an id that fits in one byte.
            it.kind == 1 && it.version == 2 && it.id != getDefaultWindow() && it.id in 1..255
        }
        return found?.id
    }

    fun sendControl(payload: ByteArray, now: Long, requiresAck: Boolean): Boolean {
        if (state == SessionState.DEAD) return false

        val negotiated = negotiatedPayload
        // Before negotiation, the limit is 65535 - 10.
        val maxPayload = (negotiated?.maxLength ?: 65535) - 10

        // An oversized control payload fails the whole session, unlike sendData, which just
        // returns false.
        if (maxPayload <= 0 || payload.size > maxPayload) {
            fail("control payload ${payload.size} exceeds negotiated limit $maxPayload")
            return false
        }
        sendQueue.addLast(
            OutboundPacket(
                payload = payload.copyOf(payload.size),
                requiresAck = requiresAck,
                sessionId = null,
                flow = false
            )
        )
        sendQueuedPackets(now)
        return true
    }

    fun onTick(now: Long) {
        if (state == SessionState.DEAD) return
        clockMillis = now
        // Handshake retry
        val negotiationDue = negotiationDeadline
        // Each due deadline is cleared first and re-armed only while its condition still holds, so
        // a timer stops by itself once the state moves on.
        if (negotiationDue != null && negotiationDue <= now) {
            negotiationDeadline = null
            if (state == SessionState.NEGOTIATING) {
                if (enqueueBytes(HANDSHAKE)) {
                    negotiationDeadline = now + 1000
                }
            }
        }
        // Synchronization retry
        val syncDue = syncDeadline
        if (syncDue != null && syncDue <= now) {
            syncDeadline = null
            if (state == SessionState.NEGOTIATING) {
                // Once the peer's payload is known, only the ACK is repeated; otherwise our own
                // request is resent.
                if (peerSyncPayload != null) {
                    sendAck()
                } else {
                    sendSyncRequest()
                }
                syncDeadline = now + 500
            }
        }
        // Retransmission timeout
        val retransmitDue = retransmissionDeadline
        if (retransmitDue != null && retransmitDue <= now) {
            retransmissionDeadline = null
            if (state == SessionState.NORMAL) {
                // Only the packet with the earliest deadline is handled per tick, and its deadline
                // is pushed one timeout ahead.
                val packet = inFlight.minByOrNull { it.updateTimestamp }
                if (packet != null) {
                    packet.updateTimestamp = retransmissionTimeoutMillis + now
                    packet.flush += 1
                    // A flow packet is resent on its first timeout and silently dropped on its
                    // second. Other packets are resent until flush exceeds maxRetransmissions,
                    // which fails the session.
                    if (packet.flow && packet.flush > 1) {
                        inFlight.remove(packet)
                        retransmissionDeadline = inFlight.minOfOrNull { it.updateTimestamp }
                    } else if (packet.flush > maxRetransmissions) {
                        fail("packet ${packet.group} not acknowledged")
                    } else {
                        val sessionId = packet.sessionId ?: getDefaultWindow()
                        sendFrame(packet.payload, packet.group, 0x40, sessionId)
                        retransmissionDeadline = inFlight.minOfOrNull { it.updateTimestamp }
                    }
                }
            }
        }
        // send an acknowledgement once the acknowledgement timeout has passed
        if (state == SessionState.NORMAL) {
            // In non-deferred mode, this sends an ACK whenever no frame has gone out for the
            // acknowledgement timeout, so it also keeps an idle link active.
            val deadline = computeDeadline()
            if (deadline != null && deadline <= now) {
                sendAck()
            }
        }
    }
    // Switches to NORMAL once a synchronization payload is known
    private fun completeNegotiation(now: Long) {
        // Both the payload and the NEGOTIATING state are required, so repeated calls after
        // switching have no effect.
        if (state != SessionState.NEGOTIATING || negotiatedPayload == null) return
        state = SessionState.NORMAL
        negotiationDeadline = null
        syncDeadline = null
        lastActivityMillis = now
        // Flushes anything queued during negotiation as soon as the session becomes usable.
        sendQueuedPackets(now)
    }
    private fun sendQueuedPackets(now: Long) {
        clockMillis = now
        if (state != SessionState.NORMAL) return
        val negotiated = negotiatedPayload

        // In deferred mode, the window is the peer's maxOutgoing clamped to 1 to 127; otherwise it
        // is outgoingLimit.
        val window = if (deferAcks) (negotiated?.maxOutgoing ?: defaultMaxOutgoing).coerceIn(
            1, 127) else outgoingLimit
        while (sendQueue.isNotEmpty()) {
            // The window only applies once an ACK position is known. In passive mode, the queue
            // always drains completely.
            if (!isPassive() && sequencePosition != null && getAckBacklog() >= window) break
            val packet = sendQueue.removeFirst()
            nextSeq = (nextSeq + 1) and 0xff
            val sequence = nextSeq
            // Sequence and deadline are stored on the packet so that ACK removal and
            // retransmission can find it later.
            packet.group = sequence
            packet.updateTimestamp = retransmissionTimeoutMillis + now
            val sessionId = packet.sessionId ?: getDefaultWindow()
            sendFrame(packet.payload, sequence, 0x40, sessionId)
            // Packets that need no ACK are sent once and never tracked.
            if (!packet.requiresAck) continue

            // If the peer allows no retransmissions, nothing is tracked. Outside deferred mode the
            // ACK position also jumps to the new sequence, so the backlog stays at zero.
            if (negotiated != null && negotiated.maxRetransmissions <= 0) {
                if (!deferAcks) sequencePosition = nextSeq
                continue
            }

            inFlight.add(packet)
            // Set to the deadline of the packet just added.
            retransmissionDeadline = packet.updateTimestamp
        }

    }
    // number of sent packets not yet acknowledged by the peer
    fun getAckBacklog(): Int {
        val position = sequencePosition ?: return 0
        // The distance is taken modulo 256. For example, nextSeq 3 with position 254 gives (3-254)
        // and 0xff = 5.
        return (nextSeq - position) and 0xff
    }

    /** True while another packet may go out now, by the same window sendQueuedPackets uses. */
    fun isSendWindowOpen(): Boolean {
        val window = if (deferAcks) (negotiatedPayload?.maxOutgoing ?: defaultMaxOutgoing).coerceIn(1, 127) else outgoingLimit
        return state == SessionState.NORMAL && (isPassive() || sequencePosition == null || getAckBacklog() < window)
    }

    private fun computeDeadline(): Long? {
        // Deferred mode never schedules ACKs from onTick; the caller acts on ackPending instead.
        if (deferAcks) return null
        if (state != SessionState.NORMAL) return null
        // The peer's acknowledgement timeout is clamped to 100 to 10000 ms. For example, a
        // negotiated 0 becomes 100, so the ACK is due 100 ms after the last frame.
        val delay = (negotiatedPayload?.acknowledgementTimeoutMillis ?: 1000).coerceIn(100, 10000)
        return lastActivityMillis + delay
    }

    // Session id used for control traffic, 10 until the peer names one
    fun getDefaultWindow(): Int {
        return defaultSessionId ?: 10
    }

    fun isPassive(): Boolean {
        // Passive mode requires deferred ACKs, NORMAL state, and a peer payload with all four
        // timing and count fields at 0. In this mode, no ACKs are produced and the send window is
        // ignored.
        return negotiatedPayload?.let { payload ->
            deferAcks && state == SessionState.NORMAL
                    && payload.retransmissionTimeoutMillis == 0 && payload.acknowledgementTimeoutMillis == 0 && payload.maxRetransmissions == 0 && payload.maxAcknowledgements == 0
        } ?: false
    }

    private fun sendAck() {
        if (isPassive()) return
        if (deferAcks) {
            ackPending = true
        } else {
            // The ACK frame has no payload and carries nextSeq without advancing it, so it uses no
            // sequence number.
            sendFrame(null, nextSeq, 0x40, 0)
        }
    }

    private fun negotiateWith(payload: SynchronizationPayload): SynchronizationPayload {
        // The peer's own maxOutgoing is not consulted: our window and our reply both use
        // localMaxOutgoing.
        val limit = localMaxOutgoing
        outgoingLimit = limit
        return payload.copy(maxOutgoing = limit)
    }

    fun fail(reason: String) {
        // Only the first reason is recorded; later calls leave the session untouched.
        if (state == SessionState.DEAD) return
        state = SessionState.DEAD
        negotiationDeadline = null
        syncDeadline = null
        retransmissionDeadline = null
        outboundBuffer.reset()
        eventQueue.clear()
        sendQueue.clear()
        ackPending = false
        // Added after the queues are cleared, so the reason is the only event left for the caller
        // to read.
        eventQueue.add(StringPayload(reason))
    }

    companion object {
        // Link handshake sent and expected on the wire
        @JvmField
        val HANDSHAKE = byteArrayOf(-1, 85, 2, 0, -18, 16)
    }
}
