/*
 * Reads the FocusState from a modifier-local scope on each observe and calls the callback only
 * when it differs from the last value seen. The first observation always fires, since lastValue
 * starts null.
 */
package layout

import app.util.ModifierLocalReadScope
import app.util.ModifierObserver

class ValueChangeObserver(private val callback: (FocusState) -> Unit) : ModifierObserver {
    private var lastValue: FocusState? = null

    override fun observe(scope: ModifierLocalReadScope) {
        // A non-FocusState, or null, under FocusKey makes this cast throw.
        val currentValue = scope.read(FocusKey) as FocusState
        // Changes are detected with FocusState's equals, so an equal new instance does not fire.
        if (currentValue != lastValue) {
            lastValue = currentValue
            this.callback.invoke(currentValue)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ValueChangeObserver) return false

        // Uses identity, so two observers wrapping distinct but identical lambdas are not equal.
        if (other.callback !== this.callback) return false

        return true
    }

    override fun hashCode(): Int = this.callback.hashCode()
}
