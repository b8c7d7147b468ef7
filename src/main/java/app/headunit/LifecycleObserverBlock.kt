/*
 * Reacts to lifecycle events in one of three ways chosen by kind, reading a and b as that mode's
 * arguments.
 */
package app.headunit

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import b.g_2
import b.o_2
import b.y_2
import c1.h_2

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
                }
            }
            1 -> {
                val dispatcher = a as y_2
                val activity = b as o_2
                // Hands the activity's back dispatcher to the back-press dispatcher.
                if (event == Lifecycle.Event.ON_CREATE) {
                    dispatcher.e = g_2.a.a(activity)
                    dispatcher.d(dispatcher.g)
                }
            }
            else -> {
                val helper = a as h_2
                val state = b as Lifecycle.State
                val onInvalidate = helper.a
                val list = helper.b
                // upTo(state) is the event that enters state, and downFrom(state) is the one that
                // leaves it. For STARTED these are ON_START and ON_STOP, so the list gains an
                // entry on start and loses it on stop, each followed by the invalidation callback.
                if (event == Lifecycle.Event.upTo(state)) {
                    list.add(null)
                    onInvalidate.run()
                } else if (event == Lifecycle.Event.ON_DESTROY) {
                    helper.a()
                } else if (event == Lifecycle.Event.downFrom(state)) {
                    list.remove(null)
                    onInvalidate.run()
                }
            }
        }
    }
}
