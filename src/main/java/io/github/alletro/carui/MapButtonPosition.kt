/*
 * Holds the bar's place as a fraction of its free travel on each axis.
 */
package io.github.alletro.carui

internal data class MapButtonPosition(
    val x: Float,
    val y: Float,
)
