/*
 * A plain stand-in for the car's CarPlay head unit, a device that is not part of this program. A
 * run or a test starts it on this machine: it answers the phone's mDNS query for `_airplay._tcp`
 * (UDP multicast on the loopback interface) with its own endpoint on 127.0.0.1, accepts the phone's
 * control connections on its AirPlay port (the port the gateway probe scans), and invites the phone
 * over HTTP on the `_carplay-ctrl._tcp` port the phone advertised. Written from what the program
 * sends and reads (MdnsBrowser, CarPlayCtrlServer); the program's own code never names it.
 */
package stubs.headunit

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class HeadUnit(
    /** The instance name it advertises under `_airplay._tcp.local`. */
    val instance: String = "CarPlay",
    val model: String = "HeadUnit1,1",
    /** The AirPlay port; 0 takes a free one. */
    airplayPort: Int = 0,
    /** Whether it answers `_airplay._tcp` queries (a car that only invites does not). */
    private val answersMdns: Boolean = true,
) : AutoCloseable {
    val address: InetAddress = InetAddress.getLoopbackAddress()
    private val hostName = instance.lowercase().replace(Regex("[^a-z0-9-]"), "-") + ".local"
    private val serviceName = "${instance.lowercase()}._airplay._tcp.local"
    private val control = ServerSocket(airplayPort, 50, address)
    private val mdns = MulticastSocket(null as SocketAddress?)
    private val group = InetSocketAddress(InetAddress.getByName("224.0.0.251"), 5353)
    private val lo = NetworkInterface.getByInetAddress(address)
    private val peers = CopyOnWriteArrayList<Socket>()

    /** Control connections accepted so far, the gateway probe's included. */
    val connections = AtomicInteger()

    /** mDNS queries answered so far. */
    val answered = AtomicInteger()

    val port: Int get() = control.localPort

    init {
        mdns.reuseAddress = true
        mdns.bind(InetSocketAddress(InetAddress.getByAddress(ByteArray(4)), 5353))
        mdns.networkInterface = lo
        mdns.timeToLive = 255
        mdns.joinGroup(group, lo)
        thread("headunit-mdns") { answerQueries() }
        thread("headunit-control") { acceptControl() }
    }

    /**
     * Invites the phone on its `_carplay-ctrl` port with an HTTP request whose target the phone
     * keeps as the invitation's token; returns the phone's status line.
     */
    fun invite(ctrlPort: Int, target: String = "/ctrl-int/1/connect"): String =
        Socket(address, ctrlPort).use { socket ->
            socket.soTimeout = 5_000
            val request = "GET $target HTTP/1.1\r\nHost: ${address.hostAddress}:$ctrlPort\r\n" +
                "User-Agent: AirPlay/320.17\r\n\r\n"
            socket.getOutputStream().write(request.toByteArray(Charsets.ISO_8859_1))
            socket.getInputStream().bufferedReader(Charsets.ISO_8859_1).readLine().orEmpty()
        }

    /** Stops taking control connections (the car's AirPlay receiver is down); mDNS still answers. */
    fun refuseControl() = control.close()

    private fun acceptControl() {
        while (!control.isClosed) {
            val socket = runCatching { control.accept() }.getOrNull() ?: break
            connections.incrementAndGet()
            peers.add(socket)
            // The phone's control channel stays open until the phone closes it.
            thread("headunit-peer") {
                runCatching { socket.use { s -> while (s.getInputStream().read(ByteArray(4096)) >= 0) Unit } }
                peers.remove(socket)
            }
        }
    }

    private fun answerQueries() {
        val buffer = ByteArray(9_000)
        while (!mdns.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            runCatching { mdns.receive(packet) }.getOrElse { return }
            val asked = runCatching { questions(buffer, packet.length) }.getOrNull() ?: continue
            if (!answersMdns || asked.none { it == "_airplay._tcp.local" || it == serviceName || it == hostName }) continue
            val reply = response()
            runCatching { mdns.send(DatagramPacket(reply, reply.size, group)) }
            answered.incrementAndGet()
        }
    }

    /** The names a query asks about; null for a response (the phone's own or another's). */
    private fun questions(bytes: ByteArray, length: Int): List<String>? {
        if (length < 12 || bytes[2].toInt() and 0x80 != 0) return null
        val count = (bytes[4].toInt() and 0xff shl 8) or (bytes[5].toInt() and 0xff)
        var offset = 12
        return List(count) {
            val labels = ArrayList<String>()
            while (bytes[offset].toInt() != 0) {
                val size = bytes[offset].toInt() and 0xff
                labels.add(String(bytes, offset + 1, size, Charsets.UTF_8))
                offset += size + 1
            }
            offset += 5
            labels.joinToString(".").lowercase()
        }
    }

    /** PTR answer with the SRV, TXT and A records as additionals, as a responder sends them. */
    private fun response(): ByteArray {
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.writeShort(0)
        data.writeShort(0x8400)
        data.writeShort(0)
        data.writeShort(1)
        data.writeShort(0)
        data.writeShort(3)
        record(data, "_airplay._tcp.local", 12, 1, name(serviceName))
        val srv = ByteArrayOutputStream().also { s ->
            DataOutputStream(s).apply { writeShort(0); writeShort(0); writeShort(port); write(name(hostName)) }
        }.toByteArray()
        record(data, serviceName, 33, 0x8001, srv)
        val txt = "model=$model".toByteArray(Charsets.UTF_8)
        record(data, serviceName, 16, 0x8001, byteArrayOf(txt.size.toByte()) + txt)
        record(data, hostName, 1, 0x8001, address.address)
        return out.toByteArray()
    }

    private fun record(out: DataOutputStream, owner: String, type: Int, recordClass: Int, rdata: ByteArray) {
        out.write(name(owner))
        out.writeShort(type)
        out.writeShort(recordClass)
        out.writeInt(120)
        out.writeShort(rdata.size)
        out.write(rdata)
    }

    private fun name(text: String): ByteArray {
        val out = ByteArrayOutputStream()
        for (label in text.split('.')) {
            val bytes = label.toByteArray(Charsets.UTF_8)
            out.write(bytes.size)
            out.write(bytes)
        }
        out.write(0)
        return out.toByteArray()
    }

    private fun thread(name: String, body: () -> Unit) =
        Thread(body, name).apply { isDaemon = true; start() }

    override fun close() {
        runCatching { mdns.leaveGroup(group, lo) }
        mdns.close()
        control.close()
        peers.forEach { runCatching { it.close() } }
    }
}
