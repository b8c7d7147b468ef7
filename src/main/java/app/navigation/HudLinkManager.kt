package app.navigation

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.RemoteException
import io.github.alletro.session.SessionManager
import io.github.alletro.spike.NamedThreadFactory
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The counters and capture collections here are unsynchronized and are touched from the executor
 * thread.
 */
class HudLinkManager(val context: Context, val debugMode: Boolean) {
    @Volatile
    var destroyed = false
    @JvmField
    var session: HudLinkSession? = null
    @JvmField
    val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(5))
    @JvmField
    val connectionState = RetryState()
    var callbackCount = 0
    var pendingCount = 0
    val pendingFds = ConcurrentHashMap.newKeySet<ParcelFileDescriptor>()
    val eventsByType = LinkedHashMap<Int, String>()
    val samplePayloads = JSONArray()
    val seenTypes = LinkedHashSet<Int>()
    val captureFile = File(context.getExternalFilesDir("diagnostics"), "hud-link-capture.json")
    /**
     * The uid is -1 when that package is not installed.
     */
    val hostUid = runCatching {
        context.packageManager.getApplicationInfo("com.autonavi.minimap", 0).uid
    }.getOrElse { -1 }

    @JvmField
    val rebindRunnable = Runnable {
        // The rebind is a new bind attempt, which takes the next sequence as its session's token.
        if (!destroyed && session == null) {
            bind(false)
        }
    }

    var nextGuidanceAt = 0L
    var loggedEventCount = 0

    fun shutdown() {
        // Repeat calls do nothing. The epoch is bumped under the same lock that release() uses.
        if (destroyed) return
        destroyed = true
        synchronized(connectionState) {
            connectionState.pending = true
            connectionState.sequence += 1L
        }
        pendingFds.forEach { runCatching { it.close() } }
        pendingFds.clear()
        // The session is released and cleared on the main thread, where the rebind runnable also
        // runs; the queued rebind is cancelled and the executor shut down there too.
        HudLinkHost.mainHandler.post(ServiceStopTask(this, 0))
    }

    fun scheduleRebind(session: HudLinkSession, reason: String) {
        // Requests from a session that has already been replaced are ignored.
        if (destroyed || this.session != session) return
        // The delay is max(retries, 1) × 2000 ms, capped at 15000 ms. So 0 or 1 gives 2000, 3
        // gives 6000 and 8 or more gives 15000.
        val retryDelay = (connectionState.retries.coerceAtLeast(1) * 2000L).coerceAtMost(15_000L)
        log("$reason; rebind in ${retryDelay}ms")
        session.release()
        this.session = null
        HudLinkHost.mainHandler.apply {
            removeCallbacks(rebindRunnable)
            postDelayed(rebindRunnable, (connectionState.retries.coerceAtLeast(1) * 2000L).coerceAtMost(15_000L))
        }
    }

    /**
     * One bind attempt to the map app's link service (on the main thread). [resetRetries] restarts
     * the retry budget of 8 attempts; each attempt takes the next sequence as its session's token,
     * and an accepted bind still gets a 10-second timeout.
     */
    fun bind(resetRetries: Boolean) {
        if (destroyed || session != null) return
        // Drops any queued rebind so only this attempt proceeds.
        HudLinkHost.mainHandler.removeCallbacks(rebindRunnable)
        // The retry budget is not restarted while the state is pending (shut down).
        if (resetRetries) synchronized(connectionState) {
            if (!connectionState.pending) connectionState.retries = 0
        }
        val generation = synchronized(connectionState) {
            if (connectionState.pending || connectionState.retries >= 8) null else {
                connectionState.retries++
                ++connectionState.sequence
            }
        }
        if (generation == null) {
            log("binding stopped after 8 failures; check map startup/关联启动 permission")
            return
        }
        if (hostUid < 0) {
            log("map not installed")
            return
        }
        // Captured data is deleted only while callbackCount is still zero.
        if (callbackCount == 0) runCatching { captureFile.delete() }
        val next = HudLinkSession(this, generation)
        session = next
        val intent = Intent("com.autonavi.minimap.service.NAVIGATION_SERVICE").setComponent(
            ComponentName("com.autonavi.minimap", "com.amap.bundle.wearable.connect.glass.AmapLinkService")
        )
        // A thrown exception counts as a refused bind and goes to the rebind path.
        next.serviceBound = runCatching {
            context.bindService(intent, next.serviceConnection, Context.BIND_AUTO_CREATE)
        }.onFailure {
            log("bind error=${it.javaClass.simpleName}")
        }.getOrDefault(false)
        log("bind=${next.serviceBound} attempt=${connectionState.retries} ownUid=${Process.myUid()}")
        if (next.serviceBound) {
            HudLinkHost.mainHandler.postDelayed(next.timeoutTask, 10_000L)
        } else {
            scheduleRebind(next, "not accepted; waiting for map/关联启动 permission")
        }
    }

    /**
     * At most 24 keys are kept and keys over 256 characters are dropped. Nesting stops at depth
     * 32, and strings are collapsed to single spaces and cut to 16 characters.
     */
    fun formatObject(obj: JSONObject, depth: Int): String {
        return obj.keys().asSequence().take(24).mapNotNull { key ->
            if (key.length > 256) return@mapNotNull null
            val value = obj.opt(key)
            "$key=" + when (value) {
                is JSONObject -> if (depth >= 32) "object(depth)" else formatObject(value, depth + 1)
                is JSONArray -> "array(${value.length().coerceAtMost(64)})"
                is String -> value.replace(Regex("[\\p{Cntrl}\\s]+"), " ").take(16)
                else -> value?.toString()?.take(16) ?: "null"
            }
        }.joinToString(prefix = "{", postfix = "}")
    }

    companion object {
        fun log(message: String) {
            SessionManager.log("HUD-LINK: $message")
        }

        @Throws(RemoteException::class)
        fun transactChecked(binder: IBinder, code: Int, writer: Parcel.() -> Unit): Parcel {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken("com.amap.linksdk.aidldefine.ILinkSdkControl")
                writer(data)
                // A false return from transact becomes an IllegalStateException. readException
                // rethrows an exception from the remote side.
                check(binder.transact(code, data, reply, 0))
                reply.readException()
                return reply
            } catch (caught: Exception) {
                reply.recycle()
                throw caught
            } finally {
                data.recycle()
            }
        }
    }
}
