/*
 * Resolves a cover bitmap for the current track, returning synchronously whatever is at hand and
 * filling gaps in the background. Each resolve call builds a key from the package, media id,
 * title, artist, album and art URIs; a new key wipes all cached state through clear(). Metadata
 * bitmaps are returned at once. Otherwise a single IO coroutine tries the art URIs, then the app's
 * notification large icon. It posts the result to the main looper, which caches it and calls
 * changed() only if no clear() or key change happened meanwhile.
 */
package io.github.alletro.carui

import android.app.Notification
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadata
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import androidx.core.graphics.drawable.toBitmap
import io.github.alletro.session.SessionManager
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Resolve album artwork across all music apps. Priority:
 *   1. MediaMetadata bitmap keys (ALBUM_ART / ART / DISPLAY_ICON), then MediaDescription iconBitmap
 *   2. MediaMetadata art URI keys (ALBUM_ART_URI / ART_URI / DISPLAY_ICON_URI) and
 *      MediaDescription iconUri, loaded off the main thread
 *   3. Active notification largeIcon of the same app
 */
object MusicArtwork {
    // Album art keys to try as Bitmap, in order.
    private val ART_BITMAP_KEYS = listOf(
        MediaMetadata.METADATA_KEY_ALBUM_ART,
        MediaMetadata.METADATA_KEY_ART,
        MediaMetadata.METADATA_KEY_DISPLAY_ICON,
    )
    // Album art URI keys (as Strings) — fetched off the main thread if the app only exposes a URI.
    private val ART_URI_KEYS = listOf(
        MediaMetadata.METADATA_KEY_ALBUM_ART_URI,
        MediaMetadata.METADATA_KEY_ART_URI,
        MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI,
    )

    /**
     * Caps both the inSampleSize loop in loadUri and the scale applied to notification icons.
     */
    private const val MAX_DIMENSION = 1024  // longest edge of a decoded cover, in px
    /**
     * Going over this throws from error(); resolve's runCatching turns that into null, so that URI
     * is skipped.
     */
    private const val MAX_BYTES = 4 * 1024 * 1024     // defensive: avoid malformed/large artwork
    private const val ART_RETRY_INTERVAL_MS = 5_000L

    /**
     * Composite key of the last resolved track; comparing it is how resolve spots a track change.
     */
    private var lastArtKey = ""
    private var cachedArt: Bitmap? = null
    /**
     * Bumped by clear(); a background load captures it so results from an older track are dropped.
     */
    private var paintGeneration = 0L
    private val mainHandler = Handler(Looper.getMainLooper())
    private val artScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var artLoadJob: Job? = null
    /**
     * Starting 10 s in the past means the first attempt passes the 5 s throttle, since
     * elapsedRealtime is never negative.
     */
    private var lastArtAttemptMs = -10_000L
    /**
     * Set by invalidate() so the next resolve refetches even when cachedArt is already set.
     */
    private var refreshRequestPending = false
    /**
     * Remembers the last logged source so the metadata hit is logged once per track, not on every
     * call.
     */
    private var loggedArtSource = ""

    /**
     * Cancels any in-flight load and resets the throttle; the generation bump also voids a result
     * already queued on the main handler.
     */
    fun clear() {
        paintGeneration++
        lastArtKey = ""
        cachedArt = null
        loggedArtSource = ""
        artLoadJob?.cancel()
        artLoadJob = null
        lastArtAttemptMs = -10_000L
    }

    /**
     * Keeps the cached art visible but forces the next resolve, once no load is active, to fetch
     * again without waiting for the throttle.
     */
    fun invalidate() {
        refreshRequestPending = true
        lastArtAttemptMs = -10_000L
    }

