package app.iap2

import app.bluetooth2.PacketUtils

/**
 * Routes frames in the 0x6800..0x6803 range: queues them until both setDeclaredComponents and
 * onAuthenticated have run, keeps one Parser per component id, and turns newly held consumer keys
 * into sender calls.
 */
class Iap2MediaSession(val logger: (String) -> Unit, val sender: (Int) -> Unit) {
    var identified = false
    var authenticated = false
    var logCount = 0
    var starts = 0L
    var reports = 0L
    var stops = 0L
    var rejected = 0L
    var parsed = 0L
    var edges = 0L
    val clock: () -> Long = { System.currentTimeMillis() }
    /**
     * Starts at construction time, so the first summary is logged no sooner than 10 seconds later.
     */
    var lastSummary = clock()
    val declaredComponents = linkedSetOf<Int>()
    /**
     * Component id to its parsed descriptor; a component counts as registered only while it has an
     * entry here.
     */
    val entries = linkedMapOf<Int, Parser>()
    /**
     * Frames held until the session is both identified and authenticated, replayed in arrival
     * order by flushDeferred.
     */
    val deferred = ArrayDeque<Frame>()
    /**
     * Set while deferred frames are replayed so handleFrame does not count them a second time in
     * starts, reports or stops.
     */
    var flushing = false
    /**
     * Last value passed to sender as 0xcf or 0x100cf, so that edge is sent only when the combined
     * state across all entries changes.
     */
    var mediaActive = false

    fun onAuthenticated() {
        authenticated = true
        flushDeferred()
    }

    fun flushDeferred() {
        // Takes a copy and clears the queue first, because a frame replayed before identification
        // is queued again by handleFrame into the same deque.
        val frames = deferred.toList()
        deferred.clear()
        flushing = true
        try { frames.forEach(::handleFrame) } finally { flushing = false }
    }

    // Logged directly so the summary neither counts against nor is suppressed by the log limit.
    fun summary() {
        val now = clock()
        if (now - lastSummary < 10_000) return
        lastSummary = now
        // Resets the log budget, so up to 16 log lines are allowed per summary interval.
        logCount = 0
        logger("IAP2-MEDIA: summary starts=$starts reports=$reports stops=$stops parsed=$parsed rejected=$rejected edges=$edges registered=${entries.size} declared=${declaredComponents.size} queued=${deferred.size} identified=$identified authenticated=$authenticated")
    }

    fun updateMediaState(transitions: List<Int>) {
        // Caller-supplied 0xcf and 0x100cf values are dropped here; those two are sent only below,
        // from the combined state of all entries.
        transitions.filter { it != 0xcf && it != 0x100cf }.forEach(sender)
        val active = entries.values.any { it.hasConsumerForReport() }
        if (active != mediaActive) {
            mediaActive = active
            sender(if (active) 0xcf else 0x100cf)
        }
    }

