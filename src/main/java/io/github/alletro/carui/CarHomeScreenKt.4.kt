package io.github.alletro.carui

import android.view.MotionEvent
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import io.github.alletro.session.SessionManager

private val White = Color(0xFFF5F5FA)

// ── Music App Panel ──

@Composable
private fun MusicAppPanel(modifier: Modifier, onClose: () -> Unit) {
    Box(modifier.background(Color.Black)) {
        // TextureView showing the music app's video; touches are scaled to the remote view size
        AndroidView(
            factory = { ctx ->
                TextureView(ctx).apply {
                    setOnTouchListener { v, event ->
                        val vw = v.width; val vh = v.height
                        // Before layout the view is 0×0, and dividing by it would give NaN or
                        // Infinity. Such events are dropped but still consumed.
                        if (vw > 0 && vh > 0) {
                            // Maps view pixels to remote pixels, truncating toward zero. For
                            // example, a view 800 wide with MusicBridge.viewW 1600 sends x=200 as
                            // 400.
                            val dx = (event.x / vw * MusicBridge.viewW).toInt()
                            val dy = (event.y / vh * MusicBridge.viewH).toInt()
                            // CANCEL is sent as an up (1), so the remote gesture still ends.
                            // Pointer-down/up and other actions map to -1 and are never forwarded.
                            val a = when (event.actionMasked) { MotionEvent.ACTION_DOWN -> 0; MotionEvent.ACTION_UP -> 1; MotionEvent.ACTION_MOVE -> 2; MotionEvent.ACTION_CANCEL -> 1; else -> -1 }
                            if (a >= 0) {
                                // Logged only on DOWN, so MOVE streams add no log lines.
                                if (event.actionMasked == MotionEvent.ACTION_DOWN) SessionManager.debugLog("MUSIC-TOUCH: v=(${event.x.toInt()},${event.y.toInt()}) view=${vw}x${vh} d=($dx,$dy)")
                                MusicBridge.touch(a, dx, dy)
                            }
                        }
                        // Always consumes the event, so the view keeps receiving the whole gesture
                        // after DOWN.
                        true
                    }
                    surfaceTextureListener = MusicSurfaceTextureListener()
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        // Close tile — overlaid at bottom-right
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .padding(10.dp)
                .size(38.dp)
                .clip(CircleShape)
                .background(Color(0xCC1B1930))
                .clickable(onClickLabel = "关闭音乐 App 视图") {
                    MusicBridge.hideFromView()
                    onClose()
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Default.Close, "关闭", Modifier.size(20.dp), White)
        }
    }
}
