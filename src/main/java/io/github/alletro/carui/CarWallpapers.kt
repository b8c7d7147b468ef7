/*
 * Resolves a stored wallpaper id to a preset and decodes its day or night asset into a Bitmap.
 */
package io.github.alletro.carui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

object CarWallpapers {
    /**
     * A null or unrecognised id, for example "foo", falls back to GUANGYING.
     */
    fun fromId(id: String?): CarWallpaper = CarWallpaper.entries.firstOrNull { it.id == id } ?: CarWallpaper.GUANGYING

    fun load(context: Context, wallpaper: CarWallpaper, dark: Boolean): Bitmap? =
        runCatching {
            // A missing asset or an IO error becomes null through getOrNull, and use closes the
            // stream on both paths.
            context.assets.open(if (dark) wallpaper.nightAsset else wallpaper.dayAsset).use { input ->
                BitmapFactory.decodeStream(input)
            }
        }.getOrNull()
}
