/*
 * Reacts to lifecycle events by kind, reading a and b as that mode's arguments. Kind 0 is the
 * resume re-check, which also re-reads the session's conditions; the androidx kinds that shared
 * this class are served by the libraries.
 */
package app.headunit

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.github.alletro.session.SessionManager

internal class LifecycleObserverBlock(
    private val a: Any?,
    private val kind: Int,
    private val b: Any?,
) : LifecycleEventObserver {

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (kind) {
            0 -> {
                // Every resume bumps the counter and sets the flag, so two resumes raise it by
                // two; other events are ignored.
                if (event == Lifecycle.Event.ON_RESUME) {
                    val counter = a as MutableIntState
                    counter.intValue++
                    (b as MutableState<Boolean>).value = true
                    SessionManager.refresh(null)
                }
            }
        }
    }
}
