/*
 * Drives a now-playing metadata and artwork exchange: handleMessage reacts to 0x5000 start and
 * 0x5002 stop messages, handleArtworkStatus to two-byte file-transfer status replies, and
 * buildMessages is polled with free link space and the current time to return update bodies
 * (ArtworkChunk) and file-transfer datagrams (ControlMessage). Nothing is sent while active is
 * false, and metadata only after a start. Artwork goes out as a 12-byte setup datagram, waits for
 * a START status, then is sliced into chunks on later polls, with a 5-second deadline refreshed at
 * each step. A dropped transfer queues an [id, 2] datagram for the next poll.
 */
package app.iap2

import app.bluetooth2.PacketUtils

class NowPlayingSession(
    private val snapshot: () -> Iap2NowPlaying,
    private val log: (String) -> Unit,
    private val artworkEnabled: Boolean,
) {
    companion object {
        /**
         * Compared by reference elsewhere to mark the default empty artwork, and also the fold
         * seed; a different empty array would not count as the default.
         */
        private val EMPTY_BYTES = ByteArray(0)

        // Default parameter lengths per attribute group, keyed by parameter id
        private val fieldLengths: Map<Int, List<Param>> = mapOf(
            0 to mapOf(
                0 to 8,
                7 to 2, 8 to 2, 9 to 2, 10 to 2,
                16 to 1,
                18 to 1, 23 to 1, 24 to 1, 27 to 2,
            ),
            1 to mapOf(
                2 to 4, 4 to 4, 5 to 1,
                6 to 1, 8 to 1, 9 to 1,
                10 to 1, 11 to 8,
            ),
        ).mapValues { (_, fields) ->
            fields.map { (id, length) -> Param(ByteArray(length), id) }
        }

        /**
         * Ids per group that a start request may name without being logged as unsupported,
         * alongside the ids in fieldLengths; used only for that log line.
         */
        private val requiredFields: Map<Int, Set<Int>> = mapOf(
            0 to setOf(0, 1, 4, 6, 7, 8, 9, 12, 16, 18, 21, 22, 23, 26),
            1 to setOf(0, 1, 2, 3, 7, 12, 13, 14, 16),
        )
    }

    /**
     * Set from outside; while false, buildMessages returns nothing and artwork statuses are
     * ignored.
     */
    var active = false
    private var started = false
    /**
     * Null means the start body was empty, so every field is enabled and filterFields passes bytes
     * through untouched.
     */
    private var requestedFields: Map<Int, Set<Int>>? = null
    private var metadataDirty = false
    private var nextUpdateTime = 0L
    private var lastTrack: Iap2NowPlaying? = null
    private var lastStatusBytes: ByteArray? = null
    private var artworkSent = false
    private var lastStatusTime = 0L
    /**
     * Next artwork file id; cycles through 0x80..0xFF, so 128 ids before one is reused.
     */
    private var nextArtworkId = 0x80
    private var lastArtwork: ByteArray? = null
    private var artworkId: Int? = null
    private var artworkTransfer: ReportBuffer? = null
    /**
     * File id waiting for an [id, 2] datagram; set by clearArtwork and consumed by buildMessages.
     */
    private var pendingControl: Int? = null
    private var logCount = 0
    private var artworkSetupSent = false

    /**
     * Drops any in-flight transfer and queues its id for the [id, 2] datagram; artworkId and
     * lastArtwork are left to the caller.
     */
    fun clearArtwork() {
        val transfer = artworkTransfer
        if (transfer != null) {
            pendingControl = transfer.reportId
        }
        artworkTransfer = null
    }

    /**
     * The transfer's timestamp is a deadline; once now reaches it the transfer is dropped and, if
     * started, metadata is marked dirty so the next update goes out without an artwork id. Returns
     * true only on timeout.
     */
    fun checkArtworkTimeout(now: Long): Boolean {
        val transfer = artworkTransfer ?: return false
        if (now < transfer.timestamp) return false
        log("artwork response timeout; retain media metadata")
        clearArtwork()
        artworkId = null
        metadataDirty = started
        return true
    }

    /**
     * Expects [fileId, code]; statuses for other ids are dropped. 0x01 START arms chunk sending
     * once; 0x05 ends the transfer without an [id, 2] datagram; 0x02, 0x03 and 0x06 end it and
     * force a metadata resend without the artwork id; other codes are ignored.
     */
    fun handleArtworkStatus(bs: ByteArray, now: Long) {
        if (!active || bs.size != 2) return
        val transfer = artworkTransfer ?: return
        if ((bs[0].toInt() and 0xff) != transfer.reportId) return
        if (checkArtworkTimeout(now)) return
        when (bs[1].toInt() and 0xff) {
            0x01 -> if (!transfer.complete) {
                transfer.complete = true
                transfer.timestamp = now + 5000
                log("artwork START id=0x${transfer.reportId.toString(16)} bytes=${transfer.data.size}")
            }
            0x05 -> {
                log("artwork accepted id=${transfer.reportId}")
                artworkTransfer = null
            }
            0x02, 0x03, 0x06 -> {
                log("artwork declined/cancelled id=${transfer.reportId}")
                artworkTransfer = null
                artworkId = null
                metadataDirty = started
            }
            else -> return
        }
    }

    fun handleMessage(frame: Frame): Boolean {
        return when (frame.messageId) {
            0x5000 -> {
                val rawFields = PacketUtils.parseTlvList(frame.body)
                val parsedFields = rawFields.associate { it.id to PacketUtils.parseTlvList(it.value) }
                // Each entry counts as 4 header bytes plus its value, so outer sizes must sum to
                // the body length and each group's inner sizes to its value length; a repeated
                // group id collapses in associate and fails. E.g. one group with two 1-byte
                // params: inner 5+5=10, body 4+10=14.
                val parsed = parsedFields.size == rawFields.size &&
                    rawFields.sumOf { 4 + it.value.size } == frame.body.size &&
                    rawFields.all { field -> (parsedFields[field.id] ?: emptyList()).sumOf { 4 + it.value.size } == field.value.size }
                if (!parsed) {
                    log("malformed Start ignored body_bytes=${frame.body.size}")
                    // A malformed start is still consumed (true) but changes no state.
                    return true
                }
                // An empty body selects legacy mode, where a null requestedFields enables every
                // field.
                requestedFields = if (frame.body.isEmpty()) null else parsedFields.mapValues { (_, fields) -> fields.map { it.id }.toSet() }
                log("Start body_bytes=${frame.body.size} fields=${requestedFields?.entries?.take(8)?.associate { (group, fieldIds) -> group to fieldIds.sorted().take(32) } ?: "legacy-default"}; values omitted")
                // Unsupported ids are only logged; they stay in requestedFields.
                requestedFields?.mapValues { (group, fields) ->
                    fields - (requiredFields[group] ?: emptySet()) - (fieldLengths[group] ?: emptyList()).map { it.id }.toSet()
                }?.filterValues { it.isNotEmpty() }?.takeIf { it.isNotEmpty() }?.let { unsupported ->
                    log("requested unsupported fields=${unsupported.entries.take(8).associate { (group, fields) -> group to fields.sorted().take(32) }}; values omitted")
                }
                started = true
                metadataDirty = true
                // Zero here plus metadataDirty makes the next poll send a full update at once.
                nextUpdateTime = 0
                true
            }

            // Stop queues an [id, 2] datagram for any transfer and forgets the last track, status
            // and artwork so a later start resends everything; requestedFields and artworkSent
            // stay as they are.
            0x5002 -> {
                started = false
                lastStatusBytes = null
                lastTrack = null
                clearArtwork()
                lastArtwork = null
                artworkId = null
                true
            }
            else -> false
        }
    }

    private fun log(message: String) {
        // Only the first 64 messages per instance are forwarded; reset does not clear logCount.
        if (logCount++ >= 64) return
        log.invoke("IAP2-NOWPLAYING: $message")
    }

    fun buildMessages(available: Int, now: Long, mediaLibraryReady: Boolean): List<Any> {
        if (!active) return emptyList()
        val messages = mutableListOf<Any>()
        checkArtworkTimeout(now)
        if (started && (metadataDirty || now >= nextUpdateTime)) {
            // Throttle metadata updates to one every 100 ms
            nextUpdateTime = now + 100L
            val track = try {
                snapshot()
            } catch (e: Exception) {
                log("snapshot unavailable: ${e.javaClass.simpleName}")
                return messages
            }
            // Snapshot artwork is used only if field 0/26 is enabled, the media library is ready,
            // at least 12 bytes are free (the setup datagram's size) and it is 1 to 262144 bytes
            // long.
            val artworkBytes = (if (isFieldEnabled(0, 26) && mediaLibraryReady && available >= 12) track.artwork else null)
                ?.takeIf { it.isNotEmpty() && it.size <= 256 * 1024 }
            // The first eligible poll with artworkEnabled sends the empty default artwork once;
            // the default also persists while its transfer is in flight or while no new artwork
            // replaces it.
            val artworkSetup = artworkEnabled && !artworkSetupSent && isFieldEnabled(0, 26) && mediaLibraryReady && available >= 12
            val useDefaultArtwork = artworkSetup ||
                (isFieldEnabled(0, 26) && mediaLibraryReady && available >= 12 && (artworkTransfer?.data === EMPTY_BYTES || (lastArtwork === EMPTY_BYTES && artworkBytes == null)))
            val effectiveArtwork = if (useDefaultArtwork) EMPTY_BYTES else artworkBytes
            // Reference comparison: a snapshot returning a new array with equal content counts as
            // changed and restarts the transfer.
            val artworkChanged = effectiveArtwork !== lastArtwork
            var pendingSetup: ByteArray? = null
            if (artworkChanged) {
                clearArtwork()
                lastArtwork = effectiveArtwork
                artworkId = null
                if (effectiveArtwork != null) {
                    if (artworkSetup) artworkSetupSent = true
                    artworkId = nextArtworkId
                    nextArtworkId = if (nextArtworkId == 0xff) 0x80 else nextArtworkId + 1
                    // Nothing of the file is sent until a 0x01 START arrives. For 1000 bytes the
                    // setup is [id, 4, 00 00 00 00 00 00 03 E8, 0, 2], 12 bytes.
                    artworkTransfer = ReportBuffer(effectiveArtwork, now + 5000, artworkId!!)
                    // Setup message: id, 4, 64-bit big-endian size, then 0x0002
                    pendingSetup = byteArrayOf(artworkId!!.toByte(), 4) +
                        ByteArray(8) { (effectiveArtwork.size.toLong() ushr (56 - it * 8)).toByte() } +
                        byteArrayOf(0, 2)
                }
            }
            // Status 1 is resent every 5 s even if unchanged; status 2 forces a send when
            // elapsedMs, clamped to 0..0xFFFFFFFF, differs from the last track's.
            val statusUpdateDue = isFieldEnabled(1, 1) && track.status == 1 && now - lastStatusTime >= 5000
            val positionUpdateDue = isFieldEnabled(1, 1) &&
                track.status == 2 &&
                lastTrack?.let { value -> value.elapsedMs.coerceIn(0, 0xffff_ffffL) != track.elapsedMs.coerceIn(0, 0xffff_ffffL) } == true
            if (metadataDirty || statusUpdateDue || artworkChanged || track != lastTrack) {
                lastTrack = track
                // The copy passes 0 as sixth argument instead of a track value, so statusBytes
                // ignores it and a change in that value alone is sent only through
                // positionUpdateDue.
                val status = Iap2NowPlaying(
                    track.title,
                    track.artist,
                    track.album,
                    track.appName,
                    track.durationMs,
                    0,
                    track.status,
                    track.artwork,
                    track.appBundleId,
                    track.details,
                )
                val statusBytes = status.toBytes(artworkId, requestedFields != null).filterFields(includeDefaults = false)
                if (metadataDirty || statusUpdateDue || positionUpdateDue || !statusBytes.contentEquals(lastStatusBytes)) {
                    // The first update pads groups with zero-filled defaults from fieldLengths
                    // (includeDefaults while artworkSent is false); later ones carry only present
                    // fields.
                    val replyBytes = track.toBytes(artworkId, requestedFields != null).filterFields(includeDefaults = !artworkSent)
                    if (replyBytes.isNotEmpty()) {
                        messages.add(ArtworkChunk(replyBytes))
                        artworkSent = true
                    }
                    // Updated even when filtering left nothing to send.
                    lastStatusBytes = statusBytes
                    lastStatusTime = now
                    metadataDirty = false
                    log("update status=${track.status} artwork=${artworkId != null}; text omitted")
                }
            }
            // The [id, 2] datagram is queued before any new setup, so the old id is ended before
            // the next is announced.
            pendingControl?.let { messages.add(ControlMessage(byteArrayOf(it.toByte(), 2))); pendingControl = null }
            pendingSetup?.let {
                messages.add(ControlMessage(it))
                log("artwork SETUP id=0x${artworkId!!.toString(16)} bytes=${effectiveArtwork!!.size} type=0x0002; awaiting START")
            }
        }
        // Covers polls that skipped the metadata block.
        pendingControl?.let { messages.add(ControlMessage(byteArrayOf(it.toByte(), 2))); pendingControl = null }
        val transfer = artworkTransfer
        // Chunks flow only after START (complete) and stop once the last byte is out (overflow);
        // the transfer then waits for 0x05 or the deadline.
        if (transfer != null && transfer.complete && !transfer.overflow) {
            val data = transfer.data
            if (data.isEmpty()) {
                // Empty data is one datagram of type 0xC0, the first (0x80) and last (0x40) flags,
                // with no payload.
                messages.add(ControlMessage(byteArrayOf(transfer.reportId.toByte(), 0xC0.toByte())))
                transfer.overflow = true
                transfer.timestamp = now + 5000
                log("artwork empty END id=0x${transfer.reportId.toString(16)}; awaiting completion")
                return messages
            }
            // Two bytes of each datagram are id and type, so payload is capped at available minus
            // 2 and at 2000; with no room the transfer is dropped.
            val payloadMax = minOf(2000, available - 2)
            if (payloadMax <= 0) {
                clearArtwork()
                return messages
            }
            // Up to two chunks per poll. E.g. 4500 bytes, available 3000: one poll sends 0..2000
            // (0x80) and 2000..4000 (0x00), the next 4000..4500 (0x40) and sets overflow.
            repeat(2) {
                val offset = transfer.offset
                if (offset < data.size) {
                    val end = (offset + payloadMax).coerceAtMost(data.size)
                    val type = (if (offset == 0) 0x80 else 0) or (if (end == data.size) 0x40 else 0)
                    val packet = byteArrayOf(transfer.reportId.toByte(), type.toByte()) + data.copyOfRange(offset, end)
                    messages.add(ControlMessage(packet))
                    transfer.offset = end
                    transfer.overflow = end == data.size
                    transfer.timestamp = now + 5000
                }
            }
        }
        return messages
    }

    /**
     * Returns to idle; nextArtworkId, lastStatusTime and logCount are kept, and a dropped transfer
     * queues no [id, 2] datagram.
     */
    fun reset() {
        active = false
        started = false
        requestedFields = null
        metadataDirty = false
        nextUpdateTime = 0L
        lastTrack = null
        lastStatusBytes = null
        artworkTransfer = null
        pendingControl = null
        lastArtwork = null
        artworkId = null
        artworkSent = false
        artworkSetupSent = false
    }

    /**
     * Re-encodes a group/param TLV tree keeping only enabled params; with includeDefaults each
     * group also gains zero-filled params from fieldLengths for ids it lacks. Empty groups are
     * dropped.
     */
    private fun ByteArray.filterFields(includeDefaults: Boolean): ByteArray {
        requestedFields ?: return this
        return PacketUtils.parseTlvList(this).fold(EMPTY_BYTES) { result, group ->
            val present = PacketUtils.parseTlvList(group.value)
            val candidates = present + if (includeDefaults) {
                fieldLengths[group.id].orEmpty().filter { field -> present.none { it.id == field.id } }
            } else {
                emptyList()
            }
            val encoded = candidates
                .filter { isFieldEnabled(group.id, it.id) }
                .fold(EMPTY_BYTES) { children, param -> children + PacketUtils.encodeParam(param.value, param.id) }
            if (encoded.isEmpty()) result else result + PacketUtils.encodeParam(encoded, group.id)
        }
    }

    /**
     * With a field list, a group absent from it enables no fields.
     */
    private fun isFieldEnabled(group: Int, fieldId: Int): Boolean {
        val requested = requestedFields ?: return true
        return fieldId in (requested[group] ?: emptySet())
    }
}

/**
 * One artwork file transfer: data, deadline (timestamp), file id (reportId); complete once the car
 * sent START, overflow once every byte went out, offset the next byte to send.
 */
class ReportBuffer(val data: ByteArray, var timestamp: Long, val reportId: Int) {
    var complete = false
    var overflow = false
    var offset = 0
}

/** A 0x5001 NowPlayingUpdate body for the control session. */
class ArtworkChunk(val bytes: ByteArray)

/** A datagram for the file-transfer session. */
class ControlMessage(val bytes: ByteArray)
