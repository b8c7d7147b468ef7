/*
 * Pairs a UID with whether a capture excludes or selects it.
 */
package io.github.alletro.spike

internal data class PlaybackUidRule(val uid: Int, val exclude: Boolean)
