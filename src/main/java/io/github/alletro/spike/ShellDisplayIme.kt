/*
 * Reads a display's IME policy, or first sets it to local when the display is trusted, through
 * IWindowManager obtained from ServiceManager by reflection. It returns a text label for the
 * result. The calling identity is cleared for these binder calls and restored in finally. Any
 * failure comes back as an unavailable(...) string rather than an exception.
 */
package io.github.alletro.spike

import android.os.Binder
import android.os.IBinder
import java.lang.reflect.InvocationTargetException

/**
 * Display 的输入法策略：读取，或在受信任的 Display 上设为本地。
 */
object ShellDisplayIme {

  private const val LOCAL = 0

  fun configure(displayId: Int, trusted: Boolean): String = when {
    // Untrusted displays are never written.
    !trusted -> "unavailable(untrusted display)"
    else -> access(displayId, write = true)
  }

  fun read(displayId: Int): String = access(displayId, write = false)

  private fun access(displayId: Int, write: Boolean): String {
    val previous = Binder.clearCallingIdentity()
    try {
      @Suppress("PrivateApi", "BlockedPrivateApi", "DiscouragedPrivateApi")
      val service = Class.forName("android.os.ServiceManager")
        .getMethod("getService", String::class.java)
        .invoke(null, "window") as IBinder
      @Suppress("BlockedPrivateApi", "DiscouragedPrivateApi")
      val manager = Class.forName("android.view.IWindowManager")
      val binder = Class.forName("android.view.IWindowManager\$Stub")
        .getMethod("asInterface", IBinder::class.java)
        .invoke(null, service)
      if (write) {
        manager.getMethod(
          "setDisplayImePolicy",
          Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType,
        ).invoke(binder, displayId, LOCAL)
      }
      val get = manager.getMethod("getDisplayImePolicy", Int::class.javaPrimitiveType)
      val value = get.invoke(binder, displayId) as Int
      return when {
        value == LOCAL -> "local"
        // After a write, any value other than local means the change did not take, so the raw
        // value is reported.
        write -> "unavailable(policy=$value)"
        value == 1 -> "fallback_display"
        value == 2 -> "hide"
        else -> "unknown($value)"
      }
    } catch (e: Throwable) {
      // Reflective calls wrap the service's exception, so it is unwrapped to name the real cause.
      val cause = (e as? InvocationTargetException)?.targetException ?: e
      return "unavailable(${cause.javaClass.simpleName}: ${cause.message})"
    } finally {
      Binder.restoreCallingIdentity(previous)
    }
  }
}
