package app.navigation

import android.os.Binder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import app.iap2.FdSocketInstance
import app.iap2.TransferBuffer

/**
 * The callback binder a session registers with the map app's link service. Code 1 carries a message,
 * code 2 a payload by file descriptor with a JSON header naming its dataLength ([FdSocketInstance]).
 * Both are handled on the manager's executor and, while the session is alive and registered, pass
 * the chunk gate before they reach the session's envelope handling.
 */
class LinkCallbackStub(private val session: HudLinkSession) : Binder() {
    /** Puts chunked transfers (begin_transfer, chunk_data, end_transfer) back together. */
    internal val gate = TransferBuffer()

    val accepting: Boolean
        get() = session.bound

    fun isEnabled(): Boolean = session.isAlive()

    fun dispatch(json: String) = session.handleEnvelope(json)

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        val owner = session.owner
        return when (code) {
            1 -> {
                // Callbacks that lack the expected interface token throw here and are never
                // queued.
                data.enforceInterface(HudAuthClient.CALLBACK_DESCRIPTOR)
                val payload = data.readString().orEmpty()
                // Decoding runs on the manager's single-thread executor. Callbacks are
                // therefore handled one at a time and in arrival order, which keeps the
                // manager's plain counters and collections on one thread.
                owner.executor.submit {
                    // Only a live, bound session gets guidance; a null result from the gate drops
                    // the update.
                    if (isEnabled() && accepting) {
                        gate.handleMessage(SystemClock.elapsedRealtime(), payload)?.let { dispatch(it) }
                    }
                }
                true
            }
            2 -> {
                data.enforceInterface(HudAuthClient.CALLBACK_DESCRIPTOR)
                val file = data.readTypedObject(ParcelFileDescriptor.CREATOR)
                val header = data.readString()
                // Held in pendingFds until read, so a release or shutdown closes it.
                if (file != null) {
                    owner.pendingFds.add(file)
                    owner.executor.execute(FdSocketInstance(file, this, owner, session, header))
                }
                true
            }
            INTERFACE_TRANSACTION -> {
                reply?.writeString(HudAuthClient.CALLBACK_DESCRIPTOR)
                true
            }
            else -> super.onTransact(code, data, reply, flags)
        }
    }
}
