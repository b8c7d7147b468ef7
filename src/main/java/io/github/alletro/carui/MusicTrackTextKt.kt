/*
 * Builds a MusicTrackText from a metadata lookup by trying keys in order, treating null and blank
 * values as absent.
 */
@file:JvmName("MusicTrackTextKt")

package io.github.alletro.carui

import android.media.MediaMetadata

fun musicTrackText(read: (String) -> String?): MusicTrackText {
    // First non-blank value among the given metadata keys, or "".
    fun first(vararg keys: String): String =
        keys.firstNotNullOfOrNull { read(it)?.takeIf(String::isNotBlank) }.orEmpty()

    // For example, a blank ARTIST and an ALBUM_ARTIST of "X" give artist "X". When no key has a
    // value, the result is "".
    return MusicTrackText(
        title = first(MediaMetadata.METADATA_KEY_TITLE, MediaMetadata.METADATA_KEY_DISPLAY_TITLE),
        artist = first(
            MediaMetadata.METADATA_KEY_ARTIST,
            MediaMetadata.METADATA_KEY_ALBUM_ARTIST,
            MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE,
        ),
    )
}
