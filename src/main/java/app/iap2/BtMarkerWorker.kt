/*
 * Reads one payload from a file descriptor, checks it against the length declared in the JSON
 * request, and forwards it through the link gate. A payload is only passed on while the link is
 * enabled and accepting. Failures are logged by exception class only, and the descriptor is
 * removed from the pending set and closed on every path.
 */
package app.iap2

import android.bluetooth.BluetoothSocket
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import app.navigation.HudLinkManager
import app.navigation.HudLinkSession
import app.navigation.LinkCallbackStub
import java.io.ByteArrayOutputStream
import org.json.JSONObject

/**
 * 4 MiB (4,194,304 bytes), the cap on both the declared and the read length.
 */
private const val MAX_PAYLOAD_BYTES = 4L * 1024 * 1024

class FdSocketInstance(
        private val file: ParcelFileDescriptor,
        private val link: LinkCallbackStub,
        private val manager: HudLinkManager,
        // Not used by the transfer.
        session: HudLinkSession,
        private val requestId: String?
    ) : Runnable {
        override fun run() {
            try {
                ParcelFileDescriptor.AutoCloseInputStream(file).use { stream ->
                    val dataLength =
                        JSONObject(requestId ?: "{}")
                            .optLong(
                                "dataLength",
                                -1L
                            )
                            .also {
                                // A null requestId parses as {} and gives -1, which fails this
                                // check like 0 or any value above the cap; the
                                // IllegalStateException lands in the catch below.
                                check(it in 1L..MAX_PAYLOAD_BYTES)
                            }
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) {
                            break
                        }
                        // Checked before writing, so the buffer never grows past the cap:
                        // 4,194,000 bytes held plus an 8192-byte read throws.
                        check(output.size() + read <= MAX_PAYLOAD_BYTES) { "Link payload exceeds limit" }
                        output.write(buffer, 0, read)
                    }
                    val payload =
                        String(
                            output.toByteArray(),
                            Charsets.UTF_8
                        )
                    // Compares decoded characters, not bytes: three ASCII bytes match dataLength
                    // 3, while a two-byte UTF-8 character counts once.
                    check(payload.length.toLong() == dataLength)
                    if (link.isEnabled() && link.accepting) {
                        val previous = manager.pendingCount
                        val count = previous + 1
                        manager.pendingCount = count
                        // Log the first few payloads, then only at power-of-two counts.
                        if (count <= 4 || (previous and count) == 0) {
                            HudLinkManager.log(
                                "FD payload chars=${payload.length}" +
                                    " count=${manager.pendingCount}; content not logged"
                            )
                        }
                        val messageJson =
                            link.gate.handleMessage(
                                SystemClock.elapsedRealtime(),
                                payload
                            )
                        if (messageJson != null) {
                            link.dispatch(messageJson)
                        }
                    }
                }
            } catch (e: Exception) {
                if (link.isEnabled()) {
                    HudLinkManager.log("FD payload error=" + e.javaClass.simpleName)
                }
            } finally {
                // Runs on every path, so a failed or ignored payload still leaves the pending set;
                // errors from closing are ignored.
                manager.pendingFds.remove(file)
                runCatching { file.close() }
            }
        }
    }
