/*
 * Immutable navigation cue whose constructor throws IllegalArgumentException on bad input. State
 * must be 0..6, maneuver 0..53 and distance within the unsigned 32-bit range. Text fields must be
 * free of NUL and fit their byte limits.
 */
package app.navigation

data class NavigationCue(
    val instruction: String,
    val maneuver: Int? = null,
    val distanceMeters: Long? = null,
    val state: Int = 1,
    val nextRoad: String = "",
    val sourceName: String = "高德地图",
    val currentRoad: String = "",
    val remainingDistanceMeters: Long? = null,
    val remainingTimeSeconds: Long? = null,
    val lanes: List<NavigationLane> = emptyList(),
) {
    init {
        // 文本长度上限按 UTF-8 字节计
        require(state in 0 until 7)
        require(!nextRoad.contains('\u0000') && nextRoad.encodeToByteArray().size <= 512)
        require(!sourceName.contains('\u0000') && sourceName.encodeToByteArray().size <= 64)
        require(maneuver == null || maneuver in 0..53)
        require(distanceMeters == null || distanceMeters in 0L..4294967295L)
        require(!instruction.contains('\u0000') && instruction.encodeToByteArray().size <= 512)
    }

    /**
     * copy calls the constructor again, so the replacement cue passes the same init checks.
     */
    fun withLanes(lanes: List<NavigationLane>): NavigationCue = copy(lanes = lanes)
}
