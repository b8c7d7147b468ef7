/*
 * Stores two untyped slots, first and second, whose meaning is set by the constructor and recorded
 * in kind, so one class serves as an mDNS record cache and AirPlay browser, a text-buffer state
 * holder, a cursor-movement helper, a pair of color and offset arrays and several small collection
 * helpers. For mDNS, a kind 20 instance keeps a clock function and a list of MdnsRecord: onPacket
 * parses response packets into that list, pendingQuestions works out which queries are still
 * needed, and findCandidate builds AirPlay candidates from the cached SRV, TXT and address
 * records. discover, on an instance built from a Context and a log function, resolves the network
 * interface, holds a multicast lock and runs AirPlayBrowseTask on the IO dispatcher. Each method
 * casts first and second to the types its own constructor stored, so calling it on an instance
 * built another way throws ClassCastException.
 */
package mdns

import B.T_2
import B0.J_2
import B0.g_2
import H0.F_2
import I.a0_2
import I.p0
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiManager
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import binding.NetworkBinder
import client.MdnsClient
import discovery.AirPlayBrowseTask
import discovery.AirPlayCandidate
import discovery.AirPlayEndpoint
import discovery.MdnsQuestion
import discovery.MdnsRecord
import java.lang.ref.Reference
import java.lang.ref.ReferenceQueue
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.text.BreakIterator
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import q0.H_2
import q0.d0_2
import q0.e0_2
import ui.view.V_2

/**
 * Unchecked casts of first and second are used throughout, because each constructor stores
 * different types in these two slots.
 */
@Suppress("UNCHECKED_CAST")
class MdnsBrowser : D0.c_2, e2.e_2, R.n_2, g1.o_2, e0_2 {

    /**
     * Fixed at construction and read by the overridden methods h, i, k, m and l to choose between
     * their branches, so it must match what first and second actually hold.
     */
    val kind: Int

    /**
     * Its type depends on the constructor: for example a clock lambda for kind 20, a Context for
     * kind 21, or an IntArray of colors for kind 8; kind 6 leaves it null.
     */
    var first: Any? = null

    /**
     * Paired with first: for kind 20 the mutable record cache that onPacket, pendingQuestions and
     * findCandidate share, for kind 21 the log function used by discover.
     */
    var second: Any? = null

    /**
     * General form that stores whatever the caller passes, with no check that the pair fits the
     * given kind.
     */
    constructor(first: Any?, kind: Int, second: Any?) {
        this.kind = kind
        this.first = first
        this.second = second
    }

    /**
     * Stores the two strings under kind 22; no method here reads them back in a kind 22 branch.
     */
    constructor(ssid: String, passphrase: String) {
        kind = 22
        first = ssid
        second = passphrase
    }

    /**
     * Builds the kind 21 instance that discover needs: first must be a Context and second a log
     * function.
     */
    constructor(context: Context, log: (String) -> Unit) {
        kind = 21
        first = context
        second = log
    }

    constructor(node: ui.layout.D, initial: H_2) {
        kind = 15
        first = node
        // The stored state is wrapped by I.d_2.O together with a0_2.m, and currentState reads its
        // value back.
        second = I.d_2.O(initial, a0_2.m)
    }

    constructor(view: View) {
        kind = 0
        first = view
        // The lazy value is built at most once, on first access by inputMethodManager; NONE skips
        // synchronization, so it should only be touched from one thread.
        second = lazy(LazyThreadSafetyMode.NONE, V_2(9, this))
    }