    /**
     * Returns false for message ids it does not handle and for undeclared components; every other
     * outcome, including rejection or queuing, returns true.
     */
    fun handleFrame(frame: Frame): Boolean {
        if (frame.messageId !in 0x6800..0x6803 || frame.messageId == 0x6801) return false
        if (!flushing) when (frame.messageId) {
            0x6800 -> starts++
            0x6802 -> reports++
            0x6803 -> stops++
        }
        summary()
        // Each parameter is counted as a 4-byte header plus its value; for example a 6-byte body
        // holding only a 2-byte id-0 value passes the length check, since 4 + 2 = 6.
        val params = PacketUtils.parseTlvList(frame.body)
        if (params.sumOf { 4 + it.value.size } != frame.body.size || params.count { it.id == 0 } != 1 ||
            params.first { it.id == 0 }.value.size != 2) {
            rejected++
            log("reject reason=invalid-parameters id=0x${frame.messageId.toString(16)} bytes=${frame.body.size}")
            return true
        }
        val componentBytes = params.first { it.id == 0 }.value
        // Reads the id-0 value big-endian: bytes 0x01 0x02 give component 258.
        val component = ((componentBytes[0].toInt() and 0xff) shl 8) or (componentBytes[1].toInt() and 0xff)
        // Checked before queuing, so once identified, undeclared components never reach the
        // deferred queue; frames queued earlier are checked when flushDeferred replays them.
        if (identified && component !in declaredComponents) {
            rejected++
            log("reject component=$component reason=undeclared-component bytes=${frame.body.size}")
            return false
        }
        if (!authenticated || !identified) {
            // The queue holds at most 64 frames, each with a body of at most 8192 bytes; the
            // deferred log line below is written even when the frame was dropped.
            if (deferred.size >= 64 || frame.body.size > 8192) {
                rejected++
                log("reject reason=deferred-overflow component=$component bytes=${frame.body.size}")
            } else {
                deferred.addLast(frame)
            }
            log("deferred component=$component identified=$identified authenticated=$authenticated queued=${deferred.size}")
            return true
        }
        var transitions = emptyList<Int>()
        when (frame.messageId) {
            0x6800 -> {
                val descriptorFields = params.filter { it.id == 4 }
                val descriptor = descriptorFields.singleOrNull()?.value
                // Any exception from the descriptor parser becomes null, so a malformed descriptor
                // is handled the same as a missing or repeated id-4 parameter.
                val created = descriptor?.let { runCatching { DescriptorParser.parse(it) }.getOrNull() }
                if (created == null) {
                    rejected++
                    entries.remove(component)
                    updateMediaState(transitions)
                    log("StartHID component=$component descriptorBytes=${descriptor?.size ?: 0} reason=invalid-or-unsupported-descriptor")
                    return true
                }
                val old = entries[component]?.descriptor
                // An identical descriptor keeps the existing Parser, so the keys it already holds
                // survive; a different one replaces it and starts with no held keys.
                val unchanged = old != null && descriptor != null && old.contentEquals(descriptor)
                if (!unchanged) entries[component] = created
                updateMediaState(transitions)
                log("StartHID component=$component descriptor=${descriptor?.size ?: 0}B registered; no fabricated DeviceHIDReport")
                return true
            }
            0x6802 -> {
                val reportFields = params.filter { it.id == 1 }
                val report = reportFields.singleOrNull()?.value
                val parser = entries[component]
                if (parser == null || report == null) {
                    rejected++
                    val reason = if (parser == null) "not-registered" else "missing-or-duplicate-report-parameter"
                    log("report component=$component bytes=${report?.size ?: 0} reason=$reason")
                    return true
                }
                parser.validateReport(report)?.let { reason ->
                    rejected++
                    log("report component=$component bytes=${report.size} reason=$reason")
                    return true
                }
                if (parser.validateReport(report) == null) {
                    // With report ids the first byte selects the fields; without them everything
                    // is keyed by id 0, which matches the Globals default.
                    val rid = if (parser.hasReportIds) report[0].toInt() and 0xff else 0
                    val current = mutableSetOf<Int>()
                    parser.fields.filter { it.id == rid }.forEach { field ->
                        repeat(field.count) { index ->
                            val value = (0 until field.size).fold(0L) { acc, bit ->
                                val absolute = field.offset + index * field.size + bit
                                // Bits are read least significant first; for example offset 8,
                                // size 1, index 2 gives bit 10, which is bit 2 of byte 1, or byte
                                // 2 when a report-id byte comes first.
                                val byte = report[absolute / 8 + if (parser.hasReportIds) 1 else 0].toInt()
                                acc or (((byte ushr (absolute % 8)) and 1).toLong() shl bit)
                            }
                            // A variable field maps a nonzero value to the usage at its index,
                            // falling back to the last usage; an array field uses value minus
                            // logical minimum as an index, with out-of-range values giving null.
                            val usage = if (field.variable) {
                                if (value == 0L) null else field.usages.getOrNull(index) ?: field.usages.lastOrNull()
                            } else {
                                (value - field.min).takeIf { it in 0L..Int.MAX_VALUE.toLong() }?.let { field.usages.getOrNull(it.toInt()) }
                            }
                            // Keeps only consumer-page usages (page 0xc in the upper 16 bits)
                            // found in CONSUMER_USAGES, stored as the low 16 bits.
                            if (usage != null && usage ushr 16 == 0xc.toLong() && (usage.toInt() and 0xffff) in Parser.CONSUMER_USAGES) {
                                current += usage.toInt() and 0xffff
                            }
                        }
                    }
                    val beforeHadKeys = parser.hasConsumerForReport()
                    val previous = parser.collections.getOrDefault(rid, emptySet())
                    // Only newly pressed keys become edges: previous {0xCD} and current {0xCD,
                    // 0xB5} give [0xB5]; releases produce no per-key edge.
                    val pressed = (current - previous).toMutableList()
                    parser.collections[rid] = current
                    transitions = pressed
                    if (beforeHadKeys && !parser.hasConsumerForReport()) transitions = transitions + 0x100cf
                }
                parsed++
                edges += transitions.size
                log("report component=$component bytes=${report.size} result=parsed edges=${transitions.size}")
                // Failures from sender are logged and not thrown, and by this point the parser's
                // held keys and the counters have already been updated.
                runCatching { updateMediaState(transitions) }.onFailure {
                    log("dispatch failed component=$component error=${it::class.java.simpleName}")
                }
                return true
            }
            0x6803 -> {
                entries.remove(component)
                updateMediaState(transitions)
                log("StopHID component=$component")
                return true
            }
        }
        return true
    }

