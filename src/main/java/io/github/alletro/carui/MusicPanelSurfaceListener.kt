/*
 * Forwards a TextureView's surface lifecycle to MusicBridge: availability and resize both show
 * into the texture at the current size, and destruction hides it.
 */
package io.github.alletro.carui

import android.graphics.SurfaceTexture
import android.view.TextureView

internal class MusicPanelSurfaceListener : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        MusicBridge.showInView(texture, width, height)
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        MusicBridge.hideFromView()
        // Returning true tells the TextureView to release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
        MusicBridge.showInView(texture, width, height)
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
}
