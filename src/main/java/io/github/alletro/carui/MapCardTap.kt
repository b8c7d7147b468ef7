/*
 * Decides whether a touch counts as a tap. Call down first, then observe each move, then isTap
 * with the elapsed time.
 */
package io.github.alletro.carui

internal class MapCardTap(private val slop: Int, private val longPressMs: Int) {
    private var eligible = false
    private var x = 0f
    private var y = 0f

    fun down(x: Float, y: Float) {
        this.x = x
        this.y = y
        eligible = true
    }

    fun observe(x: Float, y: Float, pointers: Int) {
        val dx = x - this.x
        val dy = y - this.y
        // Compares squared distances, so a slop of 10 allows up to 100. A second pointer also
        // cancels the tap.
        if (pointers != 1 || dx * dx + dy * dy > slop.toFloat() * slop) eligible = false
    }

    fun isTap(durationMs: Long): Boolean = eligible && durationMs in 0L until longPressMs
}
