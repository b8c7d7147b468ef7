/*
 * Turns a text dump split by the #IMMS and #WINDOWS markers into a one-line summary of focus and
 * input-method state relative to one map display. The part before #IMMS is read line by line under
 * the most recent display header, which gives per-display focus and the IME target on the map
 * display. The #IMMS part gives the client display, the shown flag and the current and selected
 * IME ids. The #WINDOWS part is cut into window blocks to find the displays that show an IME
 * window, and only that result sets visible.
 */
package io.github.alletro.carui

data class MapImeSnapshot(
    val summary: String,
    val visible: Boolean,
) {
    companion object {
        /**
         * Matches a dotted package followed by a slash and a class part, for example
         * com.a.b/com.a.b.Main; a token without a dot before the slash, such as u0, cannot match.
         */
        private val component = Regex("""[A-Za-z][\w]*(?:\.[\w]+)+/[\w.$]+""")
        private val displayHeader = Regex("""Display: mDisplayId=(\d+)""")
        private val clientDisplay =
            Regex("""\b(?:mSelfReportedDisplayId|selfReportedDisplayId|displayId)=(\d+)""")
        private val shown = Regex("""\bmInputShown=(true|false)\b""")
        private val windowHeader = Regex("""(?m)^[ \t]*Window #\d+ Window\{""")
        private val imeType = Regex("""\bty=(INPUT_METHOD|2011)\b""")
        private val windowDisplay = Regex("""\bmDisplayId=(\d+)\b""")
        private val visibility = Regex("""\bisVisible=(true|false)\b""")

        fun parse(mapDisplay: Int, dump: String): MapImeSnapshot {
            // When #IMMS is absent, ims is the whole dump; imms and windows fall back to empty
            // strings when their markers are absent, so their fields become unknown.
            val ims = dump.substringBefore("#IMMS")
            val imms = dump.substringAfter("#IMMS", "").substringBefore("#WINDOWS")
            val windows = dump.substringAfter("#WINDOWS", "")
            val focus = mutableMapOf<Int, String>()
            var target = "unknown"
            // Each line belongs to the display named by the most recent header line.
            var display: Int? = null
            for (line in ims.lineSequence()) {
                val header = displayHeader.find(line)
                // A header whose id does not fit an Int sets display to null, so lines are skipped
                // until the next readable header.
                if (header != null) display = header.groupValues[1].toIntOrNull()
                val current = display ?: continue
                // For "mCurrentFocus=Window{abc u0 com.a.b/com.a.b.Main}" the label is
                // mCurrentFocus and the value is com.a.b/com.a.b.Main; a value starting with null
                // becomes none.
                val label = line.trim().substringBefore('=')
                val value =
                    if (line.substringAfter('=').startsWith("null")) "none"
                    else component.find(line.substringAfter('='))?.value ?: "unknown"
                // The last matching line wins, per display for focus; both target labels write the
                // same variable and are kept only under the map display's header.
                when (label) {
                    "mCurrentFocus" -> focus[current] = value
                    "mInputMethodTarget",
                    "mImeInputTarget",
                    -> if (current == mapDisplay) target = value
                }
            }
            // A sorted set removes duplicates and orders ids, so IME windows visible on displays
            // 2, 0 and 2 give "0,2".
            val visibleOn = sortedSetOf<Int>()
            var hiddenOnly = false
            var unknown = false
            // The text before the first window header is dropped, and each block begins right
            // after "Window{", so its first line is the rest of the header line.
            for (window in windows.split(windowHeader).drop(1)) {
                val typed = imeType.containsMatchIn(window)
                val imeWindow =
                    typed || window.lineSequence().first().endsWith(" InputMethod}:")
                if (!imeWindow) continue
                val windowDisplayId = windowDisplay.find(window)?.groupValues?.get(1)?.toIntOrNull()
                // isVisible=true without a display id, or no isVisible at all, marks the result
                // unknown instead of adding a display.
                when (visibility.find(window)?.groupValues?.get(1)) {
                    "true" ->
                        if (windowDisplayId != null) visibleOn += windowDisplayId else unknown = true
                    "false" -> hiddenOnly = true
                    else -> unknown = true
                }
            }
            // Any visible display wins; hidden needs at least one hidden IME window and no unknown
            // one, so one hidden block plus one block without isVisible gives unknown, and so does
            // a dump with no IME window.
            val keyboardDisplay =
                when {
                    visibleOn.isNotEmpty() -> visibleOn.joinToString(",")
                    hiddenOnly && !unknown -> "hidden"
                    else -> "unknown"
                }
            // Only the first mCurClient= line is searched; without one, the empty string is
            // searched and the result is unknown.
            val client = clientDisplay.find(
                imms.lineSequence().firstOrNull { it.trim().startsWith("mCurClient=") } ?: "",
            )?.groupValues?.get(1) ?: "unknown"
            val inputShown = shown.find(imms)?.groupValues?.get(1) ?: "unknown"
            val currentIme =
                imms.lineSequence()
                    .map { it.trim() }
                    .firstOrNull { it.startsWith("mCurId=") || it.startsWith("mCurImeId=") }
                    ?.let { line ->
                        val value = line.substringAfter('=')
                        // matchAt requires the component to start right after '=', unlike the find
                        // used on focus lines.
                        component.matchAt(value, 0)?.value
                            ?: if (value.startsWith("null")) "none" else "unknown"
                    } ?: "unknown"
            val selectedIme =
                imms.lineSequence()
                    .map { it.trim() }
                    .firstOrNull { it.startsWith("mCurMethodId=") || it.startsWith("mSelectedImeId=") }
                    ?.let { line ->
                        val value = line.substringAfter('=')
                        component.matchAt(value, 0)?.value
                            ?: if (value.startsWith("null")) "none" else "unknown"
                    } ?: "unknown"
            val summary =
                "mapFocus=${focus[mapDisplay] ?: "unknown"} " +
                    "imeTarget=$target inputClientDisplay=$client " +
                    "clientFocus=${focus[client.toIntOrNull() ?: -1] ?: "unknown"} " +
                    "currentIme=$currentIme selectedIme=$selectedIme inputShown=$inputShown " +
                    "keyboardDisplay=$keyboardDisplay"
            // visible is true only when an IME window reported isVisible=true together with a
            // display id.
            return MapImeSnapshot(summary, visibleOn.isNotEmpty())
        }
    }
}
