package app.iap2

import android.bluetooth.BluetoothSocket
import app.bluetooth2.PacketUtils
import app.flow.MessageRouter
import org.robolectric.Shadows.shadowOf

/**
 * The car's side of the Bluetooth iAP2 link on the socket the phone accepted: its own link layer
 * (ProtocolSession) over the socket's streams, as Robolectric's socket shadow gives them, answering
 * the phone's identification (declaring one EA protocol), authentication, EA session and Wi-Fi
 * configuration requests with messages built by the program's encoders.
 */
class RfcommCar(socket: BluetoothSocket, private val ssid: String, private val passphrase: String) {
    private val link = ProtocolSession()
    private val router = MessageRouter()
    private val toPhone = shadowOf(socket).inputStreamFeeder
    private val fromPhone = shadowOf(socket).outputStreamSink
    val received = ArrayList<Frame>()

    private fun now() = System.currentTimeMillis()

    /** Starts the link (the car detects and sends SYN at once), then passes bytes both ways until [done] or 10 s. */
    fun run(done: () -> Boolean) {
        link.startNegotiation(now())
        link.negotiationDeadline = now()
        link.syncDeadline = now()
        val deadline = now() + 10_000
        while (!done() && now() < deadline) {
            link.onTick(now())
            val out = link.outboundBuffer.toByteArray().also { link.outboundBuffer.reset() }
            if (out.isNotEmpty()) toPhone.apply { write(out); flush() }
            val available = fromPhone.available()
            if (available > 0) link.receive(ByteArray(available).also { fromPhone.read(it) }, now())
            while (true) {
                val event = link.eventQueue.removeFirstOrNull() ?: break
                if (event is BytesPayload) router.decode(event.bytes).forEach { answer(it) }
            }
            Thread.sleep(10)
        }
    }

    private fun answer(frame: Frame) {
        received += frame
        when (frame.messageId) {
            0x1D00 -> send(0x1D01, Car.IDENTIFICATION + Car.EA_PROTOCOL)
            0xAA00 -> send(0xAA01, PacketUtils.encodeParam(ByteArray(64) { 1 }, 0))
            0xAA02 -> send(0xAA03, PacketUtils.encodeParam(ByteArray(64) { 2 }, 0))
            // The session opens: its id back with status 0.
            0xEA00 -> send(0xEA03, PacketUtils.encodeParam(Car.params(frame)[1]!!, 0) + PacketUtils.encodeByteParam(1, 0))
            0x5702 -> send(
                0x5703,
                PacketUtils.encodeNulString(1, ssid) + PacketUtils.encodeNulString(2, passphrase) +
                    PacketUtils.encodeByteParam(3, 149) + PacketUtils.encodeByteParam(4, 3),
            )
        }
    }

    private fun send(id: Int, body: ByteArray) {
        link.sendControl(PacketUtils.wrapMessage(body, id), now(), true)
    }
}
