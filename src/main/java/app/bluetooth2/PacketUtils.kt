package app.bluetooth2

import B.X_2
import B0.J_2
import F.l_2
import H0.z_2
import I.n_2
import I.s_2
import Q.f_2
import R.k_2
import R.o_2
import U.q_2
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.util.Xml
import android.view.inputmethod.ExtractedText
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt
import app.carplay.discovery.Question
import app.iap2.HidComponent
import app.iap2.Iap2Param
import app.iap2.ProtocolIdentity
import app.iap2.VehicleIdentification
import app.iap2.WifiConfiguration2
import app.prefs.SettingsStore
import app.prefs.StreamPlan
import app.shared.ParamReaders
import b0.Q_2
import b0.p_2
import io.github.alletro.autowake.AutomaticConnectionResume
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.ensureActive
import l.E_2
import m.x_2
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import p.m_2
import layout.e0_2
import layout.f0_2
import layout.h_2
import s.t_2
import t.F_2
import t.G_2
import t.H_2
import ui.view.l0_2

/** Shared helpers for parameter encoding and parsing, plus assorted UI and system helpers. */
object PacketUtils {
    /**
     * Only the low 8 bits of value are sent.
     */
    fun encodeByteParam(paramId: Int, value: Int): ByteArray = encodeParam(byteArrayOf(value.toByte()), paramId)

    /**
     * Writes the low 16 bits big-endian and drops the rest. 0x1234 becomes 12 34, and 0x12345
     * becomes 23 45.
     */
    fun writeUint16(off: Int, v: Int, out: ByteArray) {
        out[off] = (v ushr 8).toByte()
        out[off + 1] = v.toByte()
    }

    fun composeWifiScreen(
        modifier: q_2,
        listState: t_2,
        contentPadding: e0_2,
        reverseLayout: Boolean,
        arrangement: h_2,
        alignment: U.c_2,
        flingBehavior: m_2,
        scrollEnabled: Boolean,
        content: (Any?) -> Unit,
        composer: n_2,
        changed: Int,
    ) {
        val composerImpl = composer as s_2
        composerImpl.c0(-740714857)
        // Change flags per parameter; the defaulted ones are marked as static
        var dirty = if ((changed and 6) == 0) (if (composerImpl.g(modifier)) 4 else 2) or changed else changed
        dirty = (if ((changed and 0x30) == 0) dirty or (if (composerImpl.g(listState)) 32 else 16) else dirty) or 0xd80
        if ((changed and 0x6000) == 0) {
            dirty = dirty or (if (composerImpl.g(arrangement)) 16384 else 8192)
        }
        dirty = 0xc00000 or (if ((0x180000 and changed) == 0) 0xb0000 or dirty else 0x30000 or dirty)
        if ((0x6000000 and changed) == 0) {
            dirty = dirty or (if (composerImpl.i(content)) 67108864 else 33554432)
        }
        var padding = contentPadding
        var reversed = reverseLayout
        var horizontalAlignment = alignment
        var fling = flingBehavior
        var userScrollEnabled = scrollEnabled
        if ((0x2492493 and dirty) == 38347922 && composerImpl.F()) {
            composerImpl.U()
        } else {
            composerImpl.W()
            val callDirty: Int
            if ((changed and 1) != 0 && !composerImpl.D()) {
                composerImpl.U()
                callDirty = dirty and 0x380000.inv()
            } else {
                // When not supplied, the defaults are: not reversed, zero padding, U.b_2.t
                // alignment, scrolling enabled, and a fling behavior built from density.
                reversed = false
                val zero = 0f
                padding = f0_2(zero, zero, zero, zero)
                horizontalAlignment = U.b_2.t
                E_2.a
                val density = composerImpl.l(l0_2.f) as N0.b_2
                val densityChanged = composerImpl.d(density.a())
                var decay = composerImpl.P()
                val empty = I.m_2.a
                // The decay spec is built from density, so a density change rebuilds it. A new
                // decay spec in turn rebuilds the fling behavior below.
                if (densityChanged || decay === empty) {
                    decay = x_2(X_2(density))
                    composerImpl.k0(decay)
                }
                val decaySpec = decay as x_2
                val decayChanged = composerImpl.g(decaySpec)
                var behavior = composerImpl.P()
                if (decayChanged || behavior === empty) {
                    behavior = m_2(decaySpec)
                    composerImpl.k0(behavior)
                }
                fling = behavior as m_2
                userScrollEnabled = true
                callDirty = dirty and 0x380000.inv()
            }
            composerImpl.s()
            ParamReaders.lazyList(
                modifier, listState, padding, reversed, fling, userScrollEnabled, 0, horizontalAlignment,
                arrangement, null, null, content, composerImpl,
                (callDirty and 0xe) or 0x6000 or (callDirty and 0x70) or (callDirty and 0x380) or
                    (callDirty and 0x1c00) or ((callDirty shr 3) and 0x380000) or
                    ((callDirty shl 9) and 0xe000000) or ((callDirty shl 15) and 0x70000000),
                (callDirty shr 18) and 0x380,
            )
        }
        val scope = composerImpl.v()
        if (scope != null) {
            scope.d = s.b_2(
                modifier, listState, padding, reversed, arrangement, horizontalAlignment, fling,
                userScrollEnabled, content, changed,
            )
        }
    }

