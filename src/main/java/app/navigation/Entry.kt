/*
 * One cached cue with its notification key and update time.
 */
package app.navigation

internal data class Entry(val key: String, val cue: NavigationCue, val updated: Long)
