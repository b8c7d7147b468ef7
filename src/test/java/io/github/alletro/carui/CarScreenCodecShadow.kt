package io.github.alletro.carui

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

/**
 * The device's encoder gives its input surface, which Robolectric's MediaCodec shadow does not.
 * Installed for every test in robolectric.properties, so all tests share one sandbox (the native
 * core can be loaded by one class loader only).
 */
@Implements(MediaCodec::class)
class CarScreenCodecShadow : ShadowMediaCodec() {
    @Implementation
    protected fun createInputSurface(): Surface = Surface(SurfaceTexture(0))
}
