/*
 * Builds now-playing snapshots from MusicBridge state and attaches JPEG artwork encoded on a
 * background executor. Under the lock, currentSnapshot detects a changed track or bitmap, raises
 * artworkGeneration and queues an ArtworkEncodeTask. The task encodes outside the lock and stores
 * bytes only if its generation is still current, so until it finishes a snapshot carries either no
 * artwork or the earlier bytes for the same track.
 */
package app.iap2

import android.graphics.Bitmap
import androidx.core.graphics.scale
import io.github.alletro.carui.MediaPlaybackDetails
import io.github.alletro.carui.MusicBridge
import io.github.alletro.carui.NowPlaying
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService

object NowPlayingCache {

    /**
     * Guards every mutable field here and is also taken by ArtworkEncodeTask.
     */
    val lock = Any()

    /**
     * Created on the first artwork request; its value is cast to ExecutorService when used.
     */
    val executor = lazy(PlatformProbe(2))

    var lastTrack: Track? = null

    var artworkRef: WeakReference<Bitmap?> = WeakReference(null)

    /**
     * Bitmap generationId last seen, so the same bitmap changed in place still triggers a new
     * encode.
     */
    var artworkVersion = 0

    /**
     * Raised once per detected change; only the task holding the latest value may store its bytes.
     */
    var artworkGeneration = 0L

    var artworkBytes: ByteArray? = null
fun compressArtwork(bitmap: Bitmap): ByteArray? {
        val maxSide = 320
        // Scales so the longer side is at most 320 px and never upscales: 640x480 becomes 320x240,
        // while 200x100 stays as it is.
        val largest = maxOf(
            bitmap.width,
            bitmap.height
        )
        val ratio =
            (maxSide.toDouble() / largest).coerceAtMost(
                maximumValue = 1.0
            )
        val scaled =
            if (ratio < 1.0) {
                // Each side is kept at least 1 px: 3200x5 scaled by 0.1 would be 320x0 and becomes
                // 320x1.
                bitmap.scale(
                    width =
                        (bitmap.width * ratio)
                        .toInt()
                        .coerceAtLeast(minimumValue = 1),
                    height =
                        (bitmap.height * ratio)
                        .toInt()
                        .coerceAtLeast(minimumValue = 1)
                )
            } else {
                bitmap
            }
        return try {
            val output = ByteArrayOutputStream()
            if (!scaled.compress(
                    Bitmap.CompressFormat.JPEG,
                    80,
                    output
                )
            ) {
                null
            } else {
                val encoded = output.toByteArray()
                // Empty output or more than 256 KiB yields null, so the snapshot carries no
                // artwork.
                if (encoded.isEmpty() ||
                    encoded.size > MAX_ARTWORK_BYTES
                ) {
                    null
                } else {
                    encoded
                }
            }
        } finally {
            // Only the scaled copy is recycled; the caller's bitmap stays usable.
            if (scaled !==
                bitmap
            ) {
                scaled.recycle()
            }
        }
    }

    fun currentSnapshot(): Iap2NowPlaying =
        synchronized(lock) {
            val value: NowPlaying = MusicBridge.state.value
            val albumArt = value.albumArt.let {
                // Art counts as absent when playback is unavailable or the bitmap is already
                // recycled.
                if (it == null || !value.available || it.isRecycled) null else it
            }
            val track =
                if (value.available) {
                    Track(value.packageName, value.mediaDetails.itemId, value.title, value.artist, value.album)
                } else {
                    null
                }
            // A failing generationId read falls back to 0, the same value used when there is no
            // art.
            val generationId = runCatching { albumArt?.generationId ?: 0 }.getOrDefault(0)
            if (lastTrack != track || artworkRef.get() !== albumArt || artworkVersion != generationId) {
                // Cached bytes are dropped when the track changes or artwork disappears.
                if (lastTrack != track || albumArt == null) {
                    artworkBytes = null
                }
                lastTrack = track
                artworkRef = WeakReference(albumArt)
                artworkVersion = generationId
                val request = ++artworkGeneration
                if (albumArt != null) {
                    (executor.value as ExecutorService).execute(ArtworkEncodeTask(request, albumArt))
                }
            }
            // When playback is unavailable, every text field is empty and the times and status are
            // 0.
            if (!value.available) {
                Iap2NowPlaying("", "", "", "", 0L, 0L, 0, null, "", MediaPlaybackDetails())
            } else {
                Iap2NowPlaying(
                    value.title,
                    value.artist,
                    value.album,
                    value.appLabel,
                    value.durationMs,
                    value.positionMs,
                    value.playbackStatus,
                    artworkBytes,
                    value.packageName,
                    value.mediaDetails
                )
            }
        }

    const val MAX_ARTWORK_BYTES = 256 * 1024
}

/** Encodes one artwork bitmap off the caller's thread; the bytes are kept only if no newer request came meanwhile. */
class ArtworkEncodeTask(private val request: Long, private val bitmap: Bitmap) : Runnable {
    /**
     * Encodes outside the lock. For example, if request 5 finishes after a snapshot raised the
     * counter to 6, nothing is stored.
     */
    override fun run() {
        val bytes = NowPlayingCache.compressArtwork(bitmap)
        synchronized(NowPlayingCache.lock) {
            if (NowPlayingCache.artworkGeneration == request) NowPlayingCache.artworkBytes = bytes
        }
    }
}
