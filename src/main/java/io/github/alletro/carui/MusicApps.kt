package io.github.alletro.carui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

/**
 * Resolve the music apps that can be picked, with their icons, via the package manager.
 * Only apps actually installed and launchable on this device are returned.
 */
object MusicApps {
    data class Entry(val packageName: String, val label: String, val icon: Bitmap?)

    // Known music players, probed in this order.
    private val CANDIDATES = listOf(
        "com.tencent.qqmusic",         // QQ 音乐
        "com.luna.music",              // 汽水音乐
        "com.kugou.android",           // 酷狗音乐
        "com.netease.cloudmusic",      // 网易云音乐
        "cn.kuwo.player",              // 酷我音乐
        "com.spotify.music",           // Spotify
        "com.apple.android.music",     // Apple Music
        "cmccwm.mobilemusic",          // 咪咕音乐
        "com.huawei.music",            // 华为音乐
    )

    /**
     * Results keep CANDIDATES order. Any exception for a package, such as NameNotFoundException
     * when it isn't installed, drops only that entry.
     */
    fun installed(context: Context): List<Entry> {
        val pm = context.packageManager
        return CANDIDATES.mapNotNull { pkg ->
            runCatching {
                val appInfo = pm.getApplicationInfo(pkg, 0)
                // Don't rely solely on getApplicationInfo(): verify the app has a launch
                // intent, i.e. is actually usable.
                pm.getLaunchIntentForPackage(pkg) ?: return@mapNotNull null
                Entry(
                    packageName = pkg,
                    label = pm.getApplicationLabel(appInfo).toString(),
                    icon = drawableToBitmap(pm.getApplicationIcon(appInfo), 96),
                )
            }.getOrNull()
        }
    }

    /** The first usable music app in CANDIDATES order, or null when none is installed. */
    fun firstInstalledPackage(context: Context): String? = installed(context).firstOrNull()?.packageName

    /** The app's own launcher icon (for the now-playing card), or null if it can't be resolved. */
    fun iconFor(context: Context, packageName: String): Bitmap? {
        if (packageName.isBlank()) return null
        val pm = context.packageManager
        return runCatching {
            drawableToBitmap(pm.getApplicationIcon(packageName), 96)
        }.getOrNull()
    }

    /** App launcher icons are often adaptive (vector/gradient), so always rasterize to a Bitmap. */
    private fun drawableToBitmap(drawable: Drawable, size: Int): Bitmap {
        // An icon already 96×96 is returned as the drawable's own bitmap, not a copy; any other
        // size gets a scaled copy.
        if (drawable is BitmapDrawable && drawable.bitmap != null) {
            return if (drawable.bitmap.width == size && drawable.bitmap.height == size) drawable.bitmap
            else Bitmap.createScaledBitmap(drawable.bitmap, size, size, true)
        }
        // Other drawables are drawn at exactly size×size, because draw() paints into the bounds
        // set just below.
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        drawable.setBounds(0, 0, size, size)
        drawable.draw(canvas)
        return bmp
    }
}
