/*
 * Draws a rounded rectangle with the given Paint on the native canvas. The rectangle is inset by
 * half the stroke width on every side, so a stroke of that width stays inside the draw area.
 */
package app.bluetooth

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import android.graphics.Paint
import android.graphics.RectF

class RoundRectDrawer(
    private val strokeWidth: Float,
    private val cornerRadius: Float,
    private val paint: Paint,
) : (DrawScope) -> Unit {

    override fun invoke(drawScope: DrawScope) {
        val it = drawScope
        val nativeCanvas = it.drawContext.canvas.nativeCanvas
        // For example, a 5 px stroke on a 100×40 area gives the rectangle (2.5, 2.5, 97.5, 37.5).
        val inset = strokeWidth / 2
        val left = inset
        val left2 = it.size.width - inset
        val right = it.size.height
        nativeCanvas.drawRoundRect(RectF(left, inset, left2, right - inset), cornerRadius, cornerRadius, paint)
    }
}
