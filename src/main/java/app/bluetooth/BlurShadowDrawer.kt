/*
 * Builds a cached draw step that paints a soft, translucent rounded outline behind content. Each
 * time the cache is built it reconfigures the shared Paint for the current density, then hands
 * that Paint to RoundRectDrawer through onDrawBehind.
 */
package app.bluetooth

import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import android.graphics.BlurMaskFilter
import android.graphics.Paint

class BlurShadowDrawer(
    private val blurRatio: Float,
    private val paint: Paint,
    private val shadowColor: Color,
) : (CacheDrawScope) -> DrawResult {

    override fun invoke(drawScope: CacheDrawScope): DrawResult {
        val strokeWidth = 2 * drawScope.density
        // blurRatio is in dp. For example, a ratio of 8 at density 2.5 gives a 20 px radius. The
        // mask blur then becomes 25 px, and RoundRectDrawer also uses the 20 px as its corner
        // radius.
        val blurRadius = blurRatio * drawScope.density
        paint.strokeWidth = strokeWidth
        paint.maskFilter = BlurMaskFilter(1.25F * blurRadius, BlurMaskFilter.Blur.NORMAL)
        // The colour's own alpha is replaced by 0.28, so the tint strength stays the same whatever
        // alpha shadowColor arrives with.
        paint.color = shadowColor.copy(alpha = 0.28F).toArgb()
        val drawFunc = RoundRectDrawer(strokeWidth, blurRadius, paint)
        return drawScope.onDrawBehind(drawFunc)
    }
}
