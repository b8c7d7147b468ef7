/*
 * Draws a small indicator into a DrawScope, chosen by mode. Mode 0 paints a faint circle at the
 * default radius with a solid dot on top. Every other mode passes the colour and size to
 * drawBatteryFill.
 */
package app.bluetooth

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import io.github.alletro.carui.drawBatteryFill

class CanvasDrawAction(
    private val color: Color,
    private val size: Dp,
    private val mode: Int,
) : (DrawScope) -> Unit {

    override fun invoke(drawScope: DrawScope) {
        return when (mode) {
            0 -> {
                drawScope.drawCircle(color = color.copy(alpha = 0.22F))
                // The dot's radius is size in pixels divided by 3.2. For example, 16 dp at density
                // 2 gives 32 px / 3.2 = 10 px.
                drawScope.drawCircle(
                    color = color,
                    radius = with(drawScope) { this@CanvasDrawAction.size.toPx() } / 3.2F,
                )
            }
            else -> drawBatteryFill(color, size, drawScope)
        }
    }
}
