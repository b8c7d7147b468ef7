/*
 * Wraps one deferred action as a no-argument function. The stored kind chooses the branch when the
 * function is invoked: a location-permission step, runAction, or handleHomeScreenAction. The other
 * fields are cast, at that point, to the types the chosen branch expects.
 */
package app.bluetooth

import I.h0_2
import actions.runAction
import android.content.Context
import android.content.Intent
import io.github.alletro.carui.handleHomeScreenAction
import permission.PermissionEntry
import permission.PermissionState

class ActionHandler : () -> Any? {
    val kind: Int
    val target: Any?
    val flag: Boolean
    val context: Any?
    val callback: Any?

    constructor(target: Any?, flag: Boolean, context: Context, callback: Function<*>, kind: Int) {
        this.kind = kind
        this.target = target
        this.flag = flag
        this.context = context
        this.callback = callback
    }

    /**
     * This constructor fixes kind at 2, so invoke always takes the home-screen branch with these
     * three values.
     */
    constructor(flag: Boolean, first: h0_2, second: h0_2, third: h0_2) {
        this.kind = 2
        this.flag = flag
        this.target = first
        this.context = second
        this.callback = third
    }

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                // Permission already granted but location is off: open the system location settings.
                if ((target as PermissionState).granted && !flag) {
                    val context = this.context as Context
                    runCatching {
                        context.startActivity(
                            Intent("android.settings.LOCATION_SOURCE_SETTINGS")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                } else {
                    // This branch runs when permission is not granted, or when flag is already
                    // true; it hands the Location entry to the callback.
                    @Suppress("UNCHECKED_CAST")
                    (callback as (PermissionEntry) -> Any?)(PermissionEntry.Location)
                }
                return Unit
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                runAction(flag, context as Context, callback as () -> Unit, target as String)
                return Unit
            }
            else -> {
                return handleHomeScreenAction(flag, target as h0_2, context as h0_2, callback as h0_2)
            }
        }
    }
}
