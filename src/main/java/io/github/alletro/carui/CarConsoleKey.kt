/*
 * Translates raw console input codes into key codes plus meta state. fromInput maps eight
 * consecutive codes to keys.
 */
package io.github.alletro.carui

enum class CarConsoleKey(val keyCode: Int, val metaState: Int = 0) {
    BACK(4),
    SELECT(23),
    LEFT(21),
    RIGHT(22),
    UP(19),
    DOWN(20),
    /**
     * PREVIOUS and NEXT share key code 61 and differ only in meta state, 1 versus the default 0.
     */
    PREVIOUS(61, 1),
    NEXT(61);

    companion object {
        fun fromInput(input: Int): CarConsoleKey? = when (input) {
            196609 -> BACK
            196610 -> SELECT
            196611 -> LEFT
            196612 -> RIGHT
            196613 -> UP
            196614 -> DOWN
            196615 -> PREVIOUS
            196616 -> NEXT
            else -> null
        }
    }
}
