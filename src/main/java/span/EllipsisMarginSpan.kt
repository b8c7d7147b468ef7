/*
 * Leaves no margin but, when drawing the layout's last line and that line is ellipsized,
 * translates the canvas horizontally by the sum of the left and right ellipsis offsets from
 * StatusComposables.
 */
package span

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.style.LeadingMarginSpan
import app.logging.StatusComposables
import textlayout.Shared

/**
 * Shifts the last line by its ellipsis padding when that line is ellipsized.
 */
class EllipsisMarginSpan : LeadingMarginSpan {

  override fun getLeadingMargin(first: Boolean): Int {
    return 0
  }

  override fun drawLeadingMargin(
    canvas: Canvas?,
    paint: Paint?,
    x: Int,
    dir: Int,
    top: Int,
    baseline: Int,
    bottom: Int,
    text: CharSequence?,
    start: Int,
    end: Int,
    first: Boolean,
    layout: Layout?
  ) {
    if (layout == null || paint == null) return

    val lineForStart: Int = layout?.getLineForOffset(start) ?: 0
    // Only the layout's last line is handled; every other line returns without touching the
    // canvas.
    if (lineForStart != layout?.lineCount?.minus(1)) return

    Shared.entry
    if (layout.getEllipsisCount(lineForStart) > 0) {
      val offsetLeft = StatusComposables.ellipsisOffsetLeft(layout, lineForStart, paint)
      val xOffset = offsetLeft + StatusComposables.ellipsisOffsetRight(layout, lineForStart, paint)
      // A total offset of exactly zero skips the translate.
      if (xOffset != 0f) {
        canvas!!.translate(xOffset, 0f)
      }
    }
  }
}
