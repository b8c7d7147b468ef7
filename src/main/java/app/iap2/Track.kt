/*
 * Value type holding a track's app, nullable item, title, artist and album.
 */
package app.iap2

data class Track(
    val app: String,
    val item: Long?,
    val title: String,
    val artist: String,
    val album: String,
)
