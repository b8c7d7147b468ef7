/*
 * Names the bar's buttons; entry order sets their top-to-bottom order.
 */
package io.github.alletro.carui

internal enum class MapControl { RESET, HOME }