    /**
     * Never blocks: returns the current best bitmap, possibly null, and later calls changed() on
     * the main looper if a background load finds one.
     */
    fun resolve(
        service: NotificationListenerService?,
        pkg: String,
        metadata: android.media.MediaMetadata?,
        track: MusicTrackText,
        changed: () -> Unit
    ): Bitmap? {
        // distinct() drops the description iconUri when it repeats a metadata URI, so the same
        // address is not fetched twice.
        val artUris = (ART_URI_KEYS.mapNotNull { key ->
            runCatching { metadata?.getString(key) }.getOrNull()
        } + listOfNotNull(runCatching { metadata?.description?.iconUri?.toString() }.getOrNull()))
            .distinct()
        // NUL separates the parts so adjacent fields cannot merge, e.g. "ab"+"c" and "a"+"bc" give
        // different keys.
        val key = listOf(
            pkg,
            metadata?.getString(android.media.MediaMetadata.METADATA_KEY_MEDIA_ID),
            track.title,
            track.artist,
            metadata?.getString(android.media.MediaMetadata.METADATA_KEY_ALBUM),
            artUris.joinToString()
        ).joinToString("\u0000")
        // The key changed, so everything cached belongs to another track and is reset before
        // trying again.
        if (lastArtKey != key) {
            clear()
            lastArtKey = key
        }

        // Tier 1: direct bitmap keys — primary path.
        val art = ART_BITMAP_KEYS.firstNotNullOfOrNull { artKey ->
            metadata?.let { runCatching { it.getBitmap(artKey) }.getOrNull() }
        } ?: runCatching { metadata?.description?.iconBitmap }.getOrNull()
        // Caching the metadata bitmap means it is still returned if a later call for the same key
        // arrives without bitmap keys.
        if (art != null) {
            cachedArt = art
            if (loggedArtSource != "metadata" && CarUiCaster.running) {
                SessionManager.log("MUSIC-ART: app=$pkg source=metadata bitmap=${art.width}x${art.height}")
            }
            loggedArtSource = "metadata"
            return art
        }

        // Tier 2: art URIs, fetched off the main thread; the fallback runs throttled on a worker
        // and only when no load is already in flight.
        if (service != null && artLoadJob?.isActive != true) {
            // Cached art wins unless invalidate() asked for a refresh.
            cachedArt?.let { cached ->
                if (!refreshRequestPending) return cached
            }
            // Throttle example: last attempt at 12 000 ms and now 15 000 ms gives 3 000 < 5 000,
            // so the cached art, maybe null, is returned.
            if (SystemClock.elapsedRealtime() - lastArtAttemptMs < ART_RETRY_INTERVAL_MS) return cachedArt
            lastArtAttemptMs = SystemClock.elapsedRealtime()
            refreshRequestPending = false
            // Generation and key are captured now and checked again on the main thread before the
            // result is applied.
            val generation = paintGeneration
            val paintKey = key
            artLoadJob = artScope.launch {
                // URIs are tried in order, and any failure just moves on to the next one.
                val fetched = artUris.firstNotNullOfOrNull { uri -> runCatching { loadUri(service, Uri.parse(uri)) }.getOrNull() }
                val resolved = fetched ?: runCatching {
                    // Tier 3: notification largeIcon with broader title match; newest first.
                    service.activeNotifications
                        .orEmpty()
                        .filter { it.packageName == pkg }
                        .sortedByDescending { it.postTime }
                        .asSequence()
                        .filter {
                            // A blank title on either side counts as a match, so notifications
                            // without titles still qualify.
                            val title = it.notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
                            track.title.isBlank() || title.isBlank() || track.title == title
                        }
                        .firstNotNullOfOrNull { notification ->
                            notification.notification.getLargeIcon()?.loadDrawable(service)?.let {
                                // Intrinsic sizes can be -1 for drawables without a size, so both
                                // are clamped to at least 1.
                                val width = maxOf(1, it.intrinsicWidth)
                                val height = maxOf(1, it.intrinsicHeight)
                                // Downscale so the longer edge stays within MAX_DIMENSION.
                                val scale = minOf(1.0, MAX_DIMENSION.toDouble() / maxOf(width, height))
                                // Example: 2048x1024 gives scale 0.5 and a 1024x512 bitmap;
                                // smaller icons keep scale 1.0.
                                it.toBitmap(maxOf(1, (width * scale).toInt()), maxOf(1, (height * scale).toInt()))
                            }
                        }
                }.getOrNull()
                val source = when {
                    fetched != null -> "uri"
                    resolved != null -> "notification"
                    else -> "none"
                }
                // Shared state is changed only on the main looper, and only if neither clear() nor
                // a new key happened during the load.
                mainHandler.post {
                    if (generation == paintGeneration && paintKey == lastArtKey) {
                        artLoadJob = null
                        if (resolved != null) {
                            cachedArt = resolved
                            loggedArtSource = source
                        }
                        if (CarUiCaster.running) {
                            SessionManager.log("MUSIC-ART: app=$pkg source=$source bitmap=${resolved?.width ?: 0}x${resolved?.height ?: 0}")
                        }
                        // A miss still clears artLoadJob, so the next call may retry once the
                        // throttle allows.
                        if (resolved != null) changed()
                    }
                }
            }
            return cachedArt
        }

        return cachedArt
    }

    @Throws(IOException::class)
    private fun loadUri(service: NotificationListenerService, uri: Uri): Bitmap? {
        // Any other scheme, or a null one, yields no artwork.
        if (uri.scheme !in listOf("content", "android.resource", "file", "http", "https")) return null

        var connection: HttpURLConnection? = null
        if (uri.scheme == "http" || uri.scheme == "https") {
            val url = URL(uri.toString())
            connection = url.openConnection() as HttpURLConnection
            // Short timeouts keep a slow server from holding the single load slot for long.
            connection.connectTimeout = 1500
            connection.readTimeout = 2000
            connection.instanceFollowRedirects = true
        }
        return try {
            // http(s) reads from the connection; other schemes, or a null connection stream, fall
            // back to the content resolver.
            val bytes = connection?.inputStream?.use { input ->
                ByteArrayOutputStream().use { out ->
                    val buffer = ByteArray(8192)
                    var read: Int
                    while (input.read(buffer).also { read = it } >= 0) {
                        // The check runs before writing, so the buffer never grows past MAX_BYTES.
                        if (out.size() + read > MAX_BYTES) error("artwork too large")
                        out.write(buffer, 0, read)
                    }
                    out.toByteArray()
                }
            } ?: service.contentResolver.openInputStream(uri)?.use { input ->
                ByteArrayOutputStream().use { out ->
                    val buffer = ByteArray(8192)
                    var read: Int
                    while (input.read(buffer).also { read = it } >= 0) {
                        if (out.size() + read > MAX_BYTES) error("artwork too large")
                        out.write(buffer, 0, read)
                    }
                    out.toByteArray()
                }
            } ?: return null

            // First pass reads only the dimensions; zero or negative sizes mean the bytes are not
            // a decodable image.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            var sample = 1
            val largest = maxOf(bounds.outWidth, bounds.outHeight)
            // Example: a 3000 px edge gives 3000 > 1024 and 1500 > 1024, so sample stops at 4 and
            // decodes to about 750 px.
            while (largest / sample > MAX_DIMENSION) sample *= 2
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
        } finally {
            // Runs on every exit path, including early returns and the too-large error.
            connection?.disconnect()
        }
    }
}
