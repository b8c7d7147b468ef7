/*
 * Maps the display's view and safe rectangles, given in display pixels, onto a canvas of any size.
 * Both public bounds go through one scaling routine that first clips the area to the view and the
 * window. Its result always lies inside the canvas. drawOutside lets the background cover the
 * whole view, while content stays within the safe area.
 */
package io.github.alletro.carui

import kotlin.math.ceil
import kotlin.math.floor

internal data class DisplayLayout(
    val width: Int,
    val height: Int,
    val view: DisplayRect,
    val safe: DisplayRect,
    val drawOutside: Boolean,
) {
    // 把显示坐标系中的区域按比例映射到画布，边缘向内取整并裁剪到画布范围
    private fun scale(area: DisplayRect, canvasWidth: Int, canvasHeight: Int): DisplayRect {
        // Without a positive display size there is nothing to scale against, so the whole canvas
        // is returned.
        if (width <= 0 || height <= 0) return DisplayRect(0, 0, canvasWidth, canvasHeight)
        val window = DisplayRect(0, 0, width, height)
        // A view that misses the window falls back to the window, and an area that misses the view
        // falls back to that clipped region.
        val trusted = view.intersect(window) ?: window
        val usable = area.intersect(trusted) ?: trusted
        // Rounding inward keeps the edges inside the area. With width 1080 and a 540 canvas, x=3
        // gives ceil(1.5)=2, and right=1077 gives floor(538.5)=538.
        val left = ceil(usable.x * canvasWidth.toDouble() / width).toInt()
        val top = ceil(usable.y * canvasHeight.toDouble() / height).toInt()
        val right = floor(usable.right * canvasWidth.toDouble() / width).toInt()
        val bottom = floor(usable.bottom * canvasHeight.toDouble() / height).toInt()
        // If inward rounding leaves zero width or height, intersect returns null and the whole
        // canvas is used.
        return DisplayRect(left, top, right - left, bottom - top)
            .intersect(DisplayRect(0, 0, canvasWidth, canvasHeight))
            ?: DisplayRect(0, 0, canvasWidth, canvasHeight)
    }

    fun backgroundBounds(canvasWidth: Int, canvasHeight: Int): DisplayRect =
        scale(if (drawOutside) view else safe, canvasWidth, canvasHeight)

    fun contentBounds(canvasWidth: Int, canvasHeight: Int): DisplayRect =
        scale(safe, canvasWidth, canvasHeight)
}
