package io.github.alletro.carui

import android.graphics.SurfaceTexture
import android.view.MotionEvent
import android.view.TextureView
import android.view.ViewConfiguration
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun MapPreviewView(modifier: Modifier = Modifier) {
  AndroidView(
      modifier = modifier,
      factory = { context ->
        MapPreview.init(context)
        TextureView(context).apply {
          isOpaque = false
          contentDescription = "全屏地图"
          val configuration = ViewConfiguration.get(context)
          val tap = MapCardTap(configuration.scaledTouchSlop, ViewConfiguration.getLongPressTimeout())
          var pressedBinding: MapCardInputState.Binding? = null
          var firstDown: MotionEvent? = null
          var pendingDown: MotionEvent? = null
          var pendingUp: MotionEvent? = null
          var pendingBinding: MapCardInputState.Binding? = null
          var doubleTap = false

          // Recycles both held-back events; safe to call when nothing is pending.
          fun clearPending() {
            pendingDown?.recycle()
            pendingUp?.recycle()
            pendingDown = null
            pendingUp = null
            pendingBinding = null
          }
          // Runs when no second tap arrived in time: treats the held-back tap as a click.
          val pendingConfirm = Runnable {
            val pending = pendingBinding
            clearPending()
            if (pending != null &&
                surfaceTexture?.let { MapPreview.acquireCardTouch(it) } === pending) performClick()
          }
          // Reached through performClick for held-back taps, and through default View handling
          // when no card binding exists.
          setOnClickListener { MapController.requestEnter() }
          setOnTouchListener { view, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
              // A null binding makes this listener return false below, so the View handles the
              // press itself.
              pressedBinding = surfaceTexture?.let { MapPreview.acquireCardTouch(it) }
              tap.down(event.x, event.y)
              firstDown?.recycle()
              firstDown = MotionEvent.obtainNoHistory(event)
              val previous = pendingDown
              val earlier = pendingUp
              val active = pressedBinding
              // With no held-back tap the offset is 0, so distance never rejects a first tap.
              val dx = event.x - (earlier?.x ?: event.x)
              val dy = event.y - (earlier?.y ?: event.y)
              val slop = configuration.scaledDoubleTapSlop.toFloat()
              // pendingUp holds the first tap's down event and pendingDown its up event; timing
              // runs from that up, distance from that down. Squared distances skip the square
              // root.
              val tapAllowed =
                  active != null &&
                      pendingBinding === active &&
                      previous != null &&
                      event.eventTime - previous.eventTime in
                          0L..ViewConfiguration.getDoubleTapTimeout().toLong() &&
                      dx * dx + dy * dy <= slop * slop
              doubleTap = tapAllowed
              // Down then up, in that order, so the card gets the whole first tap before this down
              // is forwarded below.
              if (tapAllowed && active != null && earlier != null && previous != null) {
                // Second tap: replay the held-back tap so the card sees a double tap.
                view.removeCallbacks(pendingConfirm)
                MapPreview.forwardCardTouch(active, earlier, view.width, view.height)
                MapPreview.forwardCardTouch(active, previous, view.width, view.height)
                clearPending()
              } else if (previous != null) {
                view.removeCallbacks(pendingConfirm)
                pendingConfirm.run()
              }
            }
            val binding = pressedBinding ?: return@setOnTouchListener false
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
              // Keeps parent views from stealing the gesture.
              view.parent?.requestDisallowInterceptTouchEvent(true)
            }
            tap.observe(event.x, event.y, event.pointerCount)
            // The second tap of a double tap is forwarded unchanged.
            if (event.actionMasked == MotionEvent.ACTION_UP &&
                !doubleTap &&
                tap.isTap(event.eventTime - event.downTime)) {
              // Cancel the gesture on the card and hold the tap back until the double-tap timeout.
              MotionEvent.obtainNoHistory(event).also { cancel ->
                cancel.action = MotionEvent.ACTION_CANCEL
                MapPreview.forwardCardTouch(binding, cancel, view.width, view.height)
                cancel.recycle()
              }
              // Ownership of firstDown moves here; nulling it keeps the cleanup below from
              // recycling it.
              pendingUp = firstDown
              firstDown = null
              pendingDown = MotionEvent.obtainNoHistory(event)
              pendingBinding = binding
              view.postDelayed(pendingConfirm, ViewConfiguration.getDoubleTapTimeout().toLong())
            } else {
              MapPreview.forwardCardTouch(binding, event, view.width, view.height)
            }
            if (event.actionMasked == MotionEvent.ACTION_UP ||
                event.actionMasked == MotionEvent.ACTION_CANCEL) {
              firstDown?.recycle()
              firstDown = null
              pressedBinding = null
              view.parent?.requestDisallowInterceptTouchEvent(false)
            }
            true
          }
          surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
              MapPreview.attach(texture, width, height)
            }

            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
              // Re-attaches so the map renders at the new size.
              MapPreview.attach(texture, width, height)
            }

            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
              // Stops a held-back click from running after the texture is gone.
              removeCallbacks(pendingConfirm)
              clearPending()
              firstDown?.recycle()
              firstDown = null
              pressedBinding = null
              MapPreview.detach(texture)
              // Returning false leaves releasing the texture to the caller, not TextureView.
              return false
            }

            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
          }
        }
      })
}
