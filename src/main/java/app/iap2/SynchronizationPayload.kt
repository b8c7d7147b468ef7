/*
 * Holds the negotiated link parameters and session list, and serializes them into the
 * synchronization body that ProtocolSession sends and parses back.
 */
package app.iap2

import java.io.ByteArrayOutputStream

data class SynchronizationPayload(
    val maxOutgoing: Int,
    val maxLength: Int,
    val retransmissionTimeoutMillis: Int,
    val acknowledgementTimeoutMillis: Int,
    val maxRetransmissions: Int,
    val maxAcknowledgements: Int,
    val sessions: List<SessionDescriptor>
) {
    /**
     * Writes a fixed 10-byte header (version byte 1, maxOutgoing, three big-endian 16-bit fields,
     * two counts), then 3 bytes per session. Each value is truncated to its low byte or bytes.
     */
    fun toBytes(): ByteArray {
        val out = ByteArrayOutputStream(10 + sessions.size * 3)
        out.write(1)
        out.write(maxOutgoing)
        out.write(maxLength shr 8)
        out.write(maxLength)
        out.write(retransmissionTimeoutMillis shr 8)
        out.write(retransmissionTimeoutMillis)
        out.write(acknowledgementTimeoutMillis shr 8)
        out.write(acknowledgementTimeoutMillis)
        out.write(maxRetransmissions)
        out.write(maxAcknowledgements)
        for (session in sessions) {
            out.write(session.id)
            out.write(session.kind)
            out.write(session.version)
        }
        return out.toByteArray()
    }

}
