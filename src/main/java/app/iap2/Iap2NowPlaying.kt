/*
 * Holds one track's metadata and playback state, and toBytes turns it into two nested parameter
 * groups, one for the media item and one for app playback. Each field goes through PacketUtils
 * encoders that take a parameter id, and text passes through encodeTextField. When
 * useExtendedMediaItem is false, only title, duration, album, artist, optional artwork, status,
 * elapsed time and app name are written.
 */
package app.iap2

import app.bluetooth2.PacketUtils
import io.github.alletro.carui.MediaPlaybackDetails
import kotlin.math.roundToInt

// NowPlaying media item and playback parameter updates.
data class Iap2NowPlaying(
    val title: String,
    val artist: String,
    val album: String,
    val appName: String,
    val durationMs: Long,
    val elapsedMs: Long,
    val status: Int,
    val artwork: ByteArray?,
    val appBundleId: String,
    val details: MediaPlaybackDetails,
) {
    companion object {
        // Strips NUL characters and keeps at most 192 characters.
        @JvmStatic
        fun encodeTextField(id: Int, value: String): ByteArray =
            PacketUtils.encodeNulString(id, value.replace("\u0000", "").take(192))
    }

    fun toBytes(artworkFileId: Int?, useExtendedMediaItem: Boolean): ByteArray {
        val itemPayload = java.io.ByteArrayOutputStream()

        if (useExtendedMediaItem) {
            // The item id goes first in the media item group, before the title, and only when the
            // extended flag is on and the id is non-null.
            details.itemId?.let { itemPayload.write(PacketUtils.encodeU64(it)) }
        }

        itemPayload.write(encodeTextField(1, title))
        // Clamps duration to the unsigned 32-bit range, so -5 becomes 0 and anything above
        // 4294967295 is capped.
        itemPayload.write(PacketUtils.encodeU32Param(durationMs.coerceIn(0L, 0xffff_ffffL), 4))
        itemPayload.write(encodeTextField(6, album))

        if (useExtendedMediaItem) {
            details.trackNumber?.let { itemPayload.write(PacketUtils.encodeU16Param(7, it)) }
            details.trackCount?.let { itemPayload.write(PacketUtils.encodeU16Param(8, it)) }
            details.discNumber?.let { itemPayload.write(PacketUtils.encodeU16Param(9, it)) }
        }

        itemPayload.write(encodeTextField(12, artist))

        if (useExtendedMediaItem) {
            if (!details.genre.isBlank()) itemPayload.write(encodeTextField(16, details.genre))
            if (!details.composer.isBlank()) itemPayload.write(encodeTextField(18, details.composer))
            itemPayload.write(PacketUtils.encodeByteParam(21, 0))
            itemPayload.write(PacketUtils.encodeByteParam(22, 0))
            // Writes 1 or 0 for liked, or nothing when it is unknown.
            details.liked?.let { itemPayload.write(PacketUtils.encodeByteParam(23, if (it) 1 else 0)) }
        }

        // The artwork id is only kept within 0x80..0xff, so 0x7f or null leaves out parameter 26.
        val artworkFile = artworkFileId?.takeIf { it in 0x80..0xff }
        artworkFile?.let { itemPayload.write(PacketUtils.encodeByteParam(26, it)) }

        val playbackPayload = java.io.ByteArrayOutputStream()
        // Clamps status to 0..2, so 5 becomes 2 and -1 becomes 0.
        playbackPayload.write(PacketUtils.encodeByteParam(0, status.coerceIn(0, 2)))
        playbackPayload.write(PacketUtils.encodeU32Param(elapsedMs.coerceIn(0L, 0xffff_ffffL), 1))

        if (useExtendedMediaItem) {
            details.queueIndex?.let { playbackPayload.write(PacketUtils.encodeU32Param(it.toLong(), 2)) }
            // Unlike queueIndex, queue count is always written in extended mode, as 0 when
            // unknown.
            playbackPayload.write(PacketUtils.encodeU32Param((details.queueCount?.toLong() ?: 0L), 3))
        }

        playbackPayload.write(encodeTextField(7, appName))
        if (useExtendedMediaItem) {
            // Scales speed by 100 into a U16, so 1.5 becomes 150 and 655.35 becomes 65535. NaN,
            // negative or larger values become 0.
            playbackPayload.write(PacketUtils.encodeU16Param(12, details.speed?.takeIf { it.isFinite() && it in 0f..655.35f }?.let { (it * 100f).roundToInt() } ?: 0))
            playbackPayload.write(PacketUtils.encodeByteParam(13, 0))
            playbackPayload.write(PacketUtils.encodeByteParam(14, 0))
            playbackPayload.write(encodeTextField(16, appBundleId))
        }

        // Group 0 = media item, group 1 = app playback.
        return PacketUtils.encodeParam(itemPayload.toByteArray(), 0) +
            PacketUtils.encodeParam(playbackPayload.toByteArray(), 1)
    }
}
