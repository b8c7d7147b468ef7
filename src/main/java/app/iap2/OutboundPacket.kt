package app.iap2

/**
 * One packet waiting for, or holding, a sequence number. group is the sequence it was sent with,
 * updateTimestamp its retransmission deadline and flush the number of resends.
 */
class OutboundPacket(
    val payload: ByteArray,
    val requiresAck: Boolean,
    val sessionId: Int?,
    val flow: Boolean,
) {
    var group = 0
    var updateTimestamp = 0L
    var flush = 0
}
