/*
 * Shared dark flag read by the Car colour getters; a plain var that starts dark.
 */
package io.github.alletro.carui

object CarThemeState {
    var dark = true
}
