package app.io

/**
 * Fixed inbound buffer of the iAP2 link: bytes position until length are unread. Large enough for
 * the biggest iAP2 packet (65535 bytes).
 */
class InboundBuffer {
    val buffer: Any? = ByteArray(65536)
    var position = 0
    var length = 0

    /** Marks n unread bytes as read, never past length. */
    fun consume(n: Int) {
        position = minOf(position + n, length)
    }
}
