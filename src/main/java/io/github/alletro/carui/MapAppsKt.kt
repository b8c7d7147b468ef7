/*
 * Scans a multi-display activity summary for a resumed UcarMapActivity of com.autonavi.minimap on
 * one display. Each "Display #" header switches whether the lines after it are checked.
 */
@file:JvmName("MapAppsKt")

package io.github.alletro.carui

internal fun hasResumedUcarActivity(summary: String, displayId: Int): Boolean {
    // Only resumed-activity lines that follow the header of the requested display count.
    var isTargetDisplay = false
    for (line in summary.lineSequence().map { it.trim() }) {
        if (line.startsWith("Display #")) {
            // For example, "Display #12 ..." yields 12. A header with no digits gives null, which
            // never equals displayId.
            isTargetDisplay = line.substringAfter('#', line).takeWhile(Char::isDigit).toIntOrNull() == displayId
            continue
        }
        if (isTargetDisplay && (line.startsWith("topResumedActivity=") || line.startsWith("mResumedActivity:"))
            && " com.autonavi.minimap/com.autonavi.map.activity.UcarMapActivity " in line
        ) return true
    }
    return false
}
