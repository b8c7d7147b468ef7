/*
 * Collects static helpers in the companion object of an abstract class whose abstract hooks are
 * never called from this code. The first group packs two 32-bit values into one Long and tests the
 * packed form. Another group edits arrays in place of pairs, joins or formats text, and turns
 * Bluetooth MAC addresses into ids used for pairing-evidence file names. Others memory-map a
 * content URI and check trace tags, keeping the reflected trace field and method in two shared
 * companion fields. The remaining functions drive a ComposerImpl the same way each time: read a
 * value with P(), and when it is identical to I.m_2.a or a change check is true, build a new
 * object and pass it to k0(). The group-opening calls (c0, b0) and closing calls (r) must stay in
 * the order shown.
 */
package app.permission

import B.x_2
import F.C0_2
import F.l1_2
import I.C
import I.Composer
import I.ComposerImpl
import I.X0_2
import I.X_2
import I.a0_2
import I.h0_2
import I.t0_2
import I.w0_2
import I.z0_2
import android.content.ContentResolver
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.Trace
import android.util.Log
import android.view.View
import androidx.compose.ui.draw.ShadowGraphicsLayerElement
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import b.B_2
import b.OnBackPressedDispatcher
import b.OnBackPressedDispatcherOwner
import b0.z_2
import e2.StateFlow
import io.github.alletro.session.BackupLocation
import io.github.alletro.session.PairingEvidence
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.Arrays
import java.util.Locale
import java.util.regex.Pattern
import n.q0_2
import n.v0_2
import q0.H_2
import mdns.t_2

/**
 * Declares seven abstract hooks with nullable arguments; nothing in the companion object calls
 * them, so subclasses decide what they do.
 */
abstract class ComposeSupport {

    abstract fun onFailure(cause: Throwable?)

    abstract fun onEventDispatched(eventRecord: a1.b_2?)

    abstract fun onSuccessorChanged(successor: S0.f_2?, current: S0.f_2?)

    abstract fun onNodeRunning(node: S0.f_2?, worker: Thread?)

    abstract fun casHead(node: S0.g_2?, current: S0.c_2?): Boolean

    abstract fun casValue(node: S0.g_2?, value: Any?, newValue: Any?): Boolean

    abstract fun casNext(node: S0.g_2?, current: S0.f_2?, newValue: S0.f_2?): Boolean