    constructor(factory: t.q_2) {
        kind = 18
        first = factory
        // Holds the per-type counts that j clears and refills on every call.
        second = LinkedHashMap<Any?, Int>()
    }

    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            // Only the kinds listed here get special slot contents; kind 6 leaves both slots null
            // and any other kind gets two empty LinkedHashMaps.
            5 -> {
                first = G0.a_2(3, false)
                second = F0.b_2()
            }
            6 -> {
            }
            14 -> {
                first = T_2(3)
                second = T_2(3)
            }
            // Only first is set here, so second stays null for kind 17.
            17 -> first = K.d_2(arrayOfNulls<ui.layout.D>(16))
            19 -> {
                first = K.d_2(arrayOfNulls<Reference<*>>(16))
                // Pairs the 16-slot reference array with a queue for collected references.
                second = ReferenceQueue<Any?>()
            }
            20 -> {
                // Clock for record expiry and the record cache
                first = { SystemClock.elapsedRealtime() }
                // The record cache starts empty; entries are added only by onPacket and dropped by
                // onPacket, pendingQuestions and findCandidate.
                second = ArrayList<MdnsRecord>()
            }
            else -> {
                first = LinkedHashMap<Any?, Any?>()
                second = LinkedHashMap<Any?, Any?>()
            }
        }
    }

    /**
     * Copies two parallel lists into primitive arrays; the size comes from colors, so offsets must
     * have at least as many entries, and every element must be an Int or a Float or the cast
     * throws.
     */
    constructor(colors: ArrayList<*>, offsets: ArrayList<*>) {
        kind = 8
        val size = colors.size
        first = IntArray(size)
        second = FloatArray(size)
        for (index in 0 until size) {
            (first as IntArray)[index] = colors[index] as Int
            (second as FloatArray)[index] = offsets[index] as Float
        }
    }

    constructor(startColor: Int, endColor: Int) {
        kind = 8
        // Two colors get evenly spaced offsets 0 and 1.
        first = intArrayOf(startColor, endColor)
        second = floatArrayOf(0.0f, 1.0f)
    }

    constructor(startColor: Int, centerColor: Int, endColor: Int) {
        kind = 8
        // Three colors get offsets 0, 0.5 and 1, which puts the center color at the midpoint.
        first = intArrayOf(startColor, centerColor, endColor)
        second = floatArrayOf(0.0f, 0.5f, 1.0f)
    }

    constructor(window: Window) {
        kind = 9
        // Keeps the window's insets controller alongside the window itself.
        first = window.insetsController
        second = window
    }

    /**
     * Removes expired records first, then lists the queries still needed: the PTR query for the
     * service type always comes first, then SRV and TXT for each known instance that lacks them,
     * then A and AAAA for each SRV target host that lacks them. For example, a cache with only a
     * PTR record pointing to "tv._airplay._tcp.local" yields three questions: the PTR, then SRV
     * and TXT for that instance.
     */
    fun pendingQuestions(): List<MdnsQuestion> {
        val now = (first as () -> Number).invoke().toLong()
        val records = second as ArrayList<MdnsRecord>
        // Records expire at exactly expiresAt, because the comparison includes equality.
        records.removeAll { it.expiresAt <= now }
        // A linked set keeps insertion order and drops questions that compare equal, so an
        // instance named both by a PTR value and by an SRV record is not asked twice.
        val questions = linkedSetOf(MdnsQuestion("_airplay._tcp.local", 12))
        val instances = records.filter { it.type == 12 && it.name == "_airplay._tcp.local" }.map { it.value }
        val srvNames = records.filter { it.type == 33 }.map { it.name }
        // Instances come from PTR answers and from SRV names; an SRV seen without its PTR still
        // counts.
        for (instance in (instances + srvNames).distinct()) {
            if (records.none { it.name == instance && it.type == 33 }) {
                questions.add(MdnsQuestion(instance, 33))
            }
            if (records.none { it.name == instance && it.type == 16 }) {
                questions.add(MdnsQuestion(instance, 16))
            }
        }
        // groupBy keeps list order, so last() is the SRV record appended most recently for each
        // instance name.
        val newestServices = records.filter { it.type == 33 }.groupBy { it.name }.values.map { it.last() }
        for (service in newestServices) {
            val value = service.value
            // SRV values are stored as "port|host" by onPacket, so the host is the part after the
            // bar; a value without a bar is used whole.
            val host = value.substringAfter('|', value)
            if (records.none { it.name == host && it.type == 1 }) {
                questions.add(MdnsQuestion(host, 1))
            }
            if (records.none { it.name == host && it.type == 28 }) {
                questions.add(MdnsQuestion(host, 28))
            }
        }
        return questions.toList()
    }

    /**
     * Compares the incoming value with the value held in first and updates the buffer in second as
     * little as needed. If the text differs, a new buffer is built from the new text and
     * selection. If only the selection differs, the existing buffer's selection is moved. The
     * buffer's composition is then set from the new value, or its d and e are reset to -1 when
     * there is none. Finally first is replaced and the session, if any, is told the old and new
     * values.
     */
    fun reset(value: H0.z_2, session: F_2?) {
        var newValue = value
        val bufferComposition = (second as H0.j_2).c()
        val composition = newValue.c
        val compositionChanged = composition != bufferComposition
        var textChanged = true
        val currentText = (first as H0.z_2).a
        val newText = newValue.a
        var selectionChanged = false
        val selection = newValue.b
        if (currentText != newText) {
            second = H0.j_2(newText, selection)
        } else if (!J_2.a((first as H0.z_2).b, selection)) {
            (second as H0.j_2).f(J_2.e(selection), J_2.d(selection))
            selectionChanged = true
            textChanged = false
        } else {
            textChanged = false
        }
        if (composition == null) {
            val buffer = second as H0.j_2
            buffer.d = -1
            buffer.e = -1
        } else {
            val range = composition.a
            // A composition range for which J_2.b holds is not copied into the buffer.
            if (!J_2.b(range)) {
                (second as H0.j_2).e(J_2.e(range), J_2.d(range))
            }
        }
        // A text change, or a composition change without a selection change, clears the buffer's d
        // and e again and rebuilds the value through H0.z_2.a with null, 0L and 3, overriding the
        // composition set just above.
        if (textChanged || !selectionChanged && compositionChanged) {
            val buffer = second as H0.j_2
            buffer.d = -1
            buffer.e = -1
            newValue = H0.z_2.a(newValue, null, 0L, 3)
        }
        val oldValue = first as H0.z_2
        first = newValue
        // Notification happens only after first already holds the new value.
        session?.a(oldValue, newValue)
    }

    /**
     * Returns the span holder that f creates lazily, or null if f has not created one yet.
     */
    override fun a(): Any? {
        return first as g1.x_2?
    }

    /**
     * Delegates to the function stored in first, so that slot must hold a two-argument function.
     */
    override fun b(scope: R.b_2, value: Any?): Any? {
        return (first as (R.b_2, Any?) -> Any?).invoke(scope, value)
    }

    /**
     * Always returns true. When bit 4 of rasterizer.c is set it returns at once without adding a
     * span. Otherwise the span holder in first is created on first use, wrapping the sequence
     * directly if it is already Spannable and copying it into a SpannableString if not, and a span
     * for the rasterizer is set over start to end with flags 33.
     */
    override fun f(sequence: CharSequence, start: Int, end: Int, rasterizer: g1.v_2): Boolean {
        if ((rasterizer.c and 4) > 0) {
            return true
        }
        if ((first as g1.x_2?) == null) {
            first = g1.x_2(if (sequence is Spannable) sequence else SpannableString(sequence))
        }
        val span = g1.w_2(rasterizer)
        (first as g1.x_2).setSpan(span, start, end, 33)
        return true
    }

    /**
     * Two values count as equal when the factory maps them to the same key, whatever else differs
     * between them.
     */
    override fun g(a: Any?, b: Any?): Boolean {
        val factory = first as t.q_2
        return factory.b(a) == factory.b(b)
    }

    /**
     * Finds the boundary before offset. Kind 1 asks TextPaint.getTextRunCursor with option 2,
     * which is Paint.CURSOR_BEFORE. Other kinds step back through the BreakIterator boundaries and
     * skip any boundary whose own character is whitespace. The result is -1 when nothing is left.
     */
    override fun h(offset: Int): Int {
        when (kind) {
            1 -> {
                val text = first as CharSequence
                val length = text.length
                return (second as TextPaint).getTextRunCursor(text, 0, length, false, offset, 2)
            }
            else -> {
                var current = offset
                do {
                    val iterator = second as D0.d_2
                    // The iterator is reset to each new position before it is queried.
                    iterator.a(current)
                    current = (iterator.e as BreakIterator).preceding(current)
                    if (current == -1) {
                        return -1
                    }
                } while (Character.isWhitespace((first as CharSequence)[current]))
                return current
            }
        }
    }

    /**
     * Finds the boundary after offset. Kind 1 asks getTextRunCursor with option 0, which is
     * Paint.CURSOR_AFTER. Other kinds step forward until the character just before the boundary is
     * not whitespace. If the iterator reports boundaries 0, 2, 3 and 5 for "ab cd", offset 2 first
     * reaches 3, where index 2 is a space, and then returns 5.
     */
    override fun i(offset: Int): Int {
        when (kind) {
            1 -> {
                val text = first as CharSequence
                val length = text.length
                return (second as TextPaint).getTextRunCursor(text, 0, length, false, offset, 0)
            }
            else -> {
                var current = offset
                do {
                    val iterator = second as D0.d_2
                    iterator.a(current)
                    current = (iterator.e as BreakIterator).following(current)
                    if (current == -1) {
                        return -1
                    }
                } while (Character.isWhitespace((first as CharSequence)[current - 1]))
                return current
            }
        }
    }

    /**
     * Trims the slot list in place so that no type appears more than the limit; extra slots are
     * removed in iteration order, so the earliest ones survive. The counts map is cleared first
     * because it is reused between calls. With nine slots of one type, the eighth and ninth are
     * removed.
     */
    override fun j(slots: d0_2) {
        val counts = second as LinkedHashMap<Any?, Int>
        counts.clear()
        val iterator = slots.h.iterator()
        while (iterator.hasNext()) {
            val slot = iterator.next()
            val type = (first as t.q_2).b(slot)
            var count = counts[type] ?: 0
            // At most seven slots of one type are kept
            if (count == 7) {
                iterator.remove()
                continue
            }
            count++
            counts[type] = count
        }
    }

    /**
     * Kind 1 moves one cursor step after offset and returns that position only if getTextRunCursor
     * can move once more from it, and -1 otherwise. Other kinds return the next boundary whose own
     * character is not whitespace; they return -1 at the end of the text or when no boundary
     * follows.
     */
    override fun k(offset: Int): Int {
        when (kind) {
            1 -> {
                val text = first as CharSequence
                val length = text.length
                val cursor = (second as TextPaint).getTextRunCursor(text, 0, length, false, offset, 0)
                var result = -1
                if (cursor != -1) {
                    val length1 = text.length
                    result = if ((second as TextPaint).getTextRunCursor(text, 0, length1, false, cursor, 0) == -1) -1
                    else cursor
                }
                return result
            }
            else -> {
                var current = offset
                while (true) {
                    val iterator = second as D0.d_2
                    iterator.a(current)
                    current = (iterator.e as BreakIterator).following(current)
                    if (current == -1) {
                        break
                    }
                    val text = first as CharSequence
                    // Stopping at the text length keeps the character read below within bounds.
                    if (current == text.length) {
                        break
                    }
                    if (!Character.isWhitespace(text[current])) {
                        return current
                    }
                }
                return -1
            }
        }
    }

    /**
     * Kind 4 wraps the collector with B.K_2 and the value in second. Every other kind wraps it
     * with e2.c_2, a fresh r_2(0) and the two-argument function in second. Either way the flow in
     * first is collected with the wrapper.
     */
    override suspend fun l(collector: e2.f_2) {
        when (kind) {
            4 -> (first as e2.e_2).l(B.K_2(collector, 4, second as G.h_2))
            else -> {
                val flag = kotlin.jvm.internal.r_2(0)
                (first as e2.e_2).l(e2.c_2(flag, collector, second as (Any?, Any?) -> Any?))
            }
        }
    }

    /**
     * Mirror of k going backwards. Kind 1 moves one cursor step before offset and keeps it only if
     * a further step before is possible. Other kinds return the previous boundary whose preceding
     * character is not whitespace, and treat boundary 0 as no result.
     */
    override fun m(offset: Int): Int {
        when (kind) {
            1 -> {
                val text = first as CharSequence
                val length = text.length
                val cursor = (second as TextPaint).getTextRunCursor(text, 0, length, false, offset, 2)
                var result = -1
                if (cursor != -1) {
                    val length1 = text.length
                    result = if ((second as TextPaint).getTextRunCursor(text, 0, length1, false, cursor, 2) == -1) -1
                    else cursor
                }
                return result
            }
            else -> {
                var current = offset
                do {
                    val iterator = second as D0.d_2
                    iterator.a(current)
                    current = (iterator.e as BreakIterator).preceding(current)
                    if (current == -1 || current == 0) {
                        return -1
                    }
                } while (Character.isWhitespace((first as CharSequence)[current - 1]))
                return current
            }
        }
    }

    /**
     * Parses one mDNS response and merges its records into the cache in second. Packets shorter
     * than the 12-byte header, or with a length beyond the array, are ignored. Any failed require
     * or read inside runCatching discards the whole packet, so the cache changes only for packets
     * that parse completely. Only PTR records for "_airplay._tcp.local", TXT and SRV records under
     * that service, and A and AAAA records are kept.
     */
    fun onPacket(length: Int, scopeId: Int, bytes: ByteArray) {
        val clock = first as () -> Number
        if (12 <= length && length <= bytes.size) {
            // Copying to exactly length bytes lets every bounds check use the packet length.
            val packet = bytes.copyOf(length)
            val parsed = ArrayList<MdnsRecord>()
            val result = runCatching {
                // Only responses with opcode 0 and no error code
                require((readUInt16(length, 2, packet) and 0x800f) == 32768)
                val questionCount = readUInt16(length, 4, packet)
                var offset = 12
                // Each question is skipped as its name plus four bytes for type and class.
                repeat(questionCount) {
                    offset = readName(length, offset, packet).second + 4
                    require(offset <= length)
                }
                val recordCount = readUInt16(length, 6, packet) + readUInt16(length, 8, packet) + readUInt16(length, 10, packet)
                // Each record needs at least 11 bytes, a one-byte root name plus the 10-byte fixed
                // part, so a larger count cannot fit and is rejected before looping.
                require(recordCount <= length / 11)
                repeat(recordCount) {
                    val nameAndEnd = readName(length, offset, packet)
                    val name = nameAndEnd.first
                    val nameEnd = nameAndEnd.second
                    val type = readUInt16(length, nameEnd, packet)
                    val recordClass = readUInt16(length, nameEnd + 2, packet)
                    // The TTL is a 32-bit big-endian value built from two 16-bit halves; for
                    // example, halves 0x0001 and 0x0000 give 65536 seconds.
                    val ttl = readUInt16(length, nameEnd + 4, packet).toLong() shl 16 or readUInt16(length, nameEnd + 6, packet).toLong()
                    val dataLength = readUInt16(length, nameEnd + 8, packet)
                    val dataStart = nameEnd + 10
                    offset = dataStart + dataLength
                    require(offset <= length)
                    // Class IN, ignoring the cache-flush bit
                    if ((recordClass and 0x7fff) == 1) {
                        val value: String? = when (type) {
                            12 -> {
                                if (name == "_airplay._tcp.local") {
                                    val target = readName(length, dataStart, packet)
                                    require(target.second <= offset)
                                    target.first
                                } else {
                                    null
                                }
                            }
                            16 -> {
                                if (name.endsWith("._airplay._tcp.local", false)) {
                                    var model = ""
                                    var cursor = dataStart
                                    // TXT data is a series of length-prefixed strings; if several
                                    // start with "model=" (in any case), the last one wins, and
                                    // the model is an empty string when none does.
                                    while (cursor < offset) {
                                        val entryStart = cursor + 1
                                        val entryLength = packet[cursor].toInt() and 0xff
                                        cursor = entryStart + entryLength
                                        require(cursor <= offset)
                                        val entry = String(packet, entryStart, entryLength, Charsets.UTF_8)
                                        if (entry.startsWith("model=", true)) {
                                            model = entry.substringAfter('=', entry)
                                        }
                                    }
                                    model
                                } else {
                                    null
                                }
                            }
                            33 -> {
                                if (name.endsWith("._airplay._tcp.local", false)) {
                                    require(dataLength >= 7)
                                    // SRV data is priority, weight and port, each two bytes,
                                    // followed by the target name, so the port sits four bytes
                                    // into the data and the target six bytes in.
                                    val port = readUInt16(length, nameEnd + 14, packet)
                                    // Port 0 is rejected, so valid ports are 1 to 65535.
                                    require(!(1 > port || port >= 65536))
                                    val target = readName(length, nameEnd + 16, packet)
                                    val host = target.first
                                    require(target.second <= offset)
                                    "$port|$host"
                                } else {
                                    null
                                }
                            }
                            1, 28 -> {
                                // A data must be 4 bytes and AAAA data 16 bytes.
                                require(dataLength == (if (type == 1) 4 else 16))
                                val raw = packet.copyOfRange(dataStart, offset)
                                val address = InetAddress.getByAddress(raw)
                                // Link-local IPv6 addresses get the receiving scope id when it is
                                // positive, so the text form carries the interface needed to reach
                                // them.
                                if (address is Inet6Address && (address.isLinkLocalAddress && scopeId > 0)) {
                                    Inet6Address.getByAddress(null, raw, scopeId).hostAddress
                                } else {
                                    address.hostAddress
                                }
                            }
                            else -> null
                        }
                        if (value != null) {
                            val now = clock().toLong()
                            // Expiry is in clock milliseconds, 1000 times the TTL in seconds; the
                            // top class bit marks cache flush, and a zero TTL marks a goodbye.
                            parsed.add(MdnsRecord(name, type, value, 1000 * ttl + now, (recordClass and 0x8000) != 0, now, ttl == 0L))
                        }
                    }
                }
            }
            if (result.isSuccess) {
                val now = clock().toLong()
                // Only non-goodbye records that carry the cache-flush bit flush older records with
                // the same name and type.
                val flushed = parsed.filter { it.cacheFlush && !it.goodbye }.map { Pair(it.name, it.type) }.toSet()
                val records = second as ArrayList<MdnsRecord>
                val size = records.size
                for (index in 0 until size) {
                    val record = records[index]
                    // Cached records received at least one second ago with a flushed name and type
                    // have their expiry cut to one second from now, so records from the same burst
                    // are kept.
                    if (flushed.contains(Pair(record.name, record.type)) && now - record.receivedAt >= 1000L) {
                        records[index] = record.copy(expiresAt = minOf(record.expiresAt, 1000 + now))
                    }
                }
                for (record in parsed) {
                    if (record.goodbye) {
                        // A goodbye record lets the matching cached record expire one second later
                        val size1 = records.size
                        for (index in 0 until size1) {
                            val existing = records[index]
                            if (existing.name == record.name && existing.type == record.type
                                && existing.value == record.value) {
                                records[index] = existing.copy(expiresAt = minOf(existing.expiresAt, 1000 + now))
                            }
                        }
                        continue
                    }
                    // An identical name, type and value replaces the older entry, and the new
                    // record goes to the end, which the last() calls in pendingQuestions and
                    // findCandidate rely on to pick the newest.
                    records.removeAll { it.name == record.name && it.type == record.type && it.value == record.value }
                    records.add(record)
                }
            }
        }
    }

    /**
     * With affectsLookahead the node goes into both sets. Otherwise it goes only into the set in
     * second, and only when the set in first does not already hold it.
     */
    fun add(node: ui.layout.D, affectsLookahead: Boolean) {
        val set = second as T_2
        val lookaheadSet = first as T_2
        if (affectsLookahead) {
            lookaheadSet.d(node)
            set.d(node)
        } else if (!lookaheadSet.e(node)) {
            set.d(node)
        }
    }

    /**
     * Applies every command in order to the buffer in second, then builds a new value from the
     * buffer's text, selection and composition, stores it in first and returns it. A failing
     * command is rethrown as a RuntimeException whose message gives the buffer length, composition
     * and selection, followed by each command on its own line; B.x_2 is given the last command
     * attempted.
     */
    fun applyCommands(commands: List<H0.i_2>): H0.z_2 {
        var forward: J_2? = null
        var lastCommand: H0.i_2? = null
        try {
            val size = commands.size
            lastCommand = null
            for (index in 0 until size) {
                lastCommand = commands[index]
                lastCommand.a(second as H0.j_2)
            }
        } catch (e: Exception) {
            val builder = StringBuilder()
            val length = (second as H0.j_2).a.b()
            val composition = (second as H0.j_2).c().toString()
            val buffer = second as H0.j_2
            builder.append("Error while applying EditCommand batch to buffer (length=" + length + ", composition=" + composition
                    + ", selection=" + J_2.g(U1.a_2.i(buffer.b, buffer.c)) + "):")
            builder.append('\n')
            commands.joinTo(builder, separator = "\n", transform = B.x_2(lastCommand, 8, this))
            val message = builder.toString()
            throw RuntimeException(message, e)
        }
        val buffer = second as H0.j_2
        val text = buffer.a.toString()
        val annotated = g_2(text, null, 6)
        val buffer1 = second as H0.j_2
        val selection = U1.a_2.i(buffer1.b, buffer1.c)
        val range = J_2(selection)
        // Depending on J_2.f of the previous selection, the buffer's selection is used as is or
        // rebuilt with its two ends passed in the order J_2.d, J_2.e.
        if (!J_2.f((first as H0.z_2).b)) {
            forward = range
        }
        val finalSelection = if (forward != null) forward.a else U1.a_2.i(J_2.d(selection), J_2.e(selection))
        val composition = (second as H0.j_2).c()
        val newValue = H0.z_2(annotated, finalSelection, composition)
        first = newValue
        return newValue
    }

    /**
     * Returns the first AirPlay candidate the accept function approves within timeoutMs, or null.
     * Strict mode needs a network, and a given network must map to an interface, or the method
     * returns null at once. Cancellation is rethrown so the calling coroutine stops, while every
     * other exception is logged and turned into null. The multicast lock is released in finally on
     * every path.
     */
    suspend fun discover(
        network: Network?,
        timeoutMs: Long = 3000L,
        strict: Boolean = false,
        accept: (AirPlayCandidate) -> Boolean
    ): AirPlayEndpoint? {
        var lock: WifiManager.MulticastLock? = null
        val log = second as (String) -> Unit
        try {
            if (strict && network == null) {
                log("MDNS: car network unavailable; skip strict discovery")
                return null
            }
            val context = first as Context
            val interfaceName = if (network != null) {
                // The interface name is looked up only for a given network; with none, the browse
                // runs on the default interface.
                context.getSystemService(ConnectivityManager::class.java)?.getLinkProperties(network)?.interfaceName
            } else {
                null
            }
            val iface = if (interfaceName != null) NetworkInterface.getByName(interfaceName) else null
            if (network != null && iface == null) {
                log("MDNS: bound network has no interface; skip discovery")
                return null
            }
            try {
                val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
                val multicastLock = wifi?.createMulticastLock("alletro-mdns")
                if (multicastLock != null) {
                    // Without reference counting, the single release in finally frees the lock
                    // however many times it was acquired.
                    multicastLock.setReferenceCounted(false)
                    multicastLock.acquire()
                }
                lock = multicastLock
            } catch (e: Exception) {
                log("MDNS: multicast lock unavailable: " + e.message)
            }
            log("MDNS: dual-stack browse _airplay._tcp.local (if="
                    + (interfaceName ?: "default") + ", " + timeoutMs
                    + "ms)")
            val client = MdnsClient(log)
            // The browser itself is passed to the binder together with the network and interface.
            val binder = NetworkBinder(this, network, iface, 1)
            // The browse runs on the IO dispatcher and suspends the caller until the task returns
            // a candidate or null.
            val candidate = withContext(
                Dispatchers.IO,
                AirPlayBrowseTask(timeoutMs, binder, client, { found: AirPlayCandidate -> accept(found) })
            )
            var endpoint: AirPlayEndpoint? = null
            if (candidate != null) {
                log("MDNS: \u2713 " + candidate.instance + " \u2192 " + candidate.address + ":" + candidate.port)
                endpoint = AirPlayEndpoint(
                    candidate.address,
                    candidate.port,
                    candidate.instance,
                    candidate.model,
                    candidate.host,
                    candidate.addresses
                )
            }
            return endpoint
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("MDNS: discovery failed " + e.javaClass.simpleName + ": " + e.message)
            return null
        } finally {
            // runCatching keeps a failing release from replacing the method's result or exception.
            runCatching { lock?.release() }
        }
    }

    /**
     * With includeMain true only the set in first is checked; with false, a node in either set
     * counts.
     */
    fun contains(node: ui.layout.D, includeMain: Boolean): Boolean {
        var found = (first as T_2).e(node)
        if (!includeMain) {
            found = found || (second as T_2).e(node)
        }
        return found
    }

    /**
     * Prunes expired records, then takes the newest SRV record per instance in list order and
     * tries each address cached for its host, returning the first candidate that accept approves.
     * Each candidate lists its own address first, then the host's other distinct addresses. An
     * empty TXT model becomes null. An instance whose host has no A or AAAA record yields no
     * candidate.
     */
    fun findCandidate(accept: (AirPlayCandidate) -> Boolean): AirPlayCandidate? {
        val now = (first as () -> Number).invoke().toLong()
        val records = second as ArrayList<MdnsRecord>
        records.removeAll { it.expiresAt <= now }
        val services = records.filter { it.type == 33 }.groupBy { it.name }.values.map { it.last() }
        for (service in services) {
            // The part before the bar is the port that onPacket stored; toInt throws if the value
            // lacks it.
            val port = service.value.substringBefore('|').toInt()
            val serviceValue = service.value
            val host = serviceValue.substringAfter('|', serviceValue)
            val txt = records.lastOrNull { it.name == service.name && it.type == 16 }
            var model: String? = null
            if (txt != null) {
                val txtValue = txt.value
                if (txtValue != null && txtValue.length != 0) {
                    model = txtValue
                }
            }
            val addressRecords = records.filter { it.name == host && (it.type == 1 || it.type == 28) }
            for (addressRecord in addressRecords) {
                val allAddresses = records.filter { it.name == host && (it.type == 1 || it.type == 28) }
                    .map { it.value }
                    .distinct()
                val address = addressRecord.value
                val others = allAddresses.filter { it != addressRecord.value }
                val addresses = listOf(address) + others
                val candidate = AirPlayCandidate(address, port, service.name, model, host, addresses)
                if (accept(candidate)) {
                    return candidate
                }
            }
        }
        return null
    }

    /**
     * Forces the lazy value set by the View constructor on first call.
     */
    fun inputMethodManager(): InputMethodManager {
        return (second as Lazy<*>).value as InputMethodManager
    }

    fun currentState(): H_2 {
        return (second as p0).value as H_2
    }

    /**
     * True when either set's d collection holds anything.
     */
    fun isNotEmpty(): Boolean {
        return !(((second as T_2).d as s0.p0).isEmpty() && ((first as T_2).d as s0.p0).isEmpty())
    }

    companion object {

        // Reads a DNS name at offset; returns the name and the offset after it
        @JvmStatic
        fun readName(length: Int, start: Int, bytes: ByteArray): Pair<String, Int> {
            val labels = ArrayList<String>()
            var offset = start
            var end = -1
            var jumps = 0
            var total = 0
            while (true) {
                require(offset >= 0 && offset < length && jumps++ < 128)
                val b = bytes[offset]
                val labelLength = b.toInt() and 0xff
                if (labelLength == 0) {
                    val name = labels.joinToString(".").lowercase(Locale.ROOT)
                    return Pair(name, if (end < 0) offset + 1 else end)
                }
                // Compression pointer
                if ((b.toInt() and 0xc0) == 192) {
                    val pointer = readUInt16(length, offset, bytes) and 0x3fff
                    if (end < 0) {
                        offset += 2
                        end = offset
                    }
                    offset = pointer
                    continue
                }
                require(!(labelLength > 63 || offset + labelLength + 1 > length))
                val step = labelLength + 1
                total += step
                require(total <= 254)
                labels.add(String(bytes, offset + 1, labelLength, Charsets.UTF_8))
                offset += step
            }
        }

        /**
         * Big-endian read that throws IllegalArgumentException when two bytes do not fit below
         * length; for example, bytes 0x84 and 0x00 give 33792.
         */
        @JvmStatic
        fun readUInt16(length: Int, offset: Int, bytes: ByteArray): Int {
            require(!(offset < 0 || offset + 2 > length))
            return (bytes[offset].toInt() and 0xff) shl 8 or (bytes[offset + 1].toInt() and 0xff)
        }

        /**
         * Walks the tree depth first and clears node.M on every node, recursing once per level.
         * For a node whose state passes the checks (c equal to 5, neither e nor d set, N false and
         * E() true) it also visits the delegates carrying bit 0x100 in the chain from node.D.f and
         * calls B on each s0.p_2 found. Branching uses a stack only when a delegate has two or
         * more matching children; with exactly one, the walk moves straight into that child. The
         * next delegate is taken from s0.f_2.f(stack).
         */
        @JvmStatic
        fun refreshSubtree(node: ui.layout.D) {
            val state = node.E
            if (state.c == 5 && !state.e && !state.d && !node.N && node.E()) {
                val head = node.D.f as U.p_2
                if ((head.k and 0x100) != 0) {
                    var current: U.p_2? = head
                    while (current != null) {
                        if ((current.j and 0x100) != 0) {
                            var delegate: U.p_2? = current
                            var stack: K.d_2? = null
                            while (delegate != null) {
                                if (delegate is s0.p_2) {
                                    delegate.B(s0.f_2.t(delegate, 256))
                                } else if ((delegate.j and 0x100) != 0 && delegate is s0.n_2) {
                                    var child: U.p_2? = delegate.v
                                    var count = 0
                                    while (child != null) {
                                        if ((child.j and 0x100) != 0) {
                                            if (++count == 1) {
                                                delegate = child
                                            } else {
                                                if (stack == null) {
                                                    stack = K.d_2(arrayOfNulls<U.p_2>(16))
                                                }
                                                if (delegate != null) {
                                                    stack.b(delegate)
                                                    delegate = null
                                                }
                                                stack.b(child)
                                            }
                                        }
                                        child = child.m
                                    }
                                    if (count == 1) {
                                        continue
                                    }
                                }
                                delegate = s0.f_2.f(stack)
                            }
                        }
                        // The chain is followed only while k still has bit 0x100 set, which stops
                        // the walk once no later entry can match.
                        if ((current.k and 0x100) == 0) {
                            break
                        }
                        current = current.m
                    }
                }
            }
            node.M = false
            val children = node.v()
            val size = children.j
            if (size > 0) {
                val content = children.h
                var index = 0
                do {
                    refreshSubtree(content[index] as ui.layout.D)
                } while (++index < size)
            }
        }
    }
}
