/*
 * A callable that dispatches on kind to one of several small actions. These cover clipboard
 * copies, switching the head-unit profile, forwarding trimmed form values, relaying engine state,
 * opening the Bluetooth marker socket, a one-shot reference clear, and a phase check. payload,
 * target and callback are untyped and reinterpreted per branch. Most branches return Unit, while
 * kinds 4 and 5 and the fallback return a value. The secondary constructors fix kinds 1 and 5 and
 * place their typed arguments into the matching slots.
 */
package app.car.ui

import android.bluetooth.BluetoothAdapter
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import app.iap2.BluetoothMarkerServer
import app.headunit2.HeadUnitProfile
import app.link.LinkController
import app.prefs.SettingsChanges
import app.prefs.SettingsStore
import io.github.alletro.session.EngineEventListener
import io.github.alletro.session.SessionManager
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** 按 kind 分派的若干回调动作。 */
@Suppress("UNCHECKED_CAST")
class SessionTask(payload: Any?, target: Any?, callback: Any?, kind: Int) : () -> Any? {

    private val kind: Int
    private val target: Any?
    private val callback: Any?
    private val payload: Any?

    init {
        this.kind = kind
        this.payload = payload
        this.target = target
        this.callback = callback
    }

    /**
     * The text goes into payload and the clipboard into target, matching the casts in branch 1.
     */
    constructor(clipboard: ClipboardManager, text: String?, onDone: () -> Any?) : this(text, clipboard, onDone, 1)

    constructor(isReady: () -> Boolean, adapter: BluetoothAdapter, log: (String) -> Any?) : this(adapter, log, isReady, 5)

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                // An empty list leaves the clipboard untouched, but the callback still runs. A
                // list ["a","b"] is copied as "a\nb".
                val list = payload as List<String>
                if (list.isNotEmpty()) (target as ClipboardManager).setText(AnnotatedString(list.joinToString("\n")))
                (callback as () -> Any?).invoke()
            }

            1 -> {
                (target as ClipboardManager).setText(AnnotatedString(payload as String? ?: ""))
                (callback as () -> Any?).invoke()
            }

            2 -> {
                val profile = payload as HeadUnitProfile
                // The profile id is saved first, then the session restarts and listeners are
                // notified. The UI state and the open flag change last. apply() writes
                // asynchronously, but the in-memory prefs already hold the new id.
                SettingsStore.prefs().edit().putString("head_unit_profile", profile.id).apply()
                SessionManager.restart(null, null)
                SettingsChanges.notifyChanged()
                (target as MutableState<String>).value = profile.id
                (callback as MutableState<Boolean>).value = false
            }

            3 -> {
                // Both values are trimmed and passed MAC first, then the car name.
                val bt = (target as MutableState<String>).value.trim()
                val car = (callback as MutableState<String>).value.trim()
                (payload as (String, String) -> Any?).invoke(bt, car)
            }

            // The listener's result is returned directly instead of Unit.
            4 -> return EngineEventListener.dispatchState(
                payload as EngineEventListener, target as String, callback as String
            )

            5 -> {   // 注册系统原生标记服务（BluetoothMarkerServer）。
                val adapter = payload as BluetoothAdapter
                val info = target as (String) -> Any?
                if (!((callback as () -> Any?).invoke() as Boolean)) {
                    throw IOException("等待主 iAP2 服务注册")
                }
                try {
                    if (!adapter.isEnabled) {
                        throw IOException("蓝牙未开启")
                    }
                    val uuid = BluetoothMarkerServer.SERVICE_UUID
                    // The returned server socket belongs to the caller, which must close it.
                    val marker = adapter.listenUsingRfcommWithServiceRecord("CarPlay Phone", uuid)
                    info("BT-MARKER: 系统标记服务已注册 uuid=$uuid（等待系统更新 EIR）")
                    return marker
                } catch (e: RuntimeException) {
                    throw IOException("标记服务不可用：" + e.javaClass.simpleName, e)
                }
            }

            6 -> {
                // The reference is nulled only if it still holds the same instance as target,
                // compared by identity. On success the callback gets target. If another value is
                // already present, for example Y instead of target X, the loop exits without
                // calling it.
                val reference = payload as AtomicReference<Any?>
                do {
                    if (reference.compareAndSet(target, null)) {
                        (callback as (Any?) -> Any?).invoke(target)
                        break
                    }
                } while (reference.get() === target)
            }

            else -> return (payload as AtomicBoolean).get() &&
                (target as LinkController).phase.current() === callback
        }
        // Branches that complete without returning end here with Unit.
        return Unit
    }
}
