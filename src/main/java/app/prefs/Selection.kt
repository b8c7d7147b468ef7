/*
 * Immutable pair of an optional address and a revision counter.
 */
package app.prefs

data class Selection(val address: String?, val revision: Long)
