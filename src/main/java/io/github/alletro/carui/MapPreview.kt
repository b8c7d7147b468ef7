package io.github.alletro.carui

import android.graphics.SurfaceTexture
import android.view.Surface
import io.github.alletro.spike.SpikeShell
import kotlinx.coroutines.sync.withLock

private suspend fun attachMapPreview(texture: SurfaceTexture, w: Int, h: Int) {
    MapPreview.lock.withLock {
        // The old surface is kept until the new one has been routed.
        val surface = MapPreview.cardSurface
        MapPreview.target = texture
        MapPreview.width = w
        MapPreview.height = h
        texture.setDefaultBufferSize(w, h)
        MapPreview.cardSurface = Surface(texture)
        // In fullscreen, or when stopped, the new surface is only stored.
        if (!MapPreview.fullscreen && !MapPreview.stopped) {
            // A routing failure goes to failed instead of throwing, so the old surface is still
            // released.
            runCatching {
                MapPreview.route(
                    MapPreview.cardSurface!!,
                    w,
                    h,
                    MapPresentation.CARD,
                )
            }.exceptionOrNull()?.let { MapPreview.failed(it) }
        }
        // The previous card surface is released once the new one is in place.
        surface?.release()
    }
}

private suspend fun detachMapPreview(texture: SurfaceTexture) {
    MapPreview.lock.withLock {
        // A stale texture is only released and leaves the current state alone.
        if (MapPreview.target === texture) {
            MapPreview.clearCardInput()
            if (!MapPreview.fullscreen && MapPreview.displayId > 0) {
                // The display surface is cleared only for a positive display id.
                SpikeShell.updateDisplaySurface(MapPreview.displayId, null, 0, 0, 0)
            }
            MapPreview.target = null
            MapPreview.cardSurface?.release()
            MapPreview.cardSurface = null
        }
        texture.release()
    }
}