    companion object {
        /**
         * Stays 0 until isTraceTagEnabled takes the reflective path, which reads TRACE_TAG_APP
         * once and passes it on every later reflective call.
         */
        @JvmField
        var traceTagApp: Long = 0L

        /**
         * While this is null, isTraceTagEnabled tries Trace.isEnabled() first; once it is set,
         * every later call skips that and goes straight to reflection.
         */
        @JvmField
        var isTagEnabledMethod: Method? = null

        @JvmStatic
        fun scaleDimension(value: Float, sizeMask: Long): Long {
            // A NaN value or one of 1 or more returns sizeMask unchanged; otherwise value times
            // b0.s_2.e(sizeMask) goes to b0.s_2.c with sizeMask, e.g. value 0.5 passes half of
            // that product.
            return if (value.isNaN() || value >= 1.0f) {
                sizeMask
            } else {
                b0.s_2.c(b0.s_2.e(sizeMask) * value, sizeMask)
            }
        }

        @JvmStatic
        fun packFloatPairBits(first: Float, second: Float): Long = packFloatPairRaw(first, second)

        /** Packs the raw bits of [first] into the high and of [second] into the low 32 bits. */
        @JvmStatic
        fun packFloatPairRaw(first: Float, second: Float): Long {
            val upper = first.toRawBits().toLong() shl 32
            // The mask is needed because a negative float's bits sign-extend when widened: -1f
            // gives 0xbf800000, which would become 0xffffffffbf800000 and overwrite the upper half
            // with ones.
            val lower = second.toRawBits().toLong() and 0xffffffffL
            return upper or lower
        }

        @JvmStatic
        fun packIntPair(width: Int, height: Int): Long {
            val upper = width.toLong() shl 32
            // Same masking as the float version: a height of -1 without it would fill all 64 bits
            // with ones and destroy the width.
            val lower = height.toLong() and 0xffffffffL
            return upper or lower
        }

        /** Stores the bits of [width] in the low 32 bits and ORs in [widthMask]. */
        @JvmStatic
        fun packFloatWithMask(width: Float, widthMask: Long): Long {
            // toBits folds every NaN into one canonical pattern, unlike packFloatPairRaw's
            // toRawBits; the float sits in the low half and widthMask supplies the upper bits.
            val widthBits = width.toBits().toLong() and 0xffffffffL
            val textUnitTypes = N0.m_2.b
            return widthBits or widthMask
        }

        @JvmStatic
        fun packIntDimension(width: Int): Long = packFloatWithMask(width.toFloat(), 4294967296L)

        @JvmStatic
        fun packDoubleDimension(width: Double): Long {
            val widthFloat = width.toFloat()
            return packFloatWithMask(widthFloat, 4294967296L)
        }

        @JvmStatic
        fun packWidthOnly(width: Int): Long {
            val heightField = k0.a_2.n
            val upper = width.toLong() shl 32
            // The low 32 bits are left zero, so this matches packIntPair(width, 0).
            return upper
        }

        /**
         * The mask clears bit 63 and bit 31, the sign bit of each 32-bit half, so a value that
         * differs from the sentinel only in those two bits also counts as not specified.
         */
        @JvmStatic
        fun isPackedSpecified(value: Long): Boolean = (value and 0x7fffffff7fffffffL) != 9205357640488583168L

        /**
         * Exact negation of isPackedSpecified with the same mask and sentinel.
         */
        @JvmStatic
        fun isPackedUnspecified(size: Long): Boolean = (size and 0x7fffffff7fffffffL) == 9205357640488583168L

        @JvmStatic
        fun roundToPackedPoint(pivot: Long): Long {
            // Math.round on a Float returns an Int rounded half up, e.g. 2.5 gives 3 and -2.5
            // gives -2; y is masked so a negative result cannot spill into x.
            val x = Math.round(a0.c_2.d(pivot)).toLong() shl 32
            val y = Math.round(a0.c_2.e(pivot)).toLong() and 0xffffffffL
            return x or y
        }

        @JvmStatic
        fun halfSize(packed: Long): Long {
            // This test compares the whole Long with no sign-bit mask, unlike isPackedUnspecified;
            // a match throws IllegalStateException.
            check(packed != 9205357640488583168L) { "Size is unspecified" }
            val width = Float.fromBits((packed shr 32).toInt())
            val height = Float.fromBits((packed and 0xffffffffL).toInt())
            // Each half is divided on its own, e.g. a packed 10 by 4 yields 5 by 2, and is
            // repacked with raw bits.
            val halfWidth = width / 2f
            val halfHeight = height / 2f
            return packFloatPairRaw(halfWidth, halfHeight)
        }

        @JvmStatic
        fun isPackedFieldZero(value: Long): Boolean {
            val textUnitTypes = N0.m_2.b
            // True when bits 32 to 39 are all zero; every other bit is ignored.
            return (value and 0xff00000000L) == 0L
        }

        @JvmStatic
        fun insertPairAt(elements: Array<Any?>, index: Int, first: Any?, second: Any?): Array<Any?> {
            val size = elements.size
            // index must be within 0..size; e.g. [a,b,c] at index 1 grows to [a,b,c,null,null],
            // the tail [b,c] is copied to index 3, then x and y fill slots 1 and 2, giving
            // [a,x,y,b,c].
            val expanded = elements.copyOf(size + 2)
            java.util.Arrays.copyOfRange(elements, index, size).copyInto(expanded, index + 2)
            expanded[index] = first
            expanded[index + 1] = second
            return expanded
        }

        @JvmStatic
        fun removeAt(index: Int, elements: Array<Any?>): Array<Any?> {
            val size = elements.size
            // Needs a non-empty array and index in 0 until size; e.g. [a,b,c] at index 1 is cut to
            // [a,b], then [c] is copied to slot 1, giving [a,c].
            val shrunk = elements.copyOf(size - 1)
            java.util.Arrays.copyOfRange(elements, index + 1, size).copyInto(shrunk, index)
            return shrunk
        }

        @JvmStatic
        fun removePairAt(index: Int, elements: Array<Any?>): Array<Any?> {
            val size = elements.size
            // Removes elements index and index+1; e.g. [a,b,c,d] at index 0 is cut to [a,b], then
            // [c,d] is copied over slot 0, giving [c,d]. Needs at least two elements from index
            // on.
            val shrunk = elements.copyOf(size - 2)
            java.util.Arrays.copyOfRange(elements, index + 2, size).copyInto(shrunk, index)
            return shrunk
        }

        /** True when neither packed float has an all-ones exponent, i.e. both halves are finite. */
        @JvmStatic
        fun isPackedFinite(packed: Long): Boolean {
            // The xor leaves a 32-bit half at zero only when its exponent is all ones, and the
            // next line's test flags a zero half. Example: 1f and Infinity give
            // 0x4000000000000000; subtracting 0x100000001 borrows the low half to 0xffffffff, its
            // top bit survives, so the result is non-zero and the method returns false.
            val exponentBits = (packed and 0x7f8000007f800000L) xor 0x7f8000007f800000L
            return (exponentBits.inv() and (exponentBits - 4294967297L) and -0x7fffffff80000000L) == 0L
        }

        /**
         * Returns five bits starting at shift, e.g. value 0b1111100000 with shift 5 gives 31.
         */
        @JvmStatic
        fun readFiveBitField(value: Int, shift: Int): Int = (value shr shift) and 0x1f

        @JvmStatic
        fun defaultScale(): N0.c_2 = N0.c_2(1f, 1f)

        @JvmStatic
        fun newBlockHolder(block: S1.e_2): Z1.i_2 {
            val holder = Z1.i_2()
            holder.j = a.a_2.u(holder, block, holder)
            return holder
        }

        /** Memory-maps the content behind [uri] read-only; null if it cannot be opened. */
        @JvmStatic
        fun mapReadOnly(context: Context, uri: Uri): MappedByteBuffer? {
            val contentResolver: ContentResolver = context.contentResolver
            try {
                val descriptor: ParcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r", null) ?: return null
                // Both use blocks close the descriptor and stream before returning; a FileChannel
                // mapping stays valid after its channel is closed, so the returned buffer can
                // still be read.
                return descriptor.use {
                    FileInputStream(descriptor.fileDescriptor).use { stream ->
                        val channel: FileChannel = stream.channel
                        val size = channel.size()
                        channel.map(FileChannel.MapMode.READ_ONLY, 0L, size)
                    }
                }
            } catch (e: IOException) {
                // Only IOException, including a missing file, becomes null; other exceptions from
                // the resolver propagate to the caller.
                return null
            }
        }

        @JvmStatic
        fun readPairingEvidence(file: File, address: String?): PairingEvidence {
            val location: BackupLocation = SessionFiles.backupLocation(file, address)
            val normalized = formatMacAddressId(address)
            val backupFile: File = location.file
            // The first flag needs the backup file to be a regular, non-empty file; the second
            // needs a sibling marker file named after it.
            return PairingEvidence(
                backupFile.isFile && backupFile.length() > 0L,
                normalized != null && File(backupFile.parentFile, backupFile.name + ".paired-" + normalized).isFile,
            )
        }

        @JvmStatic
        fun rememberEmptySaveable(currentComposer: Composer): v0_2 {
            val inputs = arrayOfNulls<Any>(0)
            val saver: t_2 = v0_2.i
            val composer = currentComposer as ComposerImpl
            // The result of composer.e(0) forces a new q0_2(0) even when a value was already
            // stored.
            val initialChanged = composer.e(0)
            var init: Any? = composer.P()
            if (initialChanged || init === I.m_2.a) {
                init = q0_2(0)
                composer.k0(init)
            }
            // args 4 has bit 2 clear, so rememberSaveableWithKeys keeps the saver passed here.
            return rememberSaveableWithKeys(inputs, saver, init as S1.a_2, composer, 0, 4) as v0_2
        }

        @JvmStatic
        fun rememberSaveableWithKeys(inputs: Array<Any?>, saver: t_2?, init: S1.a_2, currentComposer: Composer, currentComposerKeyTemp: Int, args: Int): Any? {
            var defaultedSaver: t_2? = saver
            // When bit 2 of args is set, e.g. args 2 or 6, the given saver is replaced by R.o_2.a.
            if ((args and 2) != 0) {
                defaultedSaver = R.o_2.a
            }
            val composer = currentComposer as ComposerImpl
            val keyHash: Int = composer.P
            SessionFiles.checkRadix(36)
            // The composer's P field becomes a base-36 key, e.g. 12345 gives "9ix" and a negative
            // value keeps its minus sign.
            val uniqueKey: String = Integer.toString(keyHash, 36)
            val realSaver = defaultedSaver as t_2
            val localMap = composer.l(R.m_2.a) as R.k_2?
            var holderValue: Any? = composer.P()
            val empty: a0_2 = I.m_2.a
            // Only on the first pass: a value found under uniqueKey in localMap is passed through
            // the saver's j function; with no map or no entry, init.a() supplies the value.
            if (holderValue === empty) {
                val value: Any? = if (localMap != null) localMap.e(uniqueKey) else null
                val restored: Any? = if (value != null) {
                    (realSaver.j as S1.c_2).invoke(value)
                } else {
                    null
                }
                val stateValue: Any? = restored ?: init.a()
                holderValue = R.b_2(realSaver, localMap, uniqueKey, stateValue, inputs)
                composer.k0(holderValue)
            }
            val bHolder = holderValue as R.b_2
            var result: Any? = null
            // Arrays.equals compares the key arrays element by element; when they differ, or the
            // held value is null, init.a() is called again for a fresh result.
            if (Arrays.equals(inputs, bHolder.l)) {
                result = bHolder.k
            }
            if (result == null) {
                result = init.a()
            }
            // The non-short-circuit or runs all six checks on every call, so the calls happen in
            // the same order each time.
            val changed = composer.i(bHolder) or composer.i(realSaver) or composer.i(localMap) or
                composer.g(uniqueKey) or composer.i(result) or composer.i(inputs)
            var updater: Any? = composer.P()
            if (changed || updater === empty) {
                updater = R.a_2(bHolder, realSaver, localMap, uniqueKey, result, inputs)
                composer.k0(updater)
            }
            // The updater, rebuilt only when a check above reports a change, is handed to I.d_2.i
            // with the composer.
            I.d_2.i(updater as S1.a_2, composer)
            return result
        }

        @JvmStatic
        fun rememberStateFlag(source: q.j_2, currentComposer: Composer, currentComposerKeyTemp: Int): h0_2 {
            val composer = currentComposer as ComposerImpl
            var stateValue: Any? = composer.P()
            val empty: a0_2 = I.m_2.a
            if (stateValue === empty) {
                // Created once with false and then reused; this state object is what the method
                // returns.
                stateValue = I.d_2.O(false, a0_2.m)
                composer.k0(stateValue)
            }
            val flag = stateValue as h0_2

            // Worked cases: key 0 gives 6 after the xor, so composer.g(source) decides; key 4 is
            // true without calling g; keys 2 and 6 are false.
            val isInput = (((currentComposerKeyTemp and 0xe) xor 6) > 4 && composer.g(source)) ||
                (currentComposerKeyTemp and 6) == 4
            var props: Any? = composer.P()
            if (isInput || props === empty) {
                props = q.f_2(source, flag, null)
                composer.k0(props)
            }

            I.d_2.f(composer, props as S1.e_2, source)
            return flag
        }

        /** Returns "profile:bt_..." for the first of [nodes] that is a Bluetooth MAC address, or null. */
        @JvmStatic
        fun buildProfileTag(profile: String, vararg nodes: String?): String? = nodes.asSequence().mapNotNull(::formatMacAddressId).firstOrNull()?.let { "$profile:$it" }

        @JvmStatic
        fun collectWhileStarted(flow: StateFlow<Any?>, currentComposer: Composer): h0_2 {
            // The four keys are the flow, the lifecycle, STARTED and J1.j_2.h; they are filled in
            // that order and later checked together before X_2 is stored.
            val keys = arrayOfNulls<Any>(4)
            keys[0] = flow
            val localLifecycleOwner: w0_2 = i1.e_2.a
            val lifecycleOwner = (currentComposer as ComposerImpl).l(localLifecycleOwner) as LifecycleOwner
            val minActiveState = androidx.lifecycle.o_2.STARTED
            val context: J1.j_2 = J1.j_2.h
            // flow.value is read on every call but is only used when the state below is created
            // for the first time.
            val initialValue: Any? = flow.value
            val lifecycle: Lifecycle = lifecycleOwner.lifecycle
            keys[1] = lifecycle
            keys[2] = minActiveState
            keys[3] = context
            val composer = currentComposer as ComposerImpl
            val producerChanged = composer.i(lifecycle) or composer.g(minActiveState) or
                composer.i(context) or composer.i(flow)
            var producerValue: Any? = composer.P()
            val empty: a0_2 = I.m_2.a
            // A new i1.c_2 collector is stored when the lifecycle, STARTED, the context or the
            // flow changes.
            if (producerChanged || producerValue === empty) {
                val collector = i1.c_2(lifecycle, minActiveState, context, flow, null)
                composer.k0(collector)
                producerValue = collector
            }
            val producer = producerValue as S1.e_2
            var stateValue: Any? = composer.P()
            // The state object is created once, so later changes to the flow's value reach it only
            // through the producer.
            if (stateValue === empty) {
                stateValue = I.d_2.O(initialValue, a0_2.m)
                composer.k0(stateValue)
            }
            val state = stateValue as h0_2
            val effectKeys = Arrays.copyOf(keys, 4)
            val producerInstanceChanged = composer.i(producer)
            var effectValue: Any? = composer.P()
            // X0_2 is rebuilt only when the producer instance changes.
            if (producerInstanceChanged || effectValue === empty) {
                effectValue = X0_2(producer, state, null)
                composer.k0(effectValue)
            }
            val effectBlock = effectValue as S1.e_2
            val parentContext: J1.i_2 = composer.b.h()
            val launchKeys = Arrays.copyOf(effectKeys, effectKeys.size)
            var keysChanged = false
            // Every key is passed to composer.g, because or does not stop at the first true.
            for (key in launchKeys) {
                keysChanged = keysChanged or composer.g(key)
            }
            val launched: Any? = composer.P()
            if (keysChanged || launched === empty) {
                composer.k0(X_2(parentContext, effectBlock))
            }
            return state
        }

        /** Closes [resource]; a failure while closing is attached to [cause] when there is one. */
        @JvmStatic
        @Throws(IOException::class)
        fun closeQuietly(resource: Closeable?, cause: Throwable?) {
            // A null resource does nothing; with no cause, an exception from close propagates
            // unchanged.
            if (resource != null) {
                if (cause == null) {
                    resource.close()
                } else {
                    try {
                        resource.close()
                    } catch (ex: Throwable) {
                        // Any Throwable from close is caught here and handed to a.a_2.r with
                        // cause, so the caller's original failure is the one it sees.
                        a.a_2.r(cause, ex)
                    }
                }
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun appendFormatted(os: StringBuilder, element: Any?, options: S1.c_2?) {
            // options wins when present, and its result must be a CharSequence or null or the cast
            // fails; a null element with no options matches the CharSequence? test and appends
            // "null".
            if (options != null) {
                os.append(options.invoke(element) as CharSequence?)
            } else if (element is CharSequence?) {
                os.append(element as CharSequence?)
            } else if (element is Char) {
                os.append(element)
            } else {
                os.append(element.toString())
            }
        }

        @JvmStatic
        fun joinWithSeparator(list: List<*>, separator: String): String {
            val builder = StringBuilder()
            builder.append("")
            val size = list.size
            var count = 0
            for (index in 0 until size) {
                val element = list[index]
                // count rises before the test, so the separator goes only between elements, e.g.
                // [1, null, "a"] with "," gives "1,null,a"; an empty list gives "".
                if (++count > 1) {
                    builder.append(separator)
                }
                if (element == null || element is CharSequence) {
                    builder.append(element as CharSequence?)
                } else if (element is Char) {
                    builder.append(element)
                } else {
                    builder.append(element.toString())
                }
            }
            builder.append("")
            return builder.toString()
        }

        /** Turns a Bluetooth MAC address into a "bt_" id without colons; null if it is not one. */
        @JvmStatic
        fun formatMacAddressId(addressSuffix: String?): String? {
            if (addressSuffix == null) return null
            // The input is passed through a2.l_2.Q0 and lowercased with Locale.ROOT so that
            // matching does not depend on the device locale.
            val trimmed: String = a2.l_2.Q0(addressSuffix).toString()
            val mac: String = trimmed.lowercase(Locale.ROOT)
            // Requires exactly six two-digit hex groups joined by colons; e.g. "AA:BB:CC:DD:EE:FF"
            // lowercases and matches, while a dash-separated form returns null.
            val pattern: Pattern = Pattern.compile("(?:[0-9a-f]{2}:){5}[0-9a-f]{2}")
            if (!pattern.matcher(mac).matches()) return null
            return "bt_" + a2.s_2.j0(mac, ":", "")
        }


        @JvmStatic
        fun unsavableMessage(value: Any?): String = value.toString() + " cannot be saved using the current SaveableStateRegistry. The default implementation only supports types which can be stored inside the Bundle. Please consider implementing a custom Saver for this class and pass it to rememberSaveable()."



        @JvmStatic
        fun getViewTagValue(view: View): m1.g_2? = Z1.j_2.c0(Z1.j_2.g0(Z1.j_2.d0(view, m1.h_2.j), m1.h_2.k)) as m1.g_2?

        @JvmStatic
        fun setViewTagValue(view: View, tagValue: m1.g_2?) {
            view.setTag(2131034197, tagValue)
        }

        @JvmStatic
        fun isTraceTagEnabled(): Boolean {
            // Fast path: only taken while no method is cached; on devices without Trace.isEnabled
            // the errors below drop through to reflection.
            try {
                if (isTagEnabledMethod == null) {
                    return Trace.isEnabled()
                }
            } catch (e: NoSuchMethodError) {
                // Fall back to the reflective lookup below.
            } catch (e: NoClassDefFoundError) {
            }
            var booleanValue: Boolean
            try {
                if (isTagEnabledMethod == null) {
                    // Reads the field and looks up isTagEnabled(long) once, caching both in the
                    // companion fields for all later calls.
                    traceTagApp = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
                    val argTypes = arrayOf<Class<*>>(java.lang.Long.TYPE)
                    isTagEnabledMethod = Trace::class.java.getMethod("isTagEnabled", *argTypes)
                }
                booleanValue = isTagEnabledMethod!!.invoke(null, traceTagApp) as Boolean
            } catch (e: Exception) {
                // A failure inside isTagEnabled itself is rethrown: a RuntimeException as-is,
                // anything else wrapped in a RuntimeException.
                if (e is InvocationTargetException) {
                    val cause = e.cause
                    if (cause is RuntimeException) {
                        throw cause
                    }
                    throw RuntimeException(cause)
                }
                // Lookup or access failures are logged at verbose level and reported as false.
                Log.v("Trace", "Unable to call isTagEnabled via reflection", e)
                booleanValue = false
            }
            return booleanValue
        }

        @JvmStatic
        fun shadowModifier(modifier: U.q_2, elevation: Float, shape: w.d_2, defaults: Int): U.q_2 {
            // Clipping is on only when bit 4 of defaults is set and elevation is positive;
            // otherwise it is false.
            val clip: Boolean = if ((defaults and 4) != 0) {
                java.lang.Float.compare(elevation, 0f) > 0
            } else {
                false
            }
            val shadowColor: Long = z_2.a
            // Float.compare ranks NaN above 0, so a NaN elevation adds the shadow element; an
            // elevation of 0 with no clip returns modifier unchanged.
            return if (java.lang.Float.compare(elevation, 0f) > 0 || clip) {
                modifier.f(ShadowGraphicsLayerElement(elevation, shape, clip, shadowColor, shadowColor))
            } else {
                modifier
            }
        }

        @JvmStatic
        fun verticalScrollModifier(modifier: U.q_2, state: v0_2): U.q_2 =
            U.a_2.b(modifier, androidx.compose.foundation.e_2(state, false, null, true))

        @JvmStatic
        fun backHandler(enabled: Boolean, onBack: S1.a_2, composer: Composer, changed: Int, defaults: Int) {
            var isEnabled = enabled
            val composerImpl = composer as ComposerImpl
            composerImpl.c0(-361453782)
            val enabledDefault = defaults and 1
            // Bit 1 of defaults means enabled was defaulted: bits 6 are marked and isEnabled is
            // later forced to true.
            val dirty: Int = if (enabledDefault != 0) {
                changed or 6
            } else if ((changed and 6) == 0) {
                (if (composerImpl.h(isEnabled)) 4 else 2) or changed
            } else {
                changed
            }
            val dirtyWithBack = if ((changed and 0x30) == 0) dirty or (if (composerImpl.g(onBack)) 32 else 16) else dirty
            // With changed 0, defaults 0 and both checks false, dirty is 2 or 16 = 18, which
            // equals the mask result, so composerImpl.F() decides whether U() runs instead of the
            // body.
            if ((dirtyWithBack and 0x13) == 18 && composerImpl.F()) {
                composerImpl.U()
            } else {
                if (enabledDefault != 0) {
                    isEnabled = true
                }
                val currentOnBack: h0_2 = I.d_2.T(onBack, composerImpl)
                composerImpl.b0(-971159753)
                var callbackValue: Any? = composerImpl.P()
                val empty: a0_2 = I.m_2.a
                if (callbackValue === empty) {
                    // The callback is built once with the first currentOnBack state and isEnabled;
                    // later enabled values reach it only through the effect below.
                    callbackValue = c.e_2(currentOnBack, isEnabled)
                    composerImpl.k0(callbackValue)
                }
                val callback = callbackValue as c.e_2
                composerImpl.r(false)
                composerImpl.b0(-971159481)
                val enabledChanged = composerImpl.g(callback) or composerImpl.h(isEnabled)
                var enableEffect: Any? = composerImpl.P()
                if (enabledChanged || enableEffect === empty) {
                    // c.c_2 is rebuilt whenever the callback or isEnabled changes and is run
                    // through I.d_2.i.
                    enableEffect = c.c_2(0, callback, isEnabled)
                    composerImpl.k0(enableEffect)
                }
                val enableBlock = enableEffect as S1.a_2
                composerImpl.r(false)
                I.d_2.i(enableBlock, composerImpl)
                val ownerLocal: C = c.h_2.a
                // Each b0 call here is matched by a later r(false); this one and the next are
                // nested and are closed at the two r(false) calls after the lookup.
                composerImpl.b0(-2068013981)
                var owner = composerImpl.l(c.h_2.a) as OnBackPressedDispatcherOwner?
                composerImpl.b0(1680121597)
                if (owner == null) {
                    val view = composerImpl.l(AndroidCompositionLocals_androidKt.f) as View
                    // With no owner in the composition local, the current View is passed through
                    // Z1.j_2 with B_2.j and B_2.k to find one.
                    owner = Z1.j_2.c0(Z1.j_2.g0(Z1.j_2.d0(view, B_2.j), B_2.k)) as OnBackPressedDispatcherOwner?
                }
                composerImpl.r(false)
                if (owner == null) {
                    // Walk the ContextWrapper chain until a dispatcher owner is found.
                    var context: Context? = composerImpl.l(AndroidCompositionLocals_androidKt.b) as Context?
                    while (true) {
                        // Walks baseContext links while the context is a ContextWrapper that is
                        // not an owner; a context that is not a ContextWrapper ends the walk with
                        // null.
                        if (context is ContextWrapper) {
                            if (context !is OnBackPressedDispatcherOwner) {
                                context = context.baseContext
                                continue
                            }
                        } else {
                            context = null
                        }
                        owner = context as OnBackPressedDispatcherOwner?
                        break
                    }
                }
                composerImpl.r(false)
                if (owner == null) {
                    // All three lookups failed, so composition fails here rather than registering
                    // nothing.
                    throw IllegalStateException("No OnBackPressedDispatcherOwner was provided via LocalOnBackPressedDispatcherOwner")
                }
                val onBackPressedDispatcher: OnBackPressedDispatcher = owner.onBackPressedDispatcher
                val lifecycleOwner = composerImpl.l(AndroidCompositionLocals_androidKt.getLocalLifecycleOwner()) as LifecycleOwner
                composerImpl.b0(-971159120)
                val ownersChanged = composerImpl.g(onBackPressedDispatcher) or composerImpl.g(lifecycleOwner) or
                    composerImpl.g(callback)
                var registration: Any? = composerImpl.P()
                if (ownersChanged || registration === empty) {
                    // The registration is rebuilt when the dispatcher, the lifecycle owner or the
                    // callback changes, then handed to I.d_2.d keyed on the owner and dispatcher.
                    registration = Q0.f_2(onBackPressedDispatcher, lifecycleOwner, callback, 4)
                    composerImpl.k0(registration)
                }
                val registrationBlock = registration as S1.c_2
                composerImpl.r(false)
                I.d_2.d(lifecycleOwner, onBackPressedDispatcher, registrationBlock, composerImpl)
            }
            val scope: z0_2? = composerImpl.v()
            if (scope != null) {
                // The restart block captures isEnabled after defaulting, together with the
                // original changed and defaults.
                scope.d = c.d_2(isEnabled, onBack, changed, defaults)
            }
        }

        @JvmStatic
        fun drawCanvas(modifier: U.q_2, onDraw: S1.c_2, composer: Composer, changed: Int) {
            val composerImpl = composer as ComposerImpl
            composerImpl.c0(-932836462)
            // Same bit scheme as backHandler: 4 or 2 for modifier, 32 or 16 for onDraw, and a
            // result of 18 under mask 0x13 allows the body to be skipped.
            val dirty = if ((changed and 6) == 0) (if (composerImpl.g(modifier)) 4 else 2) or changed else changed
            val dirtyWithDraw = if ((changed and 0x30) == 0) dirty or (if (composerImpl.i(onDraw)) 32 else 16) else dirty
            if ((dirtyWithDraw and 0x13) == 18 && composerImpl.F()) {
                composerImpl.U()
            } else {
                r.c_2.b(composerImpl, androidx.compose.ui.draw.a_2.a(modifier, onDraw))
            }
            val scope: z0_2? = composerImpl.v()
            if (scope != null) {
                // Stores an l1_2 built from changed, 6, modifier and onDraw as the restart block.
                scope.d = l1_2(changed, 6, modifier, onDraw)
            }
        }

        @JvmStatic
        fun stateContent(state: o.n_2, onAction: S1.a_2, modifier: U.q_2?, config: x_2, composer: Composer, changed: Int) {
            val composerImpl = composer as ComposerImpl
            composerImpl.c0(645832757)
            val dirty = if ((changed and 6) == 0) (if (composerImpl.g(state)) 4 else 2) or changed else changed
            // Bits 0x180 are always set, and the config check adds 2048 or 1024.
            var dirtyAll = (if ((changed and 0x30) == 0) dirty or (if (composerImpl.i(onAction)) 32 else 16) else dirty) or 0x180
            if ((changed and 0xc00) == 0) {
                dirtyAll = dirtyAll or (if (composerImpl.i(config)) 2048 else 1024)
            }
            // Example: changed 0 with every check false gives 2|16|0x180|1024 = 0x592, which under
            // mask 0x493 is 1170, so the body may be skipped.
            val modifierOut: U.q_2?
            if ((dirtyAll and 0x493) == 1170 && composerImpl.F()) {
                composerImpl.U()
                modifierOut = modifier
            } else {
                // The body passes U.n_2.b onward in place of the modifier argument.
                modifierOut = U.n_2.b
                val value = state.a.getValue() as o.m_2
                // Any value other than o.l_2 registers a restart with final argument 0 and
                // returns, skipping the registration at the end, so each path registers exactly
                // one.
                if (value !is o.l_2) {
                    val earlyScope: z0_2? = composerImpl.v()
                    if (earlyScope != null) {
                        earlyScope.d = o.a_2(state, onAction, modifierOut, config, changed, 0)
                    }
                    return
                }
                val valueChanged = composerImpl.g(value)
                var remembered: Any? = composerImpl.P()
                if (valueChanged || remembered === I.m_2.a) {
                    // A new o.g_2 is built from the rounded point of value.a whenever value
                    // changes.
                    remembered = o.g_2(roundToPackedPoint(value.a))
                    composerImpl.k0(remembered)
                }
                // Keeps bits 4 to 12, the onAction, modifier and config flags, for o.o_2.c.
                o.o_2.c(remembered as o.g_2, onAction, modifierOut, config, composerImpl, dirtyAll and 0x1ff0)
            }
            val scope: z0_2? = composerImpl.v()
            if (scope != null) {
                scope.d = o.a_2(state, onAction, modifierOut, config, changed, 1)
            }
        }

        @JvmStatic
        fun stateBox(
            state: o.n_2,
            onAction: S1.a_2,
            config: x_2,
            modifier: U.q_2?,
            interactive: Boolean,
            content: Q.a_2,
            composer: Composer,
            changed: Int,
        ) {
            val composerImpl = composer as ComposerImpl
            composerImpl.c0(-84584070)
            var dirty = if ((changed and 6) == 0) (if (composerImpl.g(state)) 4 else 2) or changed else changed
            if ((changed and 0x30) == 0) {
                dirty = dirty or (if (composerImpl.i(onAction)) 32 else 16)
            }
            // Bits 0xc00 are always set; interactive adds 16384 or 8192 and content adds 131072 or
            // 65536.
            var dirtyAll = (if ((changed and 0x180) == 0) dirty or (if (composerImpl.i(config)) 256 else 128) else dirty) or 0xc00
            if ((changed and 0x6000) == 0) {
                dirtyAll = dirtyAll or (if (composerImpl.h(interactive)) 16384 else 8192)
            }
            if ((0x30000 and changed) == 0) {
                dirtyAll = dirtyAll or (if (composerImpl.i(content)) 131072 else 65536)
            }
            // With changed 0 and every check false, dirtyAll is 0x12C92, which under mask 0x12493
            // equals 74898, so the body may be skipped.
            val modifierOut: U.q_2?
            if ((0x12493 and dirtyAll) == 74898 && composerImpl.F()) {
                composerImpl.U()
                modifierOut = modifier
            } else {
                val base: U.n_2 = U.n_2.b
                // Only an interactive box gets the extra m0.z_2.a wrapping built from o.f_2.a and
                // o.d_2(state, null).
                val boxModifier: U.q_2 = if (interactive) m0.z_2.a(base, o.f_2.a, o.d_2(state, null)) else base
                val measurePolicy: H_2 = r.n_2.e(U.b_2.h, true)
                val keyHash: Int = composerImpl.P
                val localMap: t0_2 = composerImpl.n()
                val materialized: U.q_2 = U.a_2.d(composerImpl, boxModifier)
                val nodeFactory: s0.i_2 = s0.j_2.b
                // composerImpl.a must be an I.e_2; otherwise I.d_2.K() runs and a
                // NullPointerException is thrown.
                if (composerImpl.a !is I.e_2) {
                    I.d_2.K()
                    throw NullPointerException()
                }
                composerImpl.e0()
                // When composerImpl.O is true, m(nodeFactory) is called; otherwise n0() is called.
                if (composerImpl.O) {
                    composerImpl.m(nodeFactory)
                } else {
                    composerImpl.n0()
                }
                I.d_2.X(composerImpl, s0.j_2.f, measurePolicy)
                I.d_2.X(composerImpl, s0.j_2.e, localMap)
                val setCompositeKeyHash: s0.h_2 = s0.j_2.g
                // The key hash is set through A.k_2.q when O is true or the value read by P()
                // differs from keyHash.
                if (composerImpl.O || composerImpl.P() != keyHash) {
                    A.k_2.q(keyHash, composerImpl, keyHash, setCompositeKeyHash)
                }
                I.d_2.X(composerImpl, s0.j_2.d, materialized)
                // Moves content's flag bits down, e.g. 65536 shr 15 is 2 and 131072 shr 15 is 4,
                // kept by mask 0xe.
                content.invoke(composerImpl, (dirtyAll shr 15) and 0xe)
                // Keeps the state and onAction bits and shifts the config bits up by three, e.g.
                // 256 becomes 2048, the place stateContent checks for config.
                stateContent(state, onAction, null, config, composerImpl, (dirtyAll and 0x7e) or ((dirtyAll shl 3) and 0x1c00))
                composerImpl.r(true)
                modifierOut = base
            }
            val scope: z0_2? = composerImpl.v()
            if (scope != null) {
                // The restart block captures modifierOut, which is base after the body runs and
                // the argument after a skip.
                scope.d = C0_2(state, onAction, config, modifierOut, interactive, content, changed)
            }
        }
    }
}
