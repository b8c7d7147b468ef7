/*
 * A plain stand-in for the map app's (高德地图, com.autonavi.minimap) HUD link service
 * AmapLinkService, another program that is not part of this one. A run or a test registers its
 * binder for the bind as the system would (Robolectric's
 * ShadowApplication.setComponentNameAndServiceForBindService); the program's own code never names
 * it. Written from the transactions the program makes on com.amap.linksdk.aidldefine.ILinkSdkControl:
 * 1 authenticates and answers a session token, 3 registers a client package's callback binder (a
 * null binder unregisters it), 4 unregisters, 2 is a guidance query carrying the token. Once a
 * registered client has queried guidance with a valid token, the service sends it the current step
 * of its route, and each later step as the route advances, to the callback (code 1) as a bizType 113
 * envelope, in turn: plain JSON, AES-GCM encrypted ({"encrypted":true,"content":Base64}), plain JSON
 * split into a chunked transfer (begin_transfer, chunk_data with Base64 pieces, end_transfer), and
 * encrypted by file descriptor (code 2: a pipe holding the envelope, then a JSON header with its
 * dataLength in characters).
 */
package stubs.amap

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class AmapLinkService(
    /** The route being navigated, one step per maneuver. */
    private val route: List<Step>,
    /** Whether authentication is granted (the user allowed the link in the map app). */
    @Volatile var grantAuth: Boolean = true,
) : Binder() {
    /** One step: the map app's maneuver id, metres to it, metres to the destination, the road after it. */
    data class Step(val maneuverId: Int, val segmentMeters: Long, val routeMeters: Long, val nextRoad: String)

    private val random = SecureRandom()
    private val tokens = CopyOnWriteArrayList<String>()
    private val callbacks = LinkedHashMap<String, IBinder>()
    private val guided = LinkedHashSet<String>()
    private var position = 0

    /** Every transaction code received, in order. */
    val calls = CopyOnWriteArrayList<Int>()

    /** How each step was sent (plain, encrypted, in chunks, by fd), in order. */
    val sent = CopyOnWriteArrayList<String>()

    /** Every callback binder ever registered, the current one last. */
    val registered = CopyOnWriteArrayList<IBinder>()

    init {
        attachInterface(null, DESCRIPTOR)
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code !in 1..4) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(DESCRIPTOR)
        calls += code
        val toSend = ArrayList<IBinder>()
        synchronized(this) {
            reply?.writeNoException()
            when (code) {
                1 -> {
                    data.readString()
                    val answer = if (grantAuth) {
                        val token = UUID.randomUUID().toString()
                        tokens += token
                        JSONObject().put("status", "success").put("data", JSONObject().put("token", token))
                    } else {
                        JSONObject().put("status", "denied").put("errorCode", 403)
                    }
                    reply?.writeString(answer.toString())
                }
                3 -> {
                    data.readInt()
                    val callback = data.readStrongBinder()
                    val pkg = data.readString().orEmpty()
                    if (callback == null) {
                        callbacks.remove(pkg)
                        guided.remove(pkg)
                    } else {
                        callbacks[pkg] = callback
                        registered += callback
                    }
                    reply?.writeInt(if (pkg.isEmpty()) 0 else 1)
                }
                4 -> {
                    val pkg = data.readString().orEmpty()
                    callbacks.remove(pkg)
                    guided.remove(pkg)
                    reply?.writeInt(1)
                }
                else -> {
                    val request = JSONObject(data.readString().orEmpty())
                    val valid = request.optString("token") in tokens
                    reply?.writeString(
                        JSONObject().put("status", if (valid) "success" else "fail").put("errorCode", if (valid) 0 else 401)
                            .put("requestId", request.optInt("requestId")).toString()
                    )
                    // A guidance query from a registered client starts guidance for it.
                    if (valid) callbacks.entries.filter { guided.add(it.key) }.forEach { toSend += it.value }
                }
            }
        }
        toSend.forEach { send(it) }
        return true
    }

    /** The route advances to its next step, which goes to every client being guided. */
    fun advance() {
        val targets = synchronized(this) {
            if (position < route.size - 1) position++
            guided.mapNotNull { callbacks[it] }
        }
        targets.forEach { send(it) }
    }

    /** Sends the current step to a client: plain, encrypted, plain in chunks, then encrypted by fd, in turn. */
    private fun send(callback: IBinder) {
        val (step, way) = synchronized(this) {
            route[position] to (sent.size % 4).also { sent += listOf("plain", "encrypted", "in chunks", "by fd")[it] }
        }
        val envelope = envelope(step, way % 2 == 1)
        when (way) {
            2 -> chunks(envelope).forEach { deliver(callback, it) }
            3 -> deliverByFd(callback, envelope)
            else -> deliver(callback, envelope)
        }
    }

    fun envelope(step: Step, encrypted: Boolean): String {
        val item = JSONObject().put("type", 4).put(
            "data",
            JSONObject().put("curManeuverID", step.maneuverId).put("segmentRemainDist", step.segmentMeters)
                .put("routeRemainDist", step.routeMeters).put("nextRouteName", step.nextRoad),
        )
        val message = JSONObject().put("bizType", 113).put("datas", JSONArray().put(item).toString()).toString()
        if (!encrypted) return message
        // [AAD length, AAD, key length, key, 12-byte nonce, ciphertext with its 16-byte tag]
        val aad = ByteArray(8).also(random::nextBytes)
        val key = ByteArray(16).also(random::nextBytes)
        val nonce = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad)
        val sealed = cipher.doFinal(JSONObject().put("data", message).toString().toByteArray())
        val bytes = ByteBuffer.allocate(4 + aad.size + 4 + key.size + nonce.size + sealed.size)
            .putInt(aad.size).put(aad).putInt(key.size).put(key).put(nonce).put(sealed).array()
        return JSONObject().put("encrypted", true).put("content", Base64.getEncoder().encodeToString(bytes)).toString()
    }

    /** A message as one chunked transfer: its UTF-8 bytes in Base64 pieces of [size] bytes. */
    fun chunks(message: String, size: Int = 64): List<String> {
        val id = UUID.randomUUID().toString()
        val pieces = message.toByteArray().toList().chunked(size)
        return listOf(
            JSONObject().put("type", "begin_transfer").put("transferId", id)
                .put("totalSize", message.toByteArray().size).put("totalChunks", pieces.size),
        ).plus(pieces.mapIndexed { index, piece ->
            JSONObject().put("type", "chunk_data").put("transferId", id).put("chunkIndex", index)
                .put("data", Base64.getEncoder().encodeToString(piece.toByteArray()))
        }).plus(JSONObject().put("type", "end_transfer").put("transferId", id).put("status", "success"))
            .map(JSONObject::toString)
    }

    /** Sends one message to a client's callback (code 1, one way), as the map app does. */
    fun deliver(callback: IBinder, envelope: String) = call(callback, 1) { writeString(envelope) }

    /**
     * Sends one payload to a client's callback by file descriptor (code 2, one way): the read end of
     * a pipe that holds it, handed over (closed here), then the header with [dataLength].
     */
    fun deliverByFd(callback: IBinder, payload: String, dataLength: Long = payload.length.toLong()) {
        val (read, write) = ParcelFileDescriptor.createPipe()
        ParcelFileDescriptor.AutoCloseOutputStream(write).use { it.write(payload.toByteArray()) }
        call(callback, 2) {
            writeTypedObject(read, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
            writeString(JSONObject().put("dataLength", dataLength).toString())
        }
    }

    private fun call(callback: IBinder, code: Int, writer: Parcel.() -> Unit) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            // The callback's interface is asked of the callback itself, as across processes.
            callback.transact(INTERFACE_TRANSACTION, data, reply, 0)
            data.setDataPosition(0)
            data.writeInterfaceToken(reply.readString().orEmpty())
            data.writer()
            callback.transact(code, data, null, FLAG_ONEWAY)
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    companion object {
        const val DESCRIPTOR = "com.amap.linksdk.aidldefine.ILinkSdkControl"
    }
}