    fun setDeclaredComponents(values: List<HidComponent>) {
        // Keeps up to 32 usage-page-1 identifiers; repeated identifiers collapse into one.
        val declared = values.filter { it.usagePage == 1 }.take(32).map { it.identifier }.toSet()
        // A changed declaration after the first one drops all registrations and queued frames,
        // first sending 0x100cf if media was active; the first call keeps the queue so it can be
        // replayed.
        if (identified && declaredComponents != declared) {
            if (mediaActive) {
                mediaActive = false
                sender(0x100cf)
            }
            entries.clear()
            deferred.clear()
        }
        identified = true
        declaredComponents.clear()
        declaredComponents += declared
        log("declared media components=$declaredComponents; AirPlay HID is independent")
        if (authenticated) flushDeferred()
    }

    fun log(value: String) {
        // The post-increment lets through the first 16 calls after each summary reset and silently
        // drops the rest.
        if (logCount++ < 16) logger("IAP2-MEDIA: $value")
    }
}

// Parses a HID report descriptor; any malformed or out-of-bounds item throws.
private object DescriptorParser {
    fun parse(source: ByteArray): Parser {
        require(source.isNotEmpty() && source.size <= 4096)
        // Parses a private copy, which is also the copy the Parser keeps for the
        // unchanged-descriptor comparison.
        val descriptor = source.copyOf()
        val parser = Parser(descriptor)
        var state = Globals(0, 0, 0, 0, 0L)
        val stack = ArrayDeque<Globals>()
        var local = mutableListOf<Long>()
        var pendingMin: Long? = null
        var index = 0
        while (index < descriptor.size) {
            val prefix = descriptor[index++].toInt() and 0xff
            // Long item: skip its data.
            if (prefix == 0xfe) {
                // A long item has a data-length byte and a tag byte after the prefix; both are
                // skipped along with the data.
                require(index + 2 <= descriptor.size)
                val length = descriptor[index].toInt() and 0xff
                index += 2
                require(index + length <= descriptor.size)
                index += length
                continue
            }
            // The low two prefix bits give the data size, with code 3 meaning 4 bytes; data is
            // read little-endian.
            val size = (prefix and 3).let { if (it == 3) 4 else it }
            require(index + size <= descriptor.size)
            var value = 0L
            repeat(size) { shift ->
                value = value or ((descriptor[index++].toLong() and 0xff) shl (8 * shift))
            }
            // Item type sits in bits 2-3 of the prefix and the tag in bits 4-7, following the HID
            // item layout.
            val type = prefix ushr 2 and 3
            when (type to (prefix ushr 4)) {
                1 to 0 -> { require(value <= 0xffff); state.page = value.toInt() }
                // Logical minimum is sign-extended by data size, so a 1-byte 0xFF becomes -1.
                1 to 1 -> state.min = when (size) { 1 -> value.toInt().toByte().toLong(); 2 -> value.toInt().toShort().toLong(); else -> value.toInt().toLong() }
                1 to 7 -> { require(value in 1..32); state.size = value.toInt() }
                1 to 8 -> { require(value in 1..255); state.id = value.toInt(); parser.hasReportIds = true }
                1 to 9 -> { require(value <= 256); state.count = value.toInt() }
                // Push saves a copy of the globals so later changes do not alter it; nesting is
                // limited to 16 levels.
                1 to 10 -> { require(stack.size < 16); stack.addLast(Globals(state.page, state.size, state.count, state.id, state.min)) }
                1 to 11 -> { require(stack.isNotEmpty()); state = stack.removeLast() }
                // Usages with 1- or 2-byte data take the current usage page in the upper 16 bits
                // (page 0x0C with usage 0xCD gives 0xC00CD); 4-byte usages carry their own page.
                2 to 0 -> { require(local.size < 512); local.add(value or (if (size == 4) 0L else state.page.toLong() shl 16)) }
                2 to 1 -> pendingMin = value or (if (size == 4) 0L else state.page.toLong() shl 16)
                2 to 2 -> {
                    val low = requireNotNull(pendingMin)
                    val high = value or (if (size == 4) 0L else state.page.toLong() shl 16)
                    // A usage range may not run backwards and, together with single usages, must
                    // stay within 512 entries.
                    require(high >= low && high - low <= 511 && local.size + high - low + 1 <= 512)
                    local.addAll(low..high)
                    pendingMin = null
                }
                0 to 8 -> {
                    require(state.size in 1..32 && state.count in 1..256)
                    val used = parser.descriptorSizes.getOrDefault(state.id, 0)
                    // Input items with the same report id are laid out back to back, so a field's
                    // offset is the bit total before it; 8 bits times 2 followed by another item
                    // puts that item at offset 16.
                    val next = used + state.size * state.count
                    require(next <= 32768)
                    parser.descriptorSizes[state.id] = next
                    // Only data items (bit 0 clear) with at least one consumer-page usage become
                    // fields, but every input item still counts toward the report size.
                    if (value and 1L == 0L && local.isNotEmpty() && local.any { it ushr 16 == 0xc.toLong() }) {
                        require(parser.fields.size < 64)
                        parser.fields.add(Field(state.id, used, state.size, state.count, value and 2L != 0L, state.min, local.toList()))
                    }
                }
            }
            // Main items end the local state.
            if (type == 0) {
                local = mutableListOf()
                pendingMin = null
            }
        }
        // A descriptor with no consumer input field throws here, which handleFrame treats as an
        // unsupported descriptor.
        require(parser.fields.isNotEmpty())
        return parser
    }

}

