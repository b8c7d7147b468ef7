/*
 * Groups optional metadata about the playing item and its queue; every field defaults to null or
 * empty, so callers set only what they have.
 */
package io.github.alletro.carui

data class MediaPlaybackDetails(
    val itemId: Long? = null,
    val trackNumber: Int? = null,
    val trackCount: Int? = null,
    val discNumber: Int? = null,
    val genre: String = "",
    val composer: String = "",
    val liked: Boolean? = null,
    val queueIndex: Int? = null,
    val queueCount: Int? = null,
    val speed: Float? = null,
)
