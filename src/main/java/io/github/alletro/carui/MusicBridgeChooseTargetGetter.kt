/*
 * Exposes this metadata's getString as a function from key to value.
 */
package io.github.alletro.carui

import android.media.MediaMetadata

private fun MediaMetadata.chooseTargetGetter(): (String) -> String? {
    return this::getString
}
