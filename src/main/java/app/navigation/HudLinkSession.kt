package app.navigation

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.os.SystemClock
import app.bluetooth2.CarPlayUtils
import app.prefs.SettingsStore
import io.github.alletro.session.SessionManager
import java.nio.ByteBuffer
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Binds one link session to its manager. The session stays live only while the manager is up,
 * release() has not run and the token still matches the manager's connection state.
 */
class HudLinkSession(val owner: HudLinkManager, val token: Long) {
    @Volatile
    var disposed = false
    @Volatile
    var connected = false
    @Volatile
    @JvmField
    var bound = false
    @Volatile
    var remote: IBinder? = null
    var serviceBound = false
    /** The client package registered with the map app's link service; release names the same one. */
    val pkg = "com.amap.minimap"
    /**
     * Outside debug mode, each session takes the next generation and clears the cached event,
     * route and guidance. Generation 0 means this session's callbacks never reach
     * NavigationState.apply.
     */
    val generation = if (owner.debugMode) {
        0L
    } else {
        val state = NavigationState.state
        synchronized(state) {
            val next = state.generationCounter + 1L
            state.generationCounter = next
            state.activeGeneration = next
            state.cachedEvent = null
            state.cachedRoute = null
            state.cachedGuidance = null
            next
        }
    }
    /**
     * Rebinds when neither connected nor bound is set by the time this runs, but only if the
     * session is still alive.
     */
    @JvmField
    val timeoutTask = Runnable {
        if (isAlive() && !connected && !bound) {
            owner.scheduleRebind(this, "authentication unavailable")
        }
    }
    private val rebindTask = Runnable { }
    val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            if (service == null || !isAlive()) return
            HudLinkManager.log("link service connected")
            remote = service
            owner.executor.execute { register(service) }
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            if (isAlive()) {
                HudLinkManager.log("link service disconnected")
                owner.scheduleRebind(this@HudLinkSession, "link service disconnected")
            }
        }
        override fun onNullBinding(name: ComponentName?) {
            if (isAlive()) {
                HudLinkManager.log("link service null binding")
                owner.scheduleRebind(this@HudLinkSession, "link service null binding")
            }
        }
        override fun onBindingDied(name: ComponentName?) {
            if (isAlive()) {
                HudLinkManager.log("link service binding died")
                owner.scheduleRebind(this@HudLinkSession, "link service binding died")
            }
        }
    }
    private val callback = LinkCallbackStub(this)

    /**
     * The token check makes a session that has been replaced report itself as dead.
     */
    fun isAlive(): Boolean = !owner.destroyed && !disposed && owner.connectionState.matchesSequence(token)

    fun release() {
        // disposed is set first so that isAlive() is already false for every step below and for
        // the queued ReleaseTask.
        disposed = true
        connected = false
        NavigationState.state.release(generation)
        val state = owner.connectionState
        synchronized(state) {
            // The epoch is only bumped while this session's token still matches, so releasing a
            // stale session leaves a newer one alone.
            if (state.matchesSequence(token)) state.sequence += 1L
        }
        HudLinkHost.mainHandler.removeCallbacks(timeoutTask)
        owner.pendingFds.forEach { runCatching { it.close() } }
        owner.pendingFds.clear()
        // The binder and bound flag are read and cleared before the release transaction is queued.
        // A second release() then finds nothing to send.
        val binder = remote
        val hasBinding = bound
        bound = false
        remote = null
        if (binder != null && hasBinding) {
            runCatching { owner.executor.execute(ReleaseTask(this, owner, binder)) }
        }
        if (serviceBound) {
            serviceBound = false
            runCatching { owner.context.unbindService(serviceConnection) }
        }
    }

    private class ReleaseTask(
        private val session: HudLinkSession,
        private val owner: HudLinkManager,
        private val binder: IBinder
    ) : Runnable {
        override fun run() {
            // Skips the transaction if the session is still alive when the task runs.
            if (session.isAlive()) return
            try {
                // Transaction 3 carries the host uid and a null callback binder. The reply is
                // recycled straight away because nothing is read from it.
                HudLinkManager.transactChecked(binder, 3) {
                    writeInt(owner.hostUid)
                    writeStrongBinder(null)
                    writeString("com.amap.minimap")
                    writeInt(0)
                    writeString("")
                }.recycle()
                HudLinkManager.log("session released")
            } catch (throwable: Throwable) {
                HudLinkManager.log("session release failed: $throwable")
            }
        }
    }

    /**
     * Registration on the executor once the link service is connected: transaction 1 authenticates
     * (a reply of {"status":"success","data":{"token"}}), transaction 3 registers [pkg] with the
     * callback binder, and with the token transaction 2 queries guidance with cmd 7 then cmd 5. A
     * refused authentication goes to AuthFailureTask mode 1, any error to mode 2, the registration
     * outcome to RegistrationResultTask.
     */
    private fun register(binder: IBinder) {
        if (!isAlive()) return
        try {
            // A wrong descriptor makes check throw, which the catch below reports as failure code 2.
            check(binder.interfaceDescriptor == "com.amap.linksdk.aidldefine.ILinkSdkControl")
            val registrationResult = HudLinkManager.transactChecked(binder, 1) { writeString("") }.let { parcel ->
                try {
                    // A null reply becomes "", and JSONObject("") throws, which also ends in failure
                    // code 2.
                    JSONObject(parcel.readString().orEmpty())
                } finally {
                    parcel.recycle()
                }
            }
            val ok = registrationResult.optString("status") == "success"
            HudLinkManager.log("authenticate=${if (ok) "success" else "not-success"}; token not logged")
            // Liveness is re-checked after each transaction because the session can detach while
            // the call blocks.
            if (!isAlive()) return
            if (!ok) {
                HudLinkHost.mainHandler.post(AuthFailureTask(owner, this, 1))
                return
            }
            // Marks authentication as done even if registration below returns false.
            connected = true
            // Transaction 3 carries what release() clears: the host uid, the callback binder and pkg.
            val registered = HudLinkManager.transactChecked(binder, 3) {
                writeInt(owner.hostUid)
                writeStrongBinder(callback)
                writeString(pkg)
                writeInt(0)
                writeString("")
            }.let { p ->
                try {
                    p.readInt() != 0
                } finally {
                    p.recycle()
                }
            }
            if (!isAlive()) {
                // Registered but detached: transaction 4 with the same package undoes it.
                if (registered) runCatching { HudLinkManager.transactChecked(binder, 4) { writeString(pkg) }.recycle() }
                return
            }
            bound = registered
            HudLinkManager.log("registered=$registered; awaiting actual guidance, registration is not HUD output")
            HudLinkHost.mainHandler.post(RegistrationResultTask(this, registered, owner))
            val token = registrationResult.optJSONObject("data")?.optString("token").orEmpty()
            // The guidance queries need both a successful registration and a non-empty token.
            if (!registered || token.isEmpty()) return
            // Each query's failure is swallowed so one failure does not skip the other.
            for (cmd in listOf(7, 5)) {
                if (!isAlive()) return
                val request = JSONObject().put("cmd", cmd).put("requestId", 100_000 + (System.nanoTime() % 900_000).toInt())
                    .put("token", token).put("sessionId", "alletro-${this.token}")
                runCatching {
                    HudLinkManager.transactChecked(binder, 2) { writeString(request.toString()) }.let { p ->
                        try {
                            val response = JSONObject(p.readString().orEmpty())
                            HudLinkManager.log("guidance query cmd=$cmd status=${response.optString("status")} error=${response.optInt("errorCode", 0)}; token not logged")
                        } finally {
                            p.recycle()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Only the exception class is logged, never its message, so the token is never logged.
            HudLinkManager.log("registration error=${e.javaClass.simpleName}")
            HudLinkHost.mainHandler.post(AuthFailureTask(owner, this, 2))
        }
    }

    fun handleEnvelope(payload: String) {
        val envelope = runCatching {
            // Input is capped at 8 MiB of characters before any parsing.
            require(payload.length <= 8 * 1024 * 1024)
            val trimmed = payload.trim()
            val encoded = if (trimmed.startsWith("{")) {
                val root = JSONObject(trimmed)
                // Plain JSON messages are used as they are
                if (!root.optBoolean("encrypted")) return@runCatching trimmed
                root.getString("content")
            } else trimmed
            // Whitespace is stripped first because the basic java.util.Base64 decoder rejects it.
            val encodedText = String(encoded.filterNot { it.isWhitespace() }.toCharArray())
            val bytes = Base64.getDecoder().decode(encodedText)
            require(bytes.size in 36..4 * 1024 * 1024)

            // Layout: AAD length, AAD, key length, key, 12-byte nonce, ciphertext
            val buffer = ByteBuffer.wrap(bytes)
            val tagLength = buffer.int
            // The check also makes sure the 4-byte key length that follows is present.
            require(tagLength in 1..99 && buffer.remaining() >= tagLength + 4)

            val tag = ByteArray(tagLength).also { buffer.get(it) }
            val keyLength = buffer.int
            // The extra 28 bytes cover the 12-byte nonce plus at least the 16-byte GCM tag.
            require(keyLength in listOf(16, 24, 32) && buffer.remaining() >= keyLength + 28)

            val key = ByteArray(keyLength).also { buffer.get(it) }
            try {
                val nonce = ByteArray(12).also { buffer.get(it) }
                val ciphertext = ByteArray(buffer.remaining()).also { buffer.get(it) }

                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                cipher.updateAAD(tag)

                val decrypted = cipher.doFinal(ciphertext).toString(Charsets.UTF_8)
                // A decrypted object whose only field is a string "data" is unwrapped to that
                // string. Any other shape is used whole.
                JSONObject(decrypted).let { wrapper ->
                    if (wrapper.length() == 1 && wrapper.has("data") && wrapper.opt("data") is String) {
                        wrapper.getString("data")
                    } else {
                        decrypted
                    }
                }
            } finally {
                // The key bytes are zeroed even when decryption fails.
                key.fill(0, 0, keyLength)
            }
        }.getOrNull()
        // A bad length, bad Base64 or a failed GCM tag check all end here, and only the payload
        // length is logged.
        if (envelope == null) {
            HudLinkManager.log("callback envelope invalid bytes=${payload.length}")
            return
        }

        val messageObject = JSONObject(envelope)

        // Debug event summaries are capped at 64 log lines in total and 64 items per callback.
        if (messageObject.optInt("bizType") == 113 &&
            SettingsStore.requirePrefs().getBoolean("debug_log_enabled", false) && owner.loggedEventCount < 64) {
            runCatching {
                JSONArray(messageObject.optString("datas"))
            }.onSuccess { datas ->
                for (index in 0 until datas.length().coerceAtMost(64)) {
                    val item = datas.optJSONObject(index) ?: continue
                    val eventType = item.optInt("type", -1)
                    val eventData = item.opt("data").let { raw ->
                        raw as? JSONObject ?: (raw as? String)?.let { text -> CarPlayUtils.parseJsonObject(text) }
                    }
                    val summaryKeys = when (eventType) {
                        3 -> listOf("eventType", "errorCode", "routeType", "status", "operationType")
                        7 -> listOf("naviMode", "naviType")
                        18 -> listOf("modeType")
                        else -> continue
                    }
                    // Only whole numeric values are reported
                    val parts = ArrayList<String>()
                    for (key in summaryKeys) {
                        val number = eventData?.opt(key) as? Number ?: continue
                        val value = number.toDouble()
                        // For example, 3.0 is logged as "3" while 3.5 is skipped.
                        if (!value.isInfinite() && !value.isNaN() && value == number.toLong().toDouble()) {
                            parts.add("$key=${number.toLong()}")
                        }
                    }
                    if (parts.isEmpty()) continue
                    val summary = "type=$eventType ${parts.joinToString(" ")}; business state, rendering unknown"
                    // A type is logged again only when its summary changes. The cap is checked
                    // again because it can be reached partway through this loop.
                    if (owner.eventsByType[eventType] != summary && owner.loggedEventCount < 64) {
                        owner.eventsByType[eventType] = summary
                        owner.loggedEventCount++
                        SessionManager.log("MAP-NAV-EVENT: $summary")
                    }
                }
            }
        }

        if (messageObject.optInt("bizType") == 113 &&
            generation != 0L && SessionManager.isEnabled()) {
            val datas = runCatching { JSONArray(messageObject.optString("datas")) }.getOrNull()
            val now = SystemClock.elapsedRealtime()
            var accepted = false
            if (datas != null) {
                for (index in 0 until datas.length()) {
                    val nav = datas.optJSONObject(index) ?: continue
                    val data = nav.opt("data").let { raw ->
                        raw as? JSONObject ?: (raw as? String)?.let { text -> CarPlayUtils.parseJsonObject(text) }
                    }
                    accepted = NavigationState.apply(generation, nav.optInt("type", -1), data, now) || accepted
                }
            }
            // Guidance is logged at most once every 5000 ms, and only after some item was
            // accepted.
            if (accepted && now >= owner.nextGuidanceAt) {
                owner.nextGuidanceAt = now + 5000
                val state = NavigationState.guidance()
                HudLinkManager.log("guidance state=${state?.state} maneuver=${state?.maneuver} distance=${state?.distanceMeters}m; road text omitted")
            }
        }
        val samplePayloads = owner.samplePayloads
        // The capture keeps at most 16 samples, one per type. Types 13, 16, 22 and 23 and items
        // over 8 KiB are left out.
        if (messageObject.optInt("bizType") == 113 && samplePayloads.length() < 16) {
            runCatching {
                JSONArray(messageObject.optString("datas"))
            }.onSuccess { datas ->
                for (index in 0 until datas.length()) {
                    val item = datas.optJSONObject(index) ?: continue
                    val type = item.optInt("type", -1)
                    if (type < 0 || type in listOf(13, 16, 22, 23)) continue
                    if (type in owner.seenTypes || samplePayloads.length() >= 16 || item.toString().length > 8 * 1024) continue
                    owner.seenTypes += type
                    // Type 4 samples keep only the five listed fields.
                    val sanitized = if (type == 4) {
                        val raw = item.opt("data")
                        val data = raw as? JSONObject ?: (raw as? String)?.let { text -> CarPlayUtils.parseJsonObject(text) }
                        JSONObject().put("type", type).put("data", JSONObject().apply {
                            for (key in listOf("eventType", "curManeuverID", "segmentRemainDist", "routeRemainDist", "nextRouteName")) {
                                if (data?.has(key) == true) put(key, data.opt(key))
                            }
                        })
                    } else item
                    samplePayloads.put(sanitized)
                    val captureFile = owner.captureFile
                    runCatching {
                        captureFile.parentFile?.mkdirs()
                        // The whole sample array is rewritten on each new sample.
                        captureFile.outputStream().use { it.write(samplePayloads.toString().toByteArray()) }
                    }
                    // The log shows only the key names and value class names of the first 40 keys,
                    // never the values.
                    val datasValue: Any? = JSONArray().put(item).toString()
                    val datasText = datasValue as? String
                    val labels = if (datasText == null) {
                        "datas:" + (datasValue?.javaClass?.simpleName ?: "null")
                    } else {
                        val first = runCatching {
                            val array = JSONArray(datasText)
                            if (array.length() == 0) null else array.opt(0)
                        }.getOrNull()
                        when {
                            first == null -> "datas:array length=" + datasText.length
                            first !is JSONObject -> "datas[0]:" + first.javaClass.simpleName
                            else -> first.keys().asSequence()
                                .take(40)
                                .mapNotNull { key -> first.opt(key)?.let { value -> "$key:${value.javaClass.simpleName}" } }
                                .joinToString(prefix = "datas[0]{", postfix = "}")
                        }
                    }
                    HudLinkManager.log("navigation sample type=$type fields=$labels")
                }
            }
        }

        val previousCount = owner.callbackCount
        val count = previousCount + 1
        owner.callbackCount = count
        // The first ten callbacks are logged, then only powers of two
        if (count <= 10 || (previousCount and count) == 0) {
            HudLinkManager.log("callback=$count ${owner.formatObject(messageObject, 0)}")
        }
    }

}