/**
 * One registered HID component: its descriptor, the consumer-page input fields found in it, the
 * report size in bits per report id, and the consumer keys held in the last report per report id.
 */
class Parser(val descriptor: ByteArray) {
    var hasReportIds = false
    val fields = mutableListOf<Field>()
    /**
     * Bits used per report id, which validateReport turns into a minimum report length.
     */
    val descriptorSizes = mutableMapOf<Int, Int>()
    /**
     * Consumer keys held in the last parsed report, per report id; handleFrame compares each new
     * report against this.
     */
    val collections = mutableMapOf<Int, Set<Int>>()

    /** Null when the report is long enough for its report id's fields, otherwise the reason. */
    fun validateReport(report: ByteArray): String? {
        if (hasReportIds && report.isEmpty()) return "empty-report"
        val rid = if (hasReportIds) report[0].toInt() and 0xff else 0
        val bits = descriptorSizes[rid] ?: return "unknown-report-id"
        // 17 bits with report ids needs (17 + 7) / 8 + 1 = 4 bytes.
        val needed = (bits + 7) / 8 + if (hasReportIds) 1 else 0
        return if (report.size < needed) "short-report" else null
    }

    /** True while any report of this component holds a consumer key. */
    fun hasConsumerForReport(): Boolean = collections.values.any { it.isNotEmpty() }

    companion object {
        /** Consumer-page usages passed on: play, pause, fast forward, rewind, next, previous, stop, play/pause. */
        val CONSUMER_USAGES: Set<Int> = setOf(0xB0, 0xB1, 0xB3, 0xB4, 0xB5, 0xB6, 0xB7, 0xB9, 0xCD)
    }
}

/** HID descriptor global state: usage page, report size and count, report id, logical minimum. */
class Globals(var page: Int, var size: Int, var count: Int, var id: Int, var min: Long)
