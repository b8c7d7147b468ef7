/*
 * Two map presentations, each carrying a fixed integer mode value.
 */
package io.github.alletro.carui

enum class MapPresentation(val mode: Int) {
    CARD(2),
    FULLSCREEN(1),
}
