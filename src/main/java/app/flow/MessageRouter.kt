package app.flow

import app.bluetooth2.PacketUtils
import app.iap2.Frame
import java.io.ByteArrayOutputStream

/**
 * Splits control-session payloads into iAP2 messages (40 40, u16 total length, u16 id, params),
 * the inverse of PacketUtils.wrapMessage. A message split over several link packets is held until
 * its last byte arrives; bytes that do not start a message are skipped.
 */
class MessageRouter {
    private val pending = ByteArrayOutputStream()

    fun decode(bytes: ByteArray): List<Frame> {
        pending.write(bytes)
        val data = pending.toByteArray()
        var offset = 0
        val frames = ArrayList<Frame>()
        while (data.size - offset >= 6) {
            if (data[offset] != 0x40.toByte() || data[offset + 1] != 0x40.toByte()) {
                offset++
                continue
            }
            val length = PacketUtils.readUint16(data, offset + 2)
            if (length < 6) {
                offset += 2
                continue
            }
            if (data.size - offset < length) break
            val messageId = PacketUtils.readUint16(data, offset + 4)
            frames.add(Frame(data.copyOfRange(offset + 6, offset + length), messageId))
            offset += length
        }
        pending.reset()
        pending.write(data, offset, data.size - offset)
        return frames
    }
}