    fun composeResourceContent(content: Q.a_2, composer: n_2, changed: Int) {
        val composerImpl = composer as s_2
        composerImpl.c0(674185128)
        val dirty = if ((changed and 6) == 0) (if (composerImpl.i(content)) 4 else 2) or changed else changed
        if ((dirty and 3) == 2 && composerImpl.F()) {
            composerImpl.U()
        } else {
            val inputs = arrayOfNulls<Any>(1)
            val registryLocal = R.m_2.a
            val registry = composerImpl.l(registryLocal) as k_2
            inputs[0] = registry
            val saveKey = G_2.i
            val saveFn = F_2(registry, 1)
            o_2.a
            val saver = z.t_2(saveKey, 7, saveFn)
            // init is rebuilt whenever the registry instance changes, so it does not keep an
            // outdated registry.
            val registryChanged = composerImpl.i(registry)
            var init = composerImpl.P()
            if (registryChanged || init === I.m_2.a) {
                init = A.h_2(29, registry)
                composerImpl.k0(init)
            }
            @Suppress("UNCHECKED_CAST")
            val holder = M0.n_2.T(inputs, saver, init as () -> Any?, composerImpl, 0, 4) as H_2
            I.d_2.a(
                registryLocal.a(holder),
                f_2.b(1863926504, l_2(holder, 12, content), composerImpl),
                composerImpl,
                56,
            )
        }
        val scope = composerImpl.v()
        if (scope != null) {
            scope.d = F.h_2(content, changed, 7)
        }
    }

    /**
     * Expects entries ordered by ascending key in the first j slots. Returns the index of an equal
     * key, otherwise the last index whose key is below value, and 0 when value is below every key
     * or the array is empty. Example: keys 10, 20, 30 give 1 for 25, 2 for 99 and 0 for 5.
     */
    fun binarySearchKey(value: Int, array: K.d_2): Int {
        var high = array.j - 1
        var low = 0
        while (low < high) {
            val mid = (high - low) / 2 + low
            val entries = array.h
            val keyValue = (entries[mid] as t.h_2).a
            if (keyValue != value) {
                if (keyValue >= value) {
                    high = mid - 1
                    continue
                }
                // Stopping at mid when the next key already exceeds value makes the result the
                // floor index rather than the insertion point.
                low = mid + 1
                if (value >= (entries[low] as t.h_2).a) {
                    continue
                }
            }
            low = mid
            break
        }
        return low
    }

    /**
     * partialStartOffset -1 reports the whole text rather than a changed range, consistent with
     * startOffset 0 and partialEndOffset at the text length.
     */
    fun toExtractedText(m: z_2): ExtractedText {
        val e = ExtractedText()
        e.text = m.a.a
        e.startOffset = 0
        e.partialEndOffset = m.a.a.length
        e.partialStartOffset = -1
        e.selectionStart = J_2.e(m.b)
        e.selectionEnd = J_2.d(m.b)
        // Text without a newline is flagged as single-line.
        e.flags = if (!m.a.a.contains('\n')) ExtractedText.FLAG_SINGLE_LINE else 0
        return e
    }

