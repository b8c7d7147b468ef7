/*
 * Theme choices, each with a label string; CarUiSettings saves them by enum name.
 */
package io.github.alletro.carui

enum class CarThemeMode(val label: String) {
    AUTO("自动"),
    LIGHT("白天"),
    DARK("暗夜")
}
