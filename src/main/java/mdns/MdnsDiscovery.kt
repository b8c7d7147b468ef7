/*
 * The mDNS parts of MdnsBrowser.kt (kind 20, the record cache; kind 21, the AirPlay browse), moved
 * as they are: that file's other kinds are Compose, emoji2 and coroutines internals that the real
 * libraries serve, so it stays out of the build.
 */
package mdns

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiManager
import android.os.SystemClock
import app.bluetooth2.PacketUtils
import app.carplay.discovery.DnsRecord
import app.carplay.discovery.Endpoint
import app.carplay.discovery.MulticastChannel
import app.carplay.discovery.Question
import app.headunit.MdnsSocketBlock
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.withContext

/**
 * One class carries unrelated state pairs, and the kind set by the constructor decides what first
 * and second hold. Calling a method meant for another kind fails with ClassCastException on the
 * casts.
 */
@Suppress("UNCHECKED_CAST")
class MdnsBrowser {

    val kind: Int

    var first: Any? = null

    var second: Any? = null

    /**
     * Kind 21 is the discovery owner: first is the Context used for system services, and second is
     * the log sink that discover writes to.
     */
    constructor(context: Context, log: (String) -> Unit) {
        kind = 21
        first = context
        second = log
    }

    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            20 -> {
                // Clock for record expiry and the record cache
                first = { SystemClock.elapsedRealtime() }
                second = ArrayList<DnsRecord>()
            }
        }
    }

    /**
     * Expired records are dropped first, so anything that has timed out is asked for again. The
     * PTR browse for the service type is always the first question. The linked set removes
     * duplicates and keeps the order in which questions were added.
     */
    fun pendingQuestions(): List<Question> {
        val now = (first as () -> Number).invoke().toLong()
        val records = second as ArrayList<DnsRecord>
        records.removeAll { it.expiresAt <= now }
        val questions = linkedSetOf(Question("_airplay._tcp.local", 12))
        val instances = records.filter { it.type == 12 && it.name == "_airplay._tcp.local" }.map { it.value }
        val srvNames = records.filter { it.type == 33 }.map { it.name }
        // Instances come from PTR answers and from SRV names seen on their own. This lets an SRV
        // that arrived unasked still get its TXT queried.
        for (instance in (instances + srvNames).distinct()) {
            if (records.none { it.name == instance && it.type == 33 }) {
                questions.add(Question(instance, 33))
            }
            if (records.none { it.name == instance && it.type == 16 }) {
                questions.add(Question(instance, 16))
            }
        }
        // Only the last SRV kept for each instance is used. onPacket appends on every update, so
        // that is the newest. Its value is stored as "port|host", so the host is the part after
        // the bar.
        val newestServices = records.filter { it.type == 33 }.groupBy { it.name }.values.map { it.last() }
        for (service in newestServices) {
            val value = service.value
            val host = value.substringAfter('|', value)
            if (records.none { it.name == host && it.type == 1 }) {
                questions.add(Question(host, 1))
            }
            if (records.none { it.name == host && it.type == 28 }) {
                questions.add(Question(host, 28))
            }
        }
        return questions.toList()
    }

    /**
     * The DNS header is 12 bytes, so shorter packets, or lengths past the buffer, are ignored.
     * Parsing is all or nothing: any failed require leaves the cache untouched, because changes
     * are applied only on success.
     */
    fun onPacket(length: Int, scopeId: Int, bytes: ByteArray) {
        val clock = first as () -> Number
        if (12 <= length && length <= bytes.size) {
            val packet = bytes.copyOf(length)
            val parsed = ArrayList<DnsRecord>()
            val result = runCatching {
                // Only responses with opcode 0 and no error code
                require((readUInt16(length, 2, packet) and 0x800f) == 32768)
                val questionCount = readUInt16(length, 4, packet)
                var offset = 12
                repeat(questionCount) {
                    // Each question is a name followed by 4 bytes of type and class.
                    offset = readName(length, offset, packet).second + 4
                    require(offset <= length)
                }
                val recordCount = readUInt16(length, 6, packet) + readUInt16(length, 8, packet) + readUInt16(length, 10, packet)
                // A record needs at least 11 bytes: a 1-byte root name plus 10 fixed bytes. Larger
                // counts are rejected before the loop runs.
                require(recordCount <= length / 11)
                repeat(recordCount) {
                    val nameAndEnd = readName(length, offset, packet)
                    val name = nameAndEnd.first
                    val nameEnd = nameAndEnd.second
                    val type = readUInt16(length, nameEnd, packet)
                    val recordClass = readUInt16(length, nameEnd + 2, packet)
                    // The 32-bit TTL is built from two 16-bit halves. For example, 0x0001 and
                    // 0x0000 give 65536 seconds.
                    val ttl = readUInt16(length, nameEnd + 4, packet).toLong() shl 16 or readUInt16(length, nameEnd + 6, packet).toLong()
                    val dataLength = readUInt16(length, nameEnd + 8, packet)
                    val dataStart = nameEnd + 10
                    offset = dataStart + dataLength
                    require(offset <= length)
                    // Class IN, ignoring the cache-flush bit
                    if ((recordClass and 0x7fff) == 1) {
                        // Types are DNS PTR 12, TXT 16, SRV 33, A 1 and AAAA 28. Only PTRs for the
                        // AirPlay service and TXT or SRV records under it are kept.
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
                                    // TXT data is a run of length-prefixed strings. The last
                                    // "model=" entry wins, and no entry gives an empty model.
                                    var model = ""
                                    var cursor = dataStart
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
                                    // SRV data holds priority, weight and port in 6 bytes, then
                                    // the target name, so at least 7 bytes are needed. The port
                                    // sits at data offset 4 and the target at offset 6.
                                    require(dataLength >= 7)
                                    val port = readUInt16(length, nameEnd + 14, packet)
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
                                require(dataLength == (if (type == 1) 4 else 16))
                                val raw = packet.copyOfRange(dataStart, offset)
                                val address = InetAddress.getByAddress(raw)
                                // Link-local IPv6 addresses get the receiving interface's scope
                                // id, so later connections leave through the same interface.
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
                            // Expiry is in milliseconds. A TTL of 120 received at 5000 expires at
                            // 125000. A zero TTL marks a goodbye.
                            parsed.add(DnsRecord(name, type, value, 1000 * ttl + now, (recordClass and 0x8000) != 0, now, ttl == 0L))
                        }
                    }
                }
            }
            if (result.isSuccess) {
                val now = clock().toLong()
                // Records with the cache-flush bit (mDNS) cap older cached records of the same
                // name and type at one more second. Records received within the last second are
                // spared, so parts of one burst of answers don't evict each other.
                val flushed = parsed.filter { it.cacheFlush && !it.goodbye }.map { Pair(it.name, it.type) }.toSet()
                val records = second as ArrayList<DnsRecord>
                val size = records.size
                for (index in 0 until size) {
                    val record = records[index]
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
                    // A repeated record replaces its older copy, which refreshes its expiry and
                    // receive time.
                    records.removeAll { it.name == record.name && it.type == record.type && it.value == record.value }
                    records.add(record)
                }
            }
        }
    }

    /**
     * This returns null on any failure except cancellation. The multicast lock is always released,
     * if one was taken.
     */
    suspend fun discover(
        network: Network?,
        timeoutMs: Long = 3000L,
        strict: Boolean = false,
        accept: (Endpoint) -> Boolean
    ): Endpoint? {
        var lock: WifiManager.MulticastLock? = null
        val log = second as (String) -> Unit
        try {
            // Strict mode refuses to fall back to the default route when no car network is given.
            if (strict && network == null) {
                log("MDNS: car network unavailable; skip strict discovery")
                return null
            }
            val context = first as Context
            val interfaceName = if (network != null) {
                context.getSystemService(ConnectivityManager::class.java)?.getLinkProperties(network)?.interfaceName
            } else {
                null
            }
            val iface = if (interfaceName != null) NetworkInterface.getByName(interfaceName) else null
            // A bound network without a resolvable interface is skipped, so the browse never goes
            // out on another interface.
            if (network != null && iface == null) {
                log("MDNS: bound network has no interface; skip discovery")
                return null
            }
            try {
                val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
                val multicastLock = wifi?.createMulticastLock("alletro-mdns")
                if (multicastLock != null) {
                    // Not reference counted, so the single release in finally frees it however
                    // many acquires happened.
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
            val binder = MdnsSocketBlock(this, network, iface, 1)
            val candidate = withContext(Dispatchers.IO) { browse(timeoutMs, binder, accept) }
            var endpoint: Endpoint? = null
            if (candidate != null) {
                log("MDNS: \u2713 " + candidate.instance + " \u2192 " + candidate.host + ":" + candidate.port)
                endpoint = Endpoint(
                    candidate.host,
                    candidate.port,
                    candidate.instance,
                    candidate.model,
                    candidate.targetHost,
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
            runCatching { lock?.release() }
        }
    }

    /**
     * Expired records are dropped first. For each instance, a candidate is tried per address
     * record of its SRV host. The tried address comes first in addresses, followed by the other
     * distinct ones. The first candidate that accept approves is returned.
     */
    fun findCandidate(accept: (Endpoint) -> Boolean): Endpoint? {
        val now = (first as () -> Number).invoke().toLong()
        val records = second as ArrayList<DnsRecord>
        records.removeAll { it.expiresAt <= now }
        val services = records.filter { it.type == 33 }.groupBy { it.name }.values.map { it.last() }
        for (service in services) {
            // The SRV value is "port|host", as written by onPacket, so the part before the bar is
            // always a number.
            val port = service.value.substringBefore('|').toInt()
            val serviceValue = service.value
            val host = serviceValue.substringAfter('|', serviceValue)
            val txt = records.lastOrNull { it.name == service.name && it.type == 16 }
            var model: String? = null
            if (txt != null) {
                val txtValue = txt.value
                // An empty TXT model is reported as null.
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
                val candidate = Endpoint(address, port, service.name, model, host, addresses)
                if (accept(candidate)) {
                    return candidate
                }
            }
        }
        return null
    }

    fun logger(message: String) = (second as (String) -> Unit).invoke(message)

    /**
     * Opens an IPv4 and an IPv6 socket on the car's interface, then asks the cache's pending
     * questions every 500 ms and feeds each reply to it, until a candidate is accepted or the time
     * is up. A family whose socket cannot be opened is skipped.
     */
    private suspend fun browse(timeoutMs: Long, binder: MdnsSocketBlock, accept: (Endpoint) -> Boolean): Endpoint? {
        val log = second as (String) -> Unit
        val cache = MdnsBrowser(20)
        val channels = listOf(4, 6).mapNotNull { family ->
            runCatching { binder.invoke(family) as MulticastChannel }
                .onFailure { log("MDNS: IPv$family socket unavailable: " + it.message) }
                .getOrNull()
        }
        try {
            val deadline = SystemClock.elapsedRealtime() + timeoutMs
            while (channels.isNotEmpty() && SystemClock.elapsedRealtime() < deadline) {
                coroutineContext.ensureActive()
                val query = PacketUtils.encodeDnsQuestions(cache.pendingQuestions())
                channels.forEach { channel -> runCatching { channel.send(query) } }
                val roundEnd = minOf(deadline, SystemClock.elapsedRealtime() + 500L)
                while (SystemClock.elapsedRealtime() < roundEnd) {
                    for (channel in channels) {
                        val reply = channel.receive(50) ?: continue
                        cache.onPacket(reply.bytes.size, reply.scopeId, reply.bytes)
                    }
                    cache.findCandidate(accept)?.let { return it }
                }
            }
            return null
        } finally {
            channels.forEach { runCatching { it.close() } }
        }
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
                // This caps labels plus pointer hops at 128, so a pointer loop ends in an
                // exception instead of spinning.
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
                // A label is at most 63 bytes and must fit in the packet. The running total keeps
                // the whole name within the DNS 255-byte limit.
                require(!(labelLength > 63 || offset + labelLength + 1 > length))
                val step = labelLength + 1
                total += step
                require(total <= 254)
                labels.add(String(bytes, offset + 1, labelLength, Charsets.UTF_8))
                offset += step
            }
        }

        /**
         * This is a big-endian read. Bytes 0x01 and 0x02 give 258.
         */
        @JvmStatic
        fun readUInt16(length: Int, offset: Int, bytes: ByteArray): Int {
            require(!(offset < 0 || offset + 2 > length))
            return (bytes[offset].toInt() and 0xff) shl 8 or (bytes[offset + 1].toInt() and 0xff)
        }

    }
}
