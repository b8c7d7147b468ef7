/*
 * Builds and parses big-endian length-prefixed parameters (a u16 total length that counts the
 * 4-byte header, a u16 id, then the value), wraps bodies in a 6-byte message header, and turns
 * parameter lists into identification and Wi-Fi records. parseTlvList is the single reader and
 * encodeParam the single writer that the encode helpers feed into. The object also holds separate
 * helpers for stream size planning, DNS question encoding, a stored pause window, a wake alarm and
 * a coroutine guard. It keeps no mutable state of its own.
 */
package app.bluetooth2

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import app.carplay.discovery.Question
import app.iap2.EaProtocol
import app.iap2.HidComponent
import app.iap2.Identification
import app.iap2.Param
import app.iap2.WifiConfiguration
import app.prefs.SettingsStore
import app.prefs.StreamPlan
import app.util.asUInt16List
import app.util.asUtf8String
import app.util.firstUInt8
import io.github.alletro.autowake.AutomaticConnectionResume
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.ensureActive

/** Shared helpers for parameter encoding and parsing, plus assorted UI and system helpers. */
object PacketUtils {
    /**
     * Only the low 8 bits of value are kept, so 300 is sent as 44.
     */
    fun encodeByteParam(paramId: Int, value: Int): ByteArray = encodeParam(byteArrayOf(value.toByte()), paramId)

    /**
     * Writes big-endian and drops any bits above 16. The caller must leave room for two bytes at
     * off.
     */
    fun writeUint16(off: Int, v: Int, out: ByteArray) {
        out[off] = (v ushr 8).toByte()
        out[off + 1] = v.toByte()
    }

    /**
     * Cancellation and t are checked both before and after block. A result from a request that was
     * superseded while block ran is discarded as a CancellationException instead of being
     * returned.
     */
    suspend fun awaitWifiRequest(
        t: () -> Boolean,
        block: suspend () -> Any?,
    ): Any? {
        coroutineContext.ensureActive()
        if (!t()) {
            throw CancellationException("Wi-Fi request replaced")
        }
        val result = block()
        coroutineContext.ensureActive()
        if (!t()) {
            throw CancellationException("Wi-Fi request replaced")
        }
        return result
    }