    /**
     * Cancellation and the predicate are both checked before and after block. A request replaced
     * while block ran never returns its result; the caller gets a CancellationException instead.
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
     * Returns -1 when the setting is absent or reading it throws.
     */
    fun getBootCount(context: Context): Int =
        runCatching { Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1) }.getOrDefault(-1)

    /** True when the summed distances between neighbouring node centers are larger along x than along y. */
    fun isCloseTogether(touchpadPointers: ArrayList<z0.m_2>): Boolean {
        // With fewer than two pointers there is nothing to compare, so the result is true.
        if (touchpadPointers.size < 2) return true
        val deltas: List<a0.c_2> =
            if (touchpadPointers.size == 0 || touchpadPointers.size == 1) {
                emptyList()
            } else {
                val result = ArrayList<a0.c_2>()
                var previous = touchpadPointers[0]
                for (i in 1..touchpadPointers.lastIndex) {
                    val current = touchpadPointers[i]
                    val delta = M0.n_2.h(
                        abs(a0.c_2.d(previous.e().b()) - a0.c_2.d(current.e().b())),
                        abs(a0.c_2.e(previous.e().b()) - a0.c_2.e(current.e().b())),
                    )
                    result.add(a0.c_2(delta))
                    previous = current
                }
                result
            }
        val total: Long =
            if (deltas.size == 1) {
                deltas.first().a
            } else {
                if (deltas.isEmpty()) {
                    throw UnsupportedOperationException("Empty collection can't be reduced.")
                }
                var sum = deltas.first()
                for (i in 1..deltas.lastIndex) {
                    sum = a0.c_2(a0.c_2.h(sum.a, deltas[i].a))
                }
                sum.a
            }
        return a0.c_2.e(total) < a0.c_2.d(total)
    }

    /**
     * Prepends a 6-byte header of the 0x4040 marker, the total length including the header, then
     * the message id, all big-endian. The body limit keeps the total within 16 bits; a 10-byte
     * body gives a total of 16.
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

    /**
     * Returns index unchanged when key is null, when array.c() is 0, or when the fallback lookup
     * gives -1. The cheap check at index runs before that lookup.
     */
    fun indexOfKey(
        index: Int,
        key: Any?,
        array: s.h_2,
    ): Int =
        if (key == null || array.c() == 0) {
            index
        } else {
            when {
                index < array.c() && key == array.d(index) -> index
                else -> array.d.c(key).takeIf { it != -1 } ?: index
            }
        }

    /**
     * Each side is clamped and rounded down to even, so 1921 becomes 1920. fps is clamped to
     * 20..60.
     */
    fun createSizeConfig(
        width: Int,
        height: Int,
        fps: Int,
    ): StreamPlan {
        val w = width.coerceIn(320, 16384)
        val h = height.coerceIn(240, 16384)
        val stableWidth = (w / 2) * 2
        val stableHeight = (h / 2) * 2
        // The aspect test uses the clamped size before rounding to even. Anything wider than 2.5:1
        // scales the rate with width, 240 at 2560 px; otherwise the rate is 160. Example: 1920x720
        // gives 180, 3840x1080 gives 360 and then 240 after clamping, and 1000x300 gives 94 and
        // then 120.
        val rate = if (w.toDouble() / h > 2.5) (stableWidth * 240.0 / 2560).roundToInt() else 160
        return StreamPlan(
            stableWidth,
            stableHeight,
            fps.coerceIn(20, 60),
            rate.coerceIn(120, 240),
        )
    }

    /**
     * Parts are joined in order into one value with no per-part headers.
     */
    fun concatAndWrap(
        paramId: Int,
        vararg parts: ByteArray,
    ): ByteArray {
        val stream = ByteArrayOutputStream()
        parts.forEach { stream.write(it) }
        return encodeParam(stream.toByteArray(), paramId)
    }

    fun hasNonEmptyValue(body: ByteArray): Boolean {
        val params = parseTlvList(body)
        // parseTlvList drops a malformed tail without error, so summing 4 plus each value size and
        // comparing with body.size rejects such bodies. Example: 00 05 00 00 41 passes, and the
        // same bytes with one extra trailing byte fail.
        val contiguous = params.sumOf { 4 + it.value.size } == body.size
        if (!contiguous) return false
        // A duplicated id 0 makes singleOrNull return null, so the result is false rather than one
        // of the two.
        val value = params.singleOrNull { it.id == 0 }?.value
        return value != null && value.isNotEmpty()
    }

    /** Loads a painter for a resource id: vector XML is parsed and cached per theme, other resources load as bitmaps. */
    fun loadVectorResource(composer: n_2, id: Int): f0.b_2 {
        val contextLocal = AndroidCompositionLocals_androidKt.b
        val composerImpl = composer as s_2
        val context = composerImpl.l(contextLocal) as Context
        composerImpl.l(AndroidCompositionLocals_androidKt.a)
        val resources = context.resources
        val idCache = composerImpl.l(AndroidCompositionLocals_androidKt.d) as x0.e_2
        // The TypedValue cache is shared, so lookup and insertion happen under its lock. Passing
        // true to getValue resolves references so that value.string holds the final file path.
        val value = synchronized(idCache) {
            var cached = idCache.a.f(id) as TypedValue?
            if (cached == null) {
                cached = TypedValue()
                resources.getValue(id, cached, true)
                val cacheMap = idCache.a
                val slot = cacheMap.d(id)
                val values = cacheMap.c
                values[slot]
                cacheMap.b[slot] = id
                values[slot] = cached
            }
            cached
        }
        val path = value.string
        val painter: f0.b_2
        // Only paths ending in ".xml" go through the vector parser. Everything else must load as a
        // BitmapDrawable.
        if (path != null && path.endsWith(".xml")) {
            composerImpl.a0(-803040357)
            val theme = context.theme
            val changingConfigurations = value.changingConfigurations
            val vectorCache = composerImpl.l(AndroidCompositionLocals_androidKt.c) as x0.d_2
            // Parsed vectors are cached per theme and id, because theme attributes change colors.
            // They are held weakly so unused entries can be collected and parsed again.
            val key = x0.c_2(theme, id)
            val reference = vectorCache.a.get(key) as WeakReference<*>?
            var entry: x0.b_2? = if (reference != null) reference.get() as x0.b_2? else null
            if (entry == null) {
                val xml = resources.getXml(id)
                var next = xml.next()
                while (next != XmlPullParser.START_TAG && next != XmlPullParser.END_DOCUMENT) {
                    next = xml.next()
                }
                // A file with no start tag at all raises here instead of yielding an empty image.
                if (next != XmlPullParser.START_TAG) {
                    throw XmlPullParserException("No start tag found")
                }
                if (xml.name != "vector") {
                    throw IllegalArgumentException("Only VectorDrawables and rasterized asset types are supported ex. PNG, JPG, WEBP")
                }
                val attrs = Xml.asAttributeSet(xml)
                val parser = h0.a_2(xml)
                val vectorAttrs = h0.b_2.a
                val array = if (theme == null) {
                    resources.obtainAttributes(attrs, vectorAttrs)
                } else {
                    theme.obtainStyledAttributes(attrs, vectorAttrs, 0, 0)
                }
                parser.c(array.changingConfigurations)
                val autoMirror = if (!W0.b_2.a(xml, "autoMirrored")) false else array.getBoolean(5, false)
                parser.c(array.changingConfigurations)
                val viewportWidth = parser.b(array, "viewportWidth", 7, 0.0f)
                val viewportHeight = parser.b(array, "viewportHeight", 8, 0.0f)
                // Both viewport sides must be positive; zero or a negative value raises.
                if (viewportWidth <= 0.0f) {
                    throw XmlPullParserException(array.positionDescription + "<VectorGraphic> tag requires viewportWidth > 0")
                }
                if (viewportHeight <= 0.0f) {
                    throw XmlPullParserException(array.positionDescription + "<VectorGraphic> tag requires viewportHeight > 0")
                }
                val width = array.getDimension(3, 0.0f)
                parser.c(array.changingConfigurations)
                val height = array.getDimension(2, 0.0f)
                parser.c(array.changingConfigurations)
                val tint: Long
                if (array.hasValue(1)) {
                    val tintValue = TypedValue()
                    array.getValue(1, tintValue)
                    // A tint left as an unresolved theme attribute falls back to b0.s_2.g.
                    if (tintValue.type == TypedValue.TYPE_ATTRIBUTE) {
                        tint = b0.s_2.g
                    } else {
                        val colorList: ColorStateList?
                        if (W0.b_2.a(xml, "tint")) {
                            val resolved = TypedValue()
                            array.getValue(1, resolved)
                            val type = resolved.type
                            if (type == TypedValue.TYPE_ATTRIBUTE) {
                                throw UnsupportedOperationException("Failed to resolve attribute at index 1: $resolved")
                            }
                            // A plain color int becomes a single-color list. Anything else is
                            // inflated as a ColorStateList resource, and a failure there is logged
                            // and falls back to b0.s_2.g.
                            if (type >= TypedValue.TYPE_FIRST_COLOR_INT && type <= TypedValue.TYPE_LAST_COLOR_INT) {
                                colorList = ColorStateList.valueOf(resolved.data)
                            } else {
                                val arrayResources = array.resources
                                val resourceId = array.getResourceId(1, 0)
                                W0.c_2.a
                                colorList = try {
                                    W0.c_2.a(arrayResources, arrayResources.getXml(resourceId), theme)
                                } catch (e: Exception) {
                                    Log.e("CSLCompat", "Failed to inflate ColorStateList.", e)
                                    null
                                }
                            }
                        } else {
                            colorList = null
                        }
                        parser.c(array.changingConfigurations)
                        tint = if (colorList != null) b0.J_2.c(colorList.defaultColor) else b0.s_2.g
                    }
                } else {
                    tint = b0.s_2.g
                }
                val tintModeValue = array.getInt(6, -1)
                parser.c(array.changingConfigurations)
                // A missing tintMode (-1) and any unlisted value both map to 5.
                val tintMode = when (tintModeValue) {
                    -1 -> 5
                    3 -> 3
                    5 -> 5
                    9 -> 9
                    14 -> 13
                    15 -> 14
                    16 -> 12
                    else -> 5
                }
                // Dimensions come back in pixels and are divided by density for the builder, so 96
                // px at density 2.0 gives 48.
                val defaultWidth = width / resources.displayMetrics.density
                val defaultHeight = height / resources.displayMetrics.density
                array.recycle()
                val builder = g0.e_2(null, defaultWidth, defaultHeight, viewportWidth, viewportHeight, tint, tintMode, autoMirror, 1)
                // clip-path groups are closed together with their enclosing group
                var nestedClipPaths = 0
                while (xml.eventType != XmlPullParser.END_DOCUMENT &&
                    (xml.depth >= 1 || xml.eventType != XmlPullParser.END_TAG)
                ) {
                    val current = parser.a
                    val eventType = current.eventType
                    if (eventType != XmlPullParser.START_TAG) {
                        if (eventType == XmlPullParser.END_TAG && "group" == current.name) {
                            // Closing a group also closes every clip-path group opened since the
                            // last group end, because clip-paths have no end-group handling of
                            // their own. Two clip-paths inside one group mean three pops here.
                            val pops = nestedClipPaths + 1
                            for (k in 0 until pops) {
                                builder.c()
                                val nodes = builder.i
                                // Each popped group is attached as a child of the node now on top,
                                // so at least one node must remain beneath it.
                                val group = nodes.removeAt(nodes.size - 1) as g0.d_2
                                (nodes[nodes.size - 1] as g0.d_2).j.add(
                                    g0.F_2(group.a, group.b, group.c, group.d, group.e, group.f, group.g, group.h, group.i, group.j),
                                )
                            }
                            nestedClipPaths = 0
                        }
                    } else {
                        val name = current.name
                        if (name != null) {
                            var pathData: List<Any?> = emptyList()
                            val pathParser = parser.c
                            when (name) {
                                "group" -> {
                                    val groupAttrs = h0.b_2.b
                                    val groupArray = if (theme == null) {
                                        resources.obtainAttributes(attrs, groupAttrs)
                                    } else {
                                        theme.obtainStyledAttributes(attrs, groupAttrs, 0, 0)
                                    }
                                    parser.c(groupArray.changingConfigurations)
                                    val rotation = parser.b(groupArray, "rotation", 5, 0.0f)
                                    val pivotX = groupArray.getFloat(1, 0.0f)
                                    parser.c(groupArray.changingConfigurations)
                                    val pivotY = groupArray.getFloat(2, 0.0f)
                                    parser.c(groupArray.changingConfigurations)
                                    val scaleX = parser.b(groupArray, "scaleX", 3, 1.0f)
                                    val scaleY = parser.b(groupArray, "scaleY", 4, 1.0f)
                                    val translateX = parser.b(groupArray, "translateX", 6, 0.0f)
                                    val translateY = parser.b(groupArray, "translateY", 7, 0.0f)
                                    val groupName = groupArray.getString(0)
                                    parser.c(groupArray.changingConfigurations)
                                    val nodeName = groupName ?: ""
                                    groupArray.recycle()
                                    g0.G_2.a
                                    builder.c()
                                    val group = g0.d_2(nodeName, rotation, pivotX, pivotY, scaleX, scaleY, translateX, translateY, pathData, 512)
                                    builder.i.add(group)
                                }
                                "path" -> {
                                    val pathAttrs = h0.b_2.c
                                    val pathArray = if (theme == null) {
                                        resources.obtainAttributes(attrs, pathAttrs)
                                    } else {
                                        theme.obtainStyledAttributes(attrs, pathAttrs, 0, 0)
                                    }
                                    parser.c(pathArray.changingConfigurations)
                                    // A path without pathData raises rather than drawing nothing.
                                    if (!W0.b_2.a(current, "pathData")) {
                                        throw IllegalArgumentException("No path data available")
                                    }
                                    val pathName = pathArray.getString(0)
                                    parser.c(pathArray.changingConfigurations)
                                    val nodeName = pathName ?: ""
                                    val pathString = pathArray.getString(2)
                                    parser.c(pathArray.changingConfigurations)
                                    if (pathString == null) {
                                        g0.G_2.a
                                    } else {
                                        pathData = X_2.y(pathParser, pathString)
                                    }
                                    val fill = parser.a(pathArray, theme, "fillColor", 1)
                                    val fillAlpha = parser.b(pathArray, "fillAlpha", 12, 1.0f)
                                    // Line cap is read only when the attribute is present, and
                                    // values other than 1 and 2 become 0. Line join likewise
                                    // becomes 2 unless it is 0 or 1.
                                    val lineCapValue = if (!W0.b_2.a(parser.a, "strokeLineCap")) -1 else pathArray.getInt(8, -1)
                                    parser.c(pathArray.changingConfigurations)
                                    val lineCap = when (lineCapValue) {
                                        1 -> 1
                                        2 -> 2
                                        else -> 0
                                    }
                                    val lineJoinValue = if (!W0.b_2.a(parser.a, "strokeLineJoin")) -1 else pathArray.getInt(9, -1)
                                    parser.c(pathArray.changingConfigurations)
                                    val lineJoin = when (lineJoinValue) {
                                        0 -> 0
                                        1 -> 1
                                        else -> 2
                                    }
                                    val miterLimit = parser.b(pathArray, "strokeMiterLimit", 10, 1.0f)
                                    val stroke = parser.a(pathArray, theme, "strokeColor", 3)
                                    val strokeAlpha = parser.b(pathArray, "strokeAlpha", 11, 1.0f)
                                    val strokeWidth = parser.b(pathArray, "strokeWidth", 4, 1.0f)
                                    val trimEnd = parser.b(pathArray, "trimPathEnd", 6, 1.0f)
                                    val trimOffset = parser.b(pathArray, "trimPathOffset", 7, 0.0f)
                                    val trimStart = parser.b(pathArray, "trimPathStart", 5, 0.0f)
                                    val fillTypeValue = if (!W0.b_2.a(parser.a, "fillType")) 0 else pathArray.getInt(13, 0)
                                    parser.c(pathArray.changingConfigurations)
                                    pathArray.recycle()
                                    val fillColor = fill.a
                                    val fillShader = fill.b as Shader?
                                    val fillBrush: b0.o_2? =
                                        if (fillShader != null || fillColor != 0) {
                                            if (fillShader != null) p_2(fillShader) else Q_2(b0.J_2.c(fillColor))
                                        } else {
                                            null
                                        }
                                    val strokeColor = stroke.a
                                    val strokeShader = stroke.b as Shader?
                                    val strokeBrush: b0.o_2? =
                                        if (strokeShader != null || strokeColor != 0) {
                                            if (strokeShader != null) p_2(strokeShader) else Q_2(b0.J_2.c(strokeColor))
                                        } else {
                                            null
                                        }
                                    // Any non-zero fillType maps to 1.
                                    val fillType = if (fillTypeValue == 0) 0 else 1
                                    builder.c()
                                    val nodes = builder.i
                                    (nodes[nodes.size - 1] as g0.d_2).j.add(
                                        g0.J_2(
                                            nodeName, pathData, fillType, fillBrush, fillAlpha, strokeBrush, strokeAlpha,
                                            strokeWidth, lineCap, lineJoin, miterLimit, trimStart, trimEnd, trimOffset,
                                        ),
                                    )
                                }
                                "clip-path" -> {
                                    val clipAttrs = h0.b_2.d
                                    val clipArray = if (theme == null) {
                                        resources.obtainAttributes(attrs, clipAttrs)
                                    } else {
                                        theme.obtainStyledAttributes(attrs, clipAttrs, 0, 0)
                                    }
                                    parser.c(clipArray.changingConfigurations)
                                    val clipName = clipArray.getString(0)
                                    parser.c(clipArray.changingConfigurations)
                                    val nodeName = clipName ?: ""
                                    val clipString = clipArray.getString(1)
                                    parser.c(clipArray.changingConfigurations)
                                    if (clipString == null) {
                                        g0.G_2.a
                                    } else {
                                        pathData = X_2.y(pathParser, clipString)
                                    }
                                    clipArray.recycle()
                                    builder.c()
                                    val group = g0.d_2(nodeName, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, pathData, 512)
                                    builder.i.add(group)
                                    nestedClipPaths++
                                }
                            }
                        }
                    }
                    xml.next()
                }
                entry = x0.b_2(builder.b(), changingConfigurations)
                vectorCache.a.put(key, WeakReference(entry))
            }
            painter = g0.b_2.c(entry.a, composerImpl)
            composerImpl.r(false)
        } else {
            composerImpl.a0(-802884675)
            val theme = context.theme
            // The bitmap is reloaded only when path, id or theme changes.
            val pathChanged = composerImpl.g(path) or composerImpl.e(id)
            val inputsChanged = composerImpl.g(theme) or pathChanged
            var image = composerImpl.P()
            if (inputsChanged || image === I.m_2.a) {
                try {
                    val drawable = resources.getDrawable(id, null)
                    // A non-bitmap drawable fails this cast, and the failure is rethrown with the
                    // resource path.
                    val bitmap = (drawable as BitmapDrawable).bitmap
                    image = b0.f_2(bitmap)
                } catch (e: Exception) {
                    throw F1.d_2("Error attempting to load resource: $path", e)
                }
                composerImpl.k0(image)
            }
            val bitmapImage = image as b0.f_2
            painter = f0.a_2(bitmapImage, 0L, M0.f_2.f(bitmapImage.a.width, bitmapImage.a.height))
            composerImpl.r(false)
        }
        return painter
    }

    /**
     * Output is a 2-byte big-endian length that includes the 4-byte header, then the 2-byte id,
     * then the value. Example: id 5 with value 01 02 gives 00 06 00 05 01 02.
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

    /**
     * For each top-level id the first occurrence wins and later duplicates are ignored, unlike
     * parseHeader.
     */
    fun parseRecord(body: ByteArray): VehicleIdentification {
        val params = parseTlvList(body)
        val top = params
            .groupBy { it.id }
            .mapValues { (_, values) -> values.first() }
        // An empty short list maps to null instead of an empty set, so absent and empty look the
        // same.
        val supportedRdevs = top[6]?.let { ParamReaders.bytesToShortList(it).takeIf { v -> v.isNotEmpty() } }?.toSet()
        val rRdevs = top[7]?.let { ParamReaders.bytesToShortList(it).takeIf { v -> v.isNotEmpty() } }?.toSet()
        val protocols =
            params
                .filter { it.id == 10 || it.id == 11 || it.id == 12 }
                .mapNotNull { protocol ->
                    val param = parseTlvList(protocol.value)
                        .groupBy { it.id }
                        .mapValues { (_, v) -> v.first() }
                    // A protocol entry without id 0 is dropped. A missing name becomes "?", and an
                    // undecodable one becomes "".
                    val protocolId = param[0]?.let { ParamReaders.firstUnsignedByte(it) } ?: return@mapNotNull null
                    val name = param[1]?.let { ParamReaders.bytesToTrimmedString(it) ?: "" } ?: "?"
                    ProtocolIdentity(protocolId, name)
                }
        val hidComponents =
            params
                .filter { it.id == 18 }
                .take(32)
                .mapNotNull { component ->
                    val inner = parseTlvList(component.value)
                    if (inner.sumOf { 4 + it.value.size } != component.value.size) {
                        return@mapNotNull null
                    }
                    // A component needs exactly one id 0 of exactly 2 bytes and exactly one id 2
                    // of exactly 1 byte; anything else drops it.
                    val identifier = inner.singleOrNull { it.id == 0 }?.takeIf { it.value.size == 2 }?.let { ParamReaders.bytesToShortList(it).firstOrNull() }
                            ?: return@mapNotNull null
                    val usagePage = inner.singleOrNull { it.id == 2 }?.takeIf { it.value.size == 1 }?.let { ParamReaders.firstUnsignedByte(it) }
                            ?: return@mapNotNull null
                    HidComponent(
                        identifier = identifier,
                        usagePage = usagePage,
                    )
                }.groupBy { it.identifier }
                    .values
                    .filter { it.size == 1 }
                    .map { it.single() }
        val supportedRetransmitRdevs =
            params
                .singleOrNull { it.id == 21 }
                ?.value
                ?.let { value ->
                    val children = parseTlvList(value)
                    if (children.sumOf { 4 + it.value.size } != value.size) return@let emptySet<Int>()
                    // Only children with empty values count, and their ids form the set in wire
                    // order. A body that does not parse exactly yields an empty set.
                    children.filter { it.value.isEmpty() }.mapTo(LinkedHashSet()) { it.id }
                } ?: emptySet()

        // needsUsbForCommand depends only on whether id 24 is present; its value is never
        // inspected.
        return VehicleIdentification(
            makeString = top[0]?.let(ParamReaders::bytesToTrimmedString),
            modelString = top[1]?.let(ParamReaders::bytesToTrimmedString),
            osVersionString = top[2]?.let(ParamReaders::bytesToTrimmedString),
            supportedRdevs = supportedRdevs,
            requestRdevs = rRdevs,
            protocols = protocols,
            needsUsbForCommand = top[24] != null,
            rfcomDevs = hidComponents,
            supportedRetransmitRdevs = supportedRetransmitRdevs,
        )
    }

    /**
     * Reads consecutive entries made of a 2-byte big-endian length that counts the 4-byte header,
     * a 2-byte id, then the value. It stops silently at the first entry that does not fit and
     * ignores trailing bytes shorter than a header, so callers that need the whole body consumed
     * compare sizes themselves. Duplicate ids are kept in order.
     */
    fun parseTlvList(body: ByteArray): ArrayList<Iap2Param> {
        val out = ArrayList<Iap2Param>()
        var pos = 0
        while (pos + 4 <= body.size) {
            val len = readUint16(body, pos)
            // A length under 4 would make the value length negative, and a length of 0 would never
            // advance pos.
            if (len < 4 || pos + len > body.size) {
                break
            }
            pos += 2
            val id = readUint16(body, pos)
            pos += 2
            out.add(Iap2Param(body.copyOfRange(pos, pos + len - 4), id))
            pos += len - 4
        }
        return out
    }

    fun parseHeader(body: ByteArray): WifiConfiguration2 {
        // associateBy keeps the last entry per id. Missing fields fall back to an empty string or
        // 0.
        val map = parseTlvList(body).associateBy { it.id }
        return WifiConfiguration2(
            ssid = map[1]?.let(ParamReaders::bytesToTrimmedString) ?: "",
            passphrase = map[2]?.let(ParamReaders::bytesToTrimmedString) ?: "",
            channel = map[3]?.let { ParamReaders.firstUnsignedByte(it) } ?: 0,
            securityType = map[4]?.let { ParamReaders.firstUnsignedByte(it) } ?: 0,
        )
    }

    /**
     * Requires a non-empty value ending in a NUL byte. Trailing NULs are trimmed, then any control
     * character, including an embedded NUL, or DEL rejects the text. A value of a single 0 byte
     * gives "".
     */
    fun LinkedHashMap<Int, Iap2Param>.readPrintableString(paramId: Int): String? {
        val value = this[paramId]?.value?.takeIf { it.isNotEmpty() } ?: return null
        if (value.last() != 0.toByte()) return null
        return runCatching { value.decodeToString().trimEnd('\u0000') }.getOrNull()
            ?.takeIf { text ->
                text.all { ch ->
                    ch.code >= 0x20 && ch.code != 0x7F
                }
            }
    }

    /**
     * The stored value is "bootCount|elapsedDeadline|wallDeadline", with both deadlines 10 minutes
     * ahead. elapsedRealtime restarts at boot, so the boot count ties the elapsed deadline to this
     * boot, and the wall-clock deadline is stored alongside it.
     */
    fun savePausePeriod(context: Context) {
        val value = getBootCount(context).toString() + "|" + (SystemClock.elapsedRealtime() + 10 * 60 * 1000L) + "|" +
            (System.currentTimeMillis() + 10 * 60 * 1000L)
        SettingsStore.prefs().edit().putString("automatic_connection_pause", value).apply()
    }

    /**
     * Writes a 12-byte header with id 0, flags 0, the question count and zero answer, authority
     * and additional counts. Each name follows as length-prefixed labels closed by a zero byte.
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
            // The trailing dot is removed first so the root is not written as an extra empty
            // label. An empty name or a doubled dot yields an empty label and fails the require,
            // as does any label over 63 UTF-8 bytes.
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
     * Masking each byte with 0xff stops sign extension, so bytes FF 10 read as 65296 rather than a
     * negative number.
     */
    fun readUint16(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff)

    /**
     * Request code 551 with the same intent always gives one PendingIntent, so a new alarm
     * replaces the previous one and cancel removes it. Without an AlarmManager the call does
     * nothing.
     */
    fun scheduleWakeAlarm(context: Context, delayMs: Long) {
        val manager = context.getSystemService(AlarmManager::class.java) ?: return
        val pi = PendingIntent.getBroadcast(
            context, 551,
            Intent(context, AutomaticConnectionResume::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // A non-positive delay, or auto-connect being off, cancels any pending alarm.
        // ELAPSED_REALTIME_WAKEUP ignores wall-clock changes, and setAndAllowWhileIdle lets the
        // alarm fire during Doze.
        if (delayMs > 0 && SettingsStore.isAutoConnectOnBt()) {
            manager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, pi)
        } else {
            manager.cancel(pi)
        }
    }

    /**
     * Exactly one NUL is appended, so the value must not already contain one. "ab" with id 3
     * encodes as 00 07 00 03 61 62 00.
     */
    fun encodeNulString(paramId: Int, value: String): ByteArray {
        require(!value.contains('\u0000')) { "NUL-terminated string must not contain U+0000" }
        return encodeParam(value.encodeToByteArray() + byteArrayOf(0), paramId)
    }

    /**
     * Only the low 16 bits of value are kept.
     */
    fun encodeU16Param(paramId: Int, value: Int): ByteArray = encodeParam(byteArrayOf((value ushr 8).toByte(), value.toByte()), paramId)

    /**
     * The argument order here is value then paramId, unlike the other encoders. Only the low 32
     * bits are written, big-endian.
     */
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
     * Always uses param id 0, so the result is a 12-byte entry with the value big-endian.
     */
    fun encodeU64(value: Long): ByteArray {
        val out = ByteArray(8)
        for (i in 0..7) {
            out[i] = (value ushr (56 - i * 8)).toByte()
        }
        return encodeParam(out, 0)
    }
}
