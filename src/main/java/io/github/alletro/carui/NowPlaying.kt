/*
 * Immutable snapshot of the current media item and playback state; every field has a default, so
 * NowPlaying() stands for nothing available, and copy() changes only the named fields.
 */
package io.github.alletro.carui

import android.graphics.Bitmap

data class NowPlaying(
    val available: Boolean = false,
    val packageName: String = "",
    val appLabel: String = "",
    val title: String = "",
    val artist: String = "",
    val albumArt: Bitmap? = null,
    val playing: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val reason: String = "",
    val liked: Boolean = false,
    val canLike: Boolean = false,
    val album: String = "",
    val playbackStatus: Int = 0,
    val mediaDetails: MediaPlaybackDetails = MediaPlaybackDetails()
)
