package io.github.alletro.carui

/**
 * Versions each part of a music snapshot; a captured [Token] is only accepted while the
 * session counter and the counter of the checked part are unchanged.
 */
class MusicSnapshotEpoch {
    private var session = 0L
    private var metadata = 0L
    private var playback = 0L
    private var queue = 0L

    data class Token(
        val session: Long,
        val metadata: Long,
        val playback: Long,
        val queue: Long,
    )

    fun capture() = Token(session, metadata, playback, queue)

    /**
     * A token is stale once the session or the checked part has changed since capture.
     */
    fun acceptsMetadata(token: Token) = token.session == session && token.metadata == metadata
    fun acceptsPlayback(token: Token) = token.session == session && token.playback == playback
    fun acceptsQueue(token: Token) = token.session == session && token.queue == queue

    /**
     * The queue counter is not bumped here, but queue tokens are still rejected through the
     * session check.
     */
    fun sessionChanged() {
        session++
        metadata++
        playback++
    }
    fun metadataChanged() { metadata++ }
    fun playbackChanged() { playback++ }
    fun queueChanged() { queue++ }
}