    /**
     * Returns -1 when the setting is absent or the read throws.
     */
    fun getBootCount(context: Context): Int =
        runCatching { Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1) }.getOrDefault(-1)

    /**
     * For example, a 10-byte body with id 0x1D00 gives a total of 16 and the header 40 40 00 10 1D
     * 00. The body limit keeps that total within u16.
     */
    fun wrapMessage(
        body: ByteArray,
        messageId: Int,
    ): ByteArray {
        require(messageId in 0..0xFFFF) { "messageId must fit u16" }
        require(body.size <= 0xFFFF - 6) { "body too large" }
        val total = 6 + body.size
        val out = ByteArray(total)
        writeUint16(0, 0x4040, out)
        writeUint16(2, total, out)
        writeUint16(4, messageId, out)
        System.arraycopy(body, 0, out, 6, body.size)
        return out
    }

    fun createSizeConfig(
        width: Int,
        height: Int,
        fps: Int,
    ): StreamPlan {
        // Sizes are clamped before being rounded down to even numbers. For 2561x721 the ratio is
        // 3.55, above 2.5, so the width becomes 2560 and the rate becomes 240. For 1920x1080 the
        // ratio is 1.78, so the rate is 160.
        val w = width.coerceIn(320, 16384)
        val h = height.coerceIn(240, 16384)
        val stableWidth = (w / 2) * 2
        val stableHeight = (h / 2) * 2
        val rate = if (w.toDouble() / h > 2.5) (stableWidth * 240.0 / 2560).roundToInt() else 160
        return StreamPlan(
            stableWidth,
            stableHeight,
            fps.coerceIn(20, 60),
            rate.coerceIn(120, 240),
        )
    }

    fun concatAndWrap(
        paramId: Int,
        vararg parts: ByteArray,
    ): ByteArray {
        // The parts are joined in order and wrapped as one parameter.
        val stream = ByteArrayOutputStream()
        parts.forEach { stream.write(it) }
        return encodeParam(stream.toByteArray(), paramId)
    }

    /**
     * Returns true only if the whole body parses with no leftover bytes and exactly one id-0
     * parameter has a non-empty value. A duplicated id 0 makes singleOrNull yield null.
     */
    fun hasNonEmptyValue(body: ByteArray): Boolean {
        val params = parseTlvList(body)
        val contiguous = params.sumOf { 4 + it.value.size } == body.size
        if (!contiguous) return false
        val value = params.singleOrNull { it.id == 0 }?.value
        return value != null && value.isNotEmpty()
    }

    /**
     * The length field includes the header, so a 3-byte value produces 7.
     */
    fun encodeParam(
        value: ByteArray,
        paramId: Int,
    ): ByteArray {
        require(paramId in 0..0xFFFF) { "paramId must fit u16" }
        val out = ByteArray(4 + value.size)
        writeUint16(0, out.size, out)
        writeUint16(2, paramId, out)
        System.arraycopy(value, 0, out, 4, value.size)
        return out
    }

    fun parseRecord(body: ByteArray): Identification {
        val params = parseTlvList(body)
        // When an id repeats, the first occurrence wins for these single-valued fields.
        val top = params
            .groupBy { it.id }
            .mapValues { (_, values) -> values.first() }
        // An empty list becomes null rather than an empty set.
        val supportedRdevs = top[6]?.let { it.asUInt16List().takeIf { v -> v.isNotEmpty() } }?.toSet()
        val rRdevs = top[7]?.let { it.asUInt16List().takeIf { v -> v.isNotEmpty() } }?.toSet()
        // Ids 10, 11 and 12 are all read as protocol entries. An entry without sub-id 0 is
        // dropped. The name is "?" when sub-id 1 is absent, or "" when it does not decode.
        val protocols =
            params
                .filter { it.id == 10 || it.id == 11 || it.id == 12 }
                .mapNotNull { protocol ->
                    val param = parseTlvList(protocol.value)
                        .groupBy { it.id }
                        .mapValues { (_, v) -> v.first() }
                    val protocolId = param[0]?.let { it.firstUInt8() } ?: return@mapNotNull null
                    val name = param[1]?.let { it.asUtf8String() ?: "" } ?: "?"
                    EaProtocol(protocolId, name)
                }
        // Only the first 32 id-18 parameters are considered. A component is dropped if its inner
        // bytes are not contiguous, its identifier is not exactly 2 bytes, or its usage page is
        // not 1 byte. Afterwards, every component whose identifier is shared with another is
        // removed.
        val hidComponents =
            params
                .filter { it.id == 18 }
                .take(32)
                .mapNotNull { component ->
                    val inner = parseTlvList(component.value)
                    if (inner.sumOf { 4 + it.value.size } != component.value.size) {
                        return@mapNotNull null
                    }
                    val identifier = inner.singleOrNull { it.id == 0 }?.takeIf { it.value.size == 2 }?.let { it.asUInt16List().firstOrNull() }
                            ?: return@mapNotNull null
                    val usagePage = inner.singleOrNull { it.id == 2 }?.takeIf { it.value.size == 1 }?.let { it.firstUInt8() }
                            ?: return@mapNotNull null
                    HidComponent(
                        identifier = identifier,
                        usagePage = usagePage,
                    )
                }.groupBy { it.identifier }
                    .values
                    .filter { it.size == 1 }
                    .map { it.single() }
        // If id 21 appears more than once, singleOrNull yields null and the result is empty.
        // Otherwise the ids of children with empty values are collected in order, and
        // non-contiguous content gives an empty set.
        val supportedRetransmitRdevs =
            params
                .singleOrNull { it.id == 21 }
                ?.value
                ?.let { value ->
                    val children = parseTlvList(value)
                    if (children.sumOf { 4 + it.value.size } != value.size) return@let emptySet<Int>()
                    children.filter { it.value.isEmpty() }.mapTo(LinkedHashSet()) { it.id }
                } ?: emptySet()

        return Identification(
            name = top[0]?.let(Param::asUtf8String),
            model = top[1]?.let(Param::asUtf8String),
            manufacturer = top[2]?.let(Param::asUtf8String),
            sendIds = supportedRdevs,
            receiveIds = rRdevs,
            eaProtocols = protocols,
            hasWirelessCarPlayComponent = top[24] != null,
            hidComponents = hidComponents,
            vehicleStatusFields = supportedRetransmitRdevs,
        )
    }

    /**
     * Parsing stops at the first length below 4 or past the end, silently ignoring the rest, which
     * is why callers compare the sum of 4 + size with the body length. For example, 00 06 00 01 AA
     * BB yields a single Param with id 1 and value AA BB.
     */
    fun parseTlvList(body: ByteArray): ArrayList<Param> {
        val out = ArrayList<Param>()
        var pos = 0
        while (pos + 4 <= body.size) {
            val len = readUint16(body, pos)
            if (len < 4 || pos + len > body.size) {
                break
            }
            pos += 2
            val id = readUint16(body, pos)
            pos += 2
            out.add(Param(body.copyOfRange(pos, pos + len - 4), id))
            pos += len - 4
        }
        return out
    }

    fun parseHeader(body: ByteArray): WifiConfiguration {
        // associateBy keeps the last occurrence of a repeated id, unlike parseRecord. Missing
        // fields become "" or 0.
        val map = parseTlvList(body).associateBy { it.id }
        return WifiConfiguration(
            ssid = map[1]?.let(Param::asUtf8String) ?: "",
            passphrase = map[2]?.let(Param::asUtf8String) ?: "",
            channel = map[3]?.let { it.firstUInt8() } ?: 0,
            securityType = map[4]?.let { it.firstUInt8() } ?: 0,
        )
    }

    /**
     * Returns null when the value is absent or empty, lacks a final NUL byte, fails to decode, or,
     * after trailing NULs are trimmed, contains a character below 0x20 or 0x7F, which includes an
     * embedded NUL.
     */
    fun LinkedHashMap<Int, Param>.readPrintableString(paramId: Int): String? {
        val value = this[paramId]?.value?.takeIf { it.isNotEmpty() } ?: return null
        if (value.last() != 0.toByte()) return null
        return runCatching { value.decodeToString().trimEnd('\u0000') }.getOrNull()
            ?.takeIf { text ->
                text.all { ch ->
                    ch.code >= 0x20 && ch.code != 0x7F
                }
            }
    }

    fun savePausePeriod(context: Context) {
        // Stores the boot count, the elapsed-realtime deadline and the wall-clock deadline, each
        // 10 minutes ahead, joined by "|". The boot count qualifies the elapsed value, which
        // restarts at each boot.
        val value = getBootCount(context).toString() + "|" + (SystemClock.elapsedRealtime() + 10 * 60 * 1000L) + "|" +
            (System.currentTimeMillis() + 10 * 60 * 1000L)
        SettingsStore.requirePrefs().edit().putString("automatic_connection_pause", value).apply()
    }

    /**
     * Writes a 12-byte DNS header with id 0, flags 0, the question count and the other three
     * counts set to 0.
     */
    fun encodeDnsQuestions(questions: List<Question>): ByteArray {
        val stream = ByteArrayOutputStream()
        val out = DataOutputStream(stream)
        out.writeShort(0)
        out.writeShort(0)
        out.writeShort(questions.size)
        out.writeShort(0)
        out.writeShort(0)
        out.writeShort(0)
        for (question in questions) {
            // A trailing dot is removed before splitting. For "_carplay._tcp.local." the labels
            // are written as 8 _carplay, 4 _tcp, 5 local, then 0. An empty name or an empty label
            // fails the 1..63 check.
            for (label in question.name.trimEnd('.').split('.')) {
                val bytes = label.toByteArray(Charsets.UTF_8)
                require(bytes.size in 1..63)
                out.writeByte(bytes.size)
                out.write(bytes)
            }
            out.writeByte(0)
            out.writeShort(question.type)
            // class IN
            out.writeShort(1)
        }
        return stream.toByteArray()
    }

    /**
     * Throws if offset + 1 is outside bytes.
     */
    fun readUint16(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff)

    fun scheduleWakeAlarm(context: Context, delayMs: Long) {
        val manager = context.getSystemService(AlarmManager::class.java) ?: return
        // The fixed request code and intent always refer to the same PendingIntent, so each call
        // replaces or cancels that one alarm.
        val pi = PendingIntent.getBroadcast(
            context, 551,
            Intent(context, AutomaticConnectionResume::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // A non-positive delay, or the auto-connect setting being off, cancels any pending alarm.
        if (delayMs > 0 && SettingsStore.isAutoConnectOnBt) {
            manager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, pi)
        } else {
            manager.cancel(pi)
        }
    }

    fun encodeNulString(paramId: Int, value: String): ByteArray {
        require(!value.contains('\u0000')) { "NUL-terminated string must not contain U+0000" }
        // The terminating zero matches what readPrintableString requires.
        return encodeParam(value.encodeToByteArray() + byteArrayOf(0), paramId)
    }

    /**
     * Only the low 16 bits are written. Note that the argument order is paramId then value here,
     * but value then paramId in encodeU32Param.
     */
    fun encodeU16Param(paramId: Int, value: Int): ByteArray = encodeParam(byteArrayOf((value ushr 8).toByte(), value.toByte()), paramId)

    fun encodeU32Param(value: Long, paramId: Int): ByteArray =
        encodeParam(
            byteArrayOf(
                (value ushr 24).toByte(),
                (value ushr 16).toByte(),
                (value ushr 8).toByte(),
                value.toByte(),
            ),
            paramId,
        )

    /**
     * Always uses parameter id 0 and writes 8 big-endian bytes, giving a 12-byte result.
     */
    fun encodeU64(value: Long): ByteArray {
        val out = ByteArray(8)
        for (i in 0..7) {
            out[i] = (value ushr (56 - i * 8)).toByte()
        }
        return encodeParam(out, 0)
    }
}
