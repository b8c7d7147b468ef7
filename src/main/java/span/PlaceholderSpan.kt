/*
 * A ReplacementSpan that draws nothing and reserves no width: getSize marks it laid out, copies
 * the paint's font metrics into the line's metrics, and only after that call may width and height
 * be read.
 */
package span

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan

class PlaceholderSpan internal constructor() : ReplacementSpan() {

  /**
   * Reading width or height before getSize has run throws IllegalStateException.
   */
  var width: Int = 0

  get() {
    return if (laidOut) field
      else throw IllegalStateException("PlaceholderSpan is not laid out yet.")
  }
  var height: Int = 0

  get() {
    return if (laidOut) field
      else throw IllegalStateException("PlaceholderSpan is not laid out yet.")
  }

  lateinit var fontMetrics: Paint.FontMetricsInt

  override fun draw(
    canvas: Canvas,
    text: CharSequence?,
    start: Int,
    end: Int,
    x: Float,
    top: Int,
    y: Int,
    bottom: Int,
    paint: Paint
  ) { }

  private var laidOut: Boolean = false

  override fun getSize(
    paint: Paint,
    text: CharSequence?,
    start: Int,
    end: Int,
    fmi: Paint.FontMetricsInt?
  ): Int {
    laidOut = true
    paint.textSize
    fontMetrics = paint.fontMetricsInt
    // Font metrics whose descent is not below their ascent are rejected with
    // IllegalArgumentException.
    if (fontMetrics.descent <= fontMetrics.ascent) {
      throw java.lang.IllegalArgumentException("Invalid fontMetrics: line height can not be negative.")
    }

    val v = 0.0.toFloat()
    // Both sizes come out as ceil(0.0) = 0, so the span takes up no horizontal space.
    width = Math.ceil(v.toDouble()).toInt()
    height = Math.ceil(0.0.toDouble()).toInt()

    if (fmi != null) {
      fmi.ascent = fontMetrics.ascent
      fmi.descent = fontMetrics.descent
      fmi.leading = fontMetrics.leading
      // With height 0, an ascent of -20 fails this test and stays -20.
      if (fmi.ascent > -height) {
        fmi.ascent = -height
      }
      fmi.top = Math.min(fontMetrics.top, fmi.ascent)
      fmi.bottom = Math.max(fontMetrics.bottom, fmi.descent)
    }

    return width
  }
}
