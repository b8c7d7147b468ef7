/*
 * Holds the title and artist strings shown for a track.
 */
package io.github.alletro.carui

data class MusicTrackText(val title: String, val artist: String)
