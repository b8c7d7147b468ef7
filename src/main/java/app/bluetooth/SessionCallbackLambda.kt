/*
 * Acts as a one-argument callback that closes over a single Long, with behaviour chosen by
 * variant. Variants 0 to 2 take a DrawScope and stroke a ring whose colour is value read as a
 * packed colour. Variant 3 extracts a byte, and variants 4 and 5 pass value to SessionManager. Any
 * other variant compares an entry's timestamp against value. Variants 0, 1, 2, 4 and 5 return
 * Unit, variant 3 returns a String, and the last returns a Boolean.
 */
package app.bluetooth

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import app.control.ControlEntry
import app.control.ControlEvent
import io.github.alletro.session.SessionKey
import io.github.alletro.session.SessionManager

/**
 * One-argument callbacks sharing a captured long; [variant] selects the behaviour.
 */
class SessionCallbackLambda(
    @JvmField val value: Long,
    @JvmField val variant: Int
) : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        val value = value
        return when (variant) {

            0 -> {
                val scope = p1 as DrawScope
                with(scope) {
                    // The radius is half the shorter side minus 1 dp, and the 1.5 dp stroke is
                    // centred on that radius, so a 48 dp box gets a 23 dp radius and an outer edge
                    // at 23.75 dp, inside the bounds.
                    drawCircle(
                        color = Color(value.toULong()).copy(alpha = 0.55f),
                        radius = size.minDimension / 2f - 1.dp.toPx(),
                        style = Stroke(width = 1.5.dp.toPx())
                    )
                }
                Unit
            }

            1 -> {
                val scope = p1 as DrawScope
                with(scope) {
                    drawCircle(
                        color = Color(value.toULong()).copy(alpha = 0.55f),
                        radius = size.minDimension / 2f - 1.dp.toPx(),
                        style = Stroke(width = 1.5.dp.toPx())
                    )
                }
                Unit
            }

            2 -> {
                val scope = p1 as DrawScope
                with(scope) {
                    // Draws the same ring as variants 0 and 1, but at 0.22 alpha instead of 0.55.
                    drawCircle(
                        color = Color(value.toULong()).copy(alpha = 0.22f),
                        radius = size.minDimension / 2f - 1.dp.toPx(),
                        style = Stroke(width = 1.5.dp.toPx())
                    )
                }
                Unit
            }

            // Byte at the given index, as a decimal string.
            3 -> ((value shr (p1 as Int) * 8) and 0xffL).toString()

            4 -> {
                val event = p1 as ControlEvent
                // Only ordinals 0 and 1 map to a key, and any other event throws
                // NoWhenBranchMatchedException.
                val key = when (event.ordinal) {
                    0 -> SessionKey.CTRL_REGISTERED
                    1 -> SessionKey.CTRL_INVITED
                    else -> throw NoWhenBranchMatchedException()
                }
                SessionManager.tracker.recordDetail(value, key)
                Unit
            }

            5 -> {
                val reason = p1 as String?
                if (SessionManager.isCurrentAttempt(value)) {
                    SessionManager.log("CARWITH-START: attempt=$value $reason")
                }
                Unit
            }

            else -> {
                val entry = p1 as ControlEntry
                // Returns true when the entry is at or before value, including an entry stamped
                // exactly at value.
                entry.timestamp <= value
            }
        }
    }
}
