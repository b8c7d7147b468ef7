/*
 * Reassembles text sent as JSON begin, chunk and end transfer messages, and hands out numbered
 * sessions for host requests. handleMessage passes other input through unchanged and returns null
 * while a transfer is in progress or when anything fails. On a valid end message it returns the
 * decoded UTF-8 text. nextFrame, confirm and allComplete keep their sessions in the same map.
 */
package app.iap2

import app.bluetooth2.PacketUtils
import app.iap2.Session as SingleHostSession
import app.navigation.Transfer as ChunkTransfer
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.Base64

internal class TransferBuffer {
    // Holds either chunked transfers keyed by id, or sessions keyed by (messageId, payload).
    private val transfers = LinkedHashMap<Any, Any>()

    fun handleMessage(now: Long, raw: String): String? {
        return runCatching {
            require(raw.length <= 8_388_608)
            // A transfer expires ten seconds after its begin_transfer, counted from the start
            // rather than from the last chunk.
            transfers.entries.removeAll { now - (it.value as ChunkTransfer).started > 10_000L }
            val message =
                runCatching { JSONObject(raw) }.getOrNull() ?: return raw
            val type = message.optString("type")
            if (type !in listOf("begin_transfer", "chunk_data", "end_transfer")) return raw
            val id = message.getString("transferId")
            require(id.length in 1..100)
            if (type == "begin_transfer") {
                // Restarting an id discards its old state; apart from that, at most two transfers
                // may be open.
                transfers.remove(id)
                require(transfers.size < 2)
                val size =
                    message.getLong(
                        if (message.has("totalSize")) {
                            "totalSize"
                        } else {
                            "total_size"
                        },
                    )
                val count = message.getLong("totalChunks")
                require(size in 1..4_194_304)
                require(count in 1..128)
                transfers[id] =
                    ChunkTransfer(
                        size.toInt(),
                        arrayOfNulls(count.toInt()),
                        now,
                    )
                // Null here and below tells the caller the message was consumed with no result
                // yet.
                return null
            }
            if (type == "chunk_data") {
                val current = transfers[id] as ChunkTransfer? ?: return null
                val index = message.getLong("chunkIndex")
                val data = message.getString("data")
                // A bad index or oversized Base64 text abandons the whole transfer, not just the
                // chunk.
                if (index !in 0L until current.chunks.size || data.length > 65_536) {
                    transfers.remove(id)
                    return null
                }
                val chunk = Base64.getDecoder().decode(data)
                val existing = current.chunks[index.toInt()]
                // An identical resend is ignored; a conflicting one abandons the transfer.
                if (existing != null) {
                    if (!existing.contentEquals(chunk)) transfers.remove(id)
                    return null
                }
                // Decoded chunks are capped at 32768 bytes and may not exceed the declared total.
                // For example, size 10 accepts chunks of 6 and 4 bytes but not a further chunk of
                // 1.
                if (chunk.size > 32_768 || current.bytes + chunk.size > current.size) {
                    transfers.remove(id)
                    return null
                }
                current.chunks[index.toInt()] = chunk
                current.bytes += chunk.size
                return null
            }
            val current = transfers.remove(id) as ChunkTransfer? ?: return null
            // The transfer has already been removed, so a failed check here drops it for good.
            require(
                message.optString("status") == "success" &&
                    current.bytes == current.size &&
                    current.chunks.all { it != null },
            )
            val output = ByteArrayOutputStream(current.size)
            current.chunks.forEach { output.write(it!!) }
            String(output.toByteArray(), Charsets.UTF_8)
        }.getOrNull()
    }

    val allComplete: Boolean
        get() = transfers.isNotEmpty() && transfers.values.all { (it as SingleHostSession).confirmed }

    /** The car's status for session [id] (0xEA03) confirms it. */
    fun confirm(id: Int) {
        transfers.values.filterIsInstance<SingleHostSession>().filter { it.id == id }.forEach { it.confirmed = true }
    }

    fun nextFrame(
        messageId: Int,
        payload: String,
    ): ByteArray {
        val request = Pair(messageId, payload)
        val transfer =
            transfers.getOrPut(request) {
                // Repeating the same messageId and payload reuses its session; a new pair gets the
                // next 1-based id, taken from the map size.
                SingleHostSession(transfers.size + 1)
            } as SingleHostSession
        return PacketUtils.encodeByteParam(0, messageId) +
            PacketUtils.encodeU16Param(1, transfer.id)
    }
}
