/*
 * Holds one lane's direction, recommendation flag and optional foreground direction.
 */
package app.navigation

data class NavigationLane(
    val direction: Int,
    val recommended: Boolean,
    val foregroundDirection: Int?,
)
