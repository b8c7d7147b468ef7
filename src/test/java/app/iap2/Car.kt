package app.iap2

import app.bluetooth2.PacketUtils
import app.flow.MessageRouter
import app.navigation.NavigationCue
import io.github.alletro.carui.MediaPlaybackDetails

/**
 * A car for the tests: its own iAP2 link layer (ProtocolSession) and message splitter, wired to the
 * phone's engine the way DispatchTask pumps it (feedPeerBytes / drainOutput with a monotonic clock).
 */
class Car(session: Iap2LinkSession? = null) {
    var now = System.nanoTime() / 1_000_000L
    var link = ProtocolSession()
    private val router = MessageRouter()
    val received = ArrayList<Frame>()
    val files = ArrayList<ByteArray>()
    val log = ArrayList<String>()
    val keys = ArrayList<Int>()
    var cue: NavigationCue? = null
    var artwork: ByteArray? = null
    /** The phone's link session: [session] as the program built it, or one wired to this car's lists. */
    val phone = session ?: Iap2LinkSession(
        "uuid-1", { log += it }, { true }, { cue }, "Pixel", { keys += it },
        { Iap2NowPlaying("Song", "Artist", "Album", "Music", 200_000, 0, 1, artwork, "com.music", MediaPlaybackDetails()) },
        {},
    )

    /** Detect, SYN from the car, SYN+ACK from the phone, then the car's ACK. */
    fun connect(): Car {
        link.startNegotiation(now)
        link.negotiationDeadline = now
        link.syncDeadline = now
        exchange()
        later(2000)
        return this
    }

    /** Identification and authentication as a car answers them; the phone ends READY. */
    fun authenticate(identification: ByteArray = IDENTIFICATION): Car {
        connect()
        send(0x1D01, identification)
        send(0xAA01, PacketUtils.encodeParam(ByteArray(64) { 1 }, 0))
        send(0xAA03, PacketUtils.encodeParam(ByteArray(64) { 2 }, 0))
        return this
    }

    fun send(id: Int, vararg params: ByteArray) {
        link.sendControl(PacketUtils.wrapMessage(params.fold(ByteArray(0)) { a, b -> a + b }, id), now, true)
        exchange()
    }

    fun later(millis: Long) {
        now += millis
        exchange()
    }

    /** Passes bytes both ways until both sides are quiet; answers artwork setup with START and the last chunk with accepted. */
    fun exchange() {
        repeat(100) {
            link.onTick(now)
            val out = link.outboundBuffer.toByteArray().also { link.outboundBuffer.reset() }
            feed(out)
            if (out.isEmpty() && link.outboundBuffer.size() == 0) return
        }
    }

    fun feed(out: ByteArray) {
        val back = if (out.isEmpty()) phone.drainOutput(now) else phone.feedPeerBytes(out, now)
        link.receive(back, now)
        while (true) {
            when (val event = link.eventQueue.removeFirstOrNull() ?: break) {
                is BytesPayload -> received += router.decode(event.bytes)
                is BinaryPayload -> {
                    files += event.bytes
                    val type = event.bytes[1].toInt() and 0xff
                    if (type == 4) link.sendData(byteArrayOf(event.bytes[0], 1), now)
                    if (type and 0x40 != 0) link.sendData(byteArrayOf(event.bytes[0], 5), now)
                }
                is StringPayload -> error(event.error ?: "link closed")
            }
        }
    }

    fun ids() = received.map { it.messageId }

    fun last(id: Int) = received.last { it.messageId == id }

    companion object {
        fun u16s(vararg ids: Int) = ids.fold(ByteArray(0)) { a, id -> a + byteArrayOf((id shr 8).toByte(), id.toByte()) }

        fun empty(vararg ids: Int) = ids.fold(ByteArray(0)) { a, id -> a + PacketUtils.encodeParam(ByteArray(0), id) }

        /** params of a message body by id */
        fun params(frame: Frame) = PacketUtils.parseTlvList(frame.body).associate { it.id to it.value }

        /** A BMW MGU that sends vehicle status and HID, with one media HID component (5) and range/temperature/gasoline fields. */
        val IDENTIFICATION = PacketUtils.encodeNulString(0, "iDrive") + PacketUtils.encodeNulString(1, "MGU-55-BMW") +
            PacketUtils.encodeNulString(2, "BMW Group") +
            PacketUtils.encodeParam(u16s(0xA101, 0x6800, 0x6802), 6) + PacketUtils.encodeParam(u16s(0xA100, 0x5001), 7) +
            PacketUtils.encodeParam(PacketUtils.encodeU16Param(0, 5) + PacketUtils.encodeByteParam(2, 1), 18) +
            PacketUtils.encodeParam(empty(3, 4, 9), 21)

        /** An EA protocol (id 1) as a car declares it in its identification. */
        val EA_PROTOCOL = PacketUtils.encodeParam(PacketUtils.encodeByteParam(0, 1) + PacketUtils.encodeNulString(1, "com.example.carapp"), 10)
    }
}
