package io.github.alletro.session

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import shizuku.shell.ShizukuTools

/** The CarWith adb activity that starts CarWith's source. */
private const val CARLIFE_ADB_ACTIVITY = "com.miui.carlink/com.miui.carlink.castfwk.usb.CarlifeAdbActivity"

/** Starts the CarWith adb activity through Shizuku; the outcome text is written to [messageHolder]. */
internal suspend fun launchCarlifeActivity(startedAt: Long, messageHolder: Ref.ObjectRef<String>): Boolean {
    val component = CARLIFE_ADB_ACTIVITY
    // Without Shizuku permission this returns false and messageHolder is left unchanged.
    if (!ShizukuTools.isGranted()) return false
    val cmd = "am start -n $component"
    // The generation is checked again while the command runs.
    val stillCurrent = { SessionManager.ensureGenerationCurrent(startedAt) }
    // runCatching turns any failure, including the main-thread check, into a null result.
    val result = runCatching {
        ShizukuTools.checkNotMainThread(cmd)
        withContext(Dispatchers.IO) { ShizukuTools.exec(cmd, 8_000L, stillCurrent) }
    }.getOrNull()
    // A cancellation that runCatching swallowed is rethrown here, so a cancelled launch writes no
    // message.
    currentCoroutineContext().ensureActive()
    // Output is cut to 320 and 240 characters to keep the message short.
    val message = result?.let {
        "am start exit=${it.code} out=${it.out.take(320)} err=${it.err.take(240)}"
    } ?: "am start 未取得结果"
    messageHolder.element = message
    return result?.isSuccess ?: false
}

/**
 * Starts the CarWith adb activity with the app's own [context], without Shizuku. The outcome is
 * appended to [messageHolder], so it follows what an earlier launch wrote; a failed start is recorded
 * instead of thrown.
 */
internal fun startCarlifeActivity(context: Context, messageHolder: Ref.ObjectRef<String>): Boolean {
    val component = CARLIFE_ADB_ACTIVITY
    val started = runCatching {
        context.startActivity(Intent().setComponent(ComponentName.unflattenFromString(component)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    messageHolder.element += started.fold(
        { "；startActivity($component) 已调用" },
        { error -> "；startActivity($component) 失败 ${error.javaClass.simpleName}" },
    )
    return started.isSuccess
}
