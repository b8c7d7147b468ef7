/*
 * Pairs a name with an integer type, compared by both fields.
 */
package app.carplay.discovery

data class Question(
    val name: String,
    val type: Int,
)
