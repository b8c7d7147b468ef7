/*
 * Immutable record of a field's id, offset, size, count, minimum and usage values.
 */
package app.iap2

data class Field(
    val id: Int,
    val offset: Int,
    val size: Int,
    val count: Int,
    val variable: Boolean,
    val min: Long,
    val usages: List<Long>,
)
