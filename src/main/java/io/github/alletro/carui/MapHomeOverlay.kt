/*
 * Draws a vertical column of map control buttons into one bitmap and hands it to an
 * EglVideoSurface as an overlay, placed at the first button's position. It rebuilds that overlay
 * whenever the car display's content bounds change. attach must run before cancelDrag or move,
 * because it creates the placement they use. Those methods and the bounds collector all hold this
 * object's monitor while they change the placement. peek shows the overlay on the bridge's render
 * handler and, unless held, hides it 4000 ms later from the main looper. close sets closed, so any
 * posts still queued do nothing.
 */
package io.github.alletro.carui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.os.Handler
import android.os.Looper
import android.view.Surface
import io.github.alletro.spike.SpikeCaster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import app.session.EglVideoSurface

internal class MapHomeOverlay(
    private val caster: SpikeCaster,
    output: Surface,
    private val width: Int,
    private val height: Int,
    private val onFailure: (Throwable) -> Unit
) : AutoCloseable {
    /**
     * Volatile because main-looper posts and the collector read it outside the lock.
     */
    @Volatile
    private var closed = false
    @Volatile
    var input: MapOverlayInput? = null
        private set
    private val bridge = EglVideoSurface(output, width, height, width, height, onFailure)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set only by attach, so calling cancelDrag or move before attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var placement: MapButtonPlacement
    /**
     * Last visibility reported by the overlay callback; a change in it triggers a sync frame
     * request.
     */
    private var shown = false
    // Hides the buttons once a peek without hold has timed out.
    private val hide = Runnable {
        if (!closed) bridge.renderHandler?.post { bridge.setOverlayVisible(false) }
    }
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Throws IllegalStateException while the bridge has no output surface.
     */
    val inputSurface: Surface get() = checkNotNull(bridge.outputSurface)

    @Synchronized
    fun attach(withReset: Boolean) {
        placement = MapButtonPlacement(CarDisplayLayout.contentBounds(width, height), withReset, CarUiSettings.mapButtonPosition())
        install(placement.layout)
        // Null states are skipped, and a resize that returns false leaves the current bitmap in
        // place. Install failures go to onFailure so the collector keeps running.
        scope.launch {
            CarDisplayLayout.state.collect { state ->
                val bounds = state?.contentBounds(width, height) ?: return@collect
                synchronized(this@MapHomeOverlay) {
                    if (closed || !placement.resize(bounds)) return@collect
                    try { install(placement.layout) } catch (expected: Exception) { onFailure(expected) }
                }
            }
        }
        // Without hold, the freshly attached buttons stay visible for 4000 ms.
        peek()
    }

    @Synchronized
    fun cancelDrag() {
        if (closed) return
        placement.endDrag(false)
        bridge.updateSize(placement.layout.left, placement.layout.top)
    }

    @Synchronized
    fun move(dx: Int, dy: Int, save: Boolean = false) {
        if (closed) return
        placement.dragBy(dx, dy)
        // The position is saved only when endDrag returns a non-null value.
        if (save) placement.endDrag(true)?.let(CarUiSettings::saveMapButtonPosition)
        bridge.updateSize(placement.layout.left, placement.layout.top)
    }

    fun peek(hold: Boolean = false) {
        main.post {
            if (closed) return@post
            bridge.renderHandler?.post { bridge.setOverlayVisible(true) }
            // Removing the pending hide first makes repeated peeks restart the 4000 ms timer, and
            // a held peek keeps the buttons up until a later peek without hold.
            main.removeCallbacks(hide)
            if (!hold) main.postDelayed(hide, 4000)
        }
    }

    @Synchronized
    override fun close() {
        // Set before the rest of the cleanup so that hide and peek runnables already queued bail
        // out.
        closed = true
        scope.cancel()
        main.removeCallbacks(hide)
        bridge.close()
        input = null
    }

    private fun install(layout: MapControlBar) {
        // The buttons are taken as stacked vertically: the bitmap is the first button's width wide
        // and runs from its top to the last button's bottom. For example, first.y 100 and
        // last.bottom 400 give 300 px. An empty button map makes first() throw.
        val first = layout.buttons.values.first()
        val last = layout.buttons.values.last()
        val buttonsBitmap = Bitmap.createBitmap(first.width, last.bottom - first.y, Bitmap.Config.ARGB_8888)
        try {
            val c = Canvas(buttonsBitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            layout.buttons.forEach { (button, rect) ->
                c.save()
                c.translate(0f, (rect.y - first.y).toFloat())
                val s = rect.width.toFloat()
                paint.color = 0xCF171B24.toInt()
                c.drawRoundRect(0f, 0f, s, s, s * .25f, s * .25f, paint)
                paint.color = 0xFFFFFFFF.toInt()
                if (button == MapControl.RESET) {
                    paint.textAlign = Paint.Align.CENTER
                    paint.textSize = s * .28f
                    // The baseline is shifted by half of ascent plus descent to centre the text,
                    // then the two lines sit 0.16·s above and below that centre.
                    val y = s * .5f - (paint.ascent() + paint.descent()) / 2
                    c.drawText("界面", s * .5f, y - s * .16f, paint)
                    c.drawText("复位", s * .5f, y + s * .16f, paint)
                } else {
                    // After scaling, the path coordinates are fractions of the button's side
                    // length.
                    c.scale(s, s)
                    val p = Path().apply {
                        moveTo(.18f, .47f); lineTo(.50f, .19f); lineTo(.82f, .47f); lineTo(.76f, .47f)
                        lineTo(.76f, .79f); lineTo(.55f, .79f); lineTo(.55f, .59f); lineTo(.45f, .59f)
                        lineTo(.45f, .79f); lineTo(.24f, .79f); lineTo(.24f, .47f); close()
                    }
                    c.drawPath(p, paint)
                }
                c.restore()
            }
            synchronized(bridge) {
                input = MapOverlayInput(caster, layout)
                // Tracks the pressed button and requests a fresh frame when the bar shows or hides.
                bridge.setOverlay(buttonsBitmap, first.x, first.y) { visible, x, y ->
                    input = MapOverlayInput(caster, layout.at(x, y), if (visible) layout.buttons.keys else emptySet())
                    if (visible != shown) caster.requestSyncFrame()
                    shown = visible
                }
            }
        } finally {
            // The bitmap is recycled even when drawing or setOverlay throws.
            buttonsBitmap.recycle()
        }
    }
}
