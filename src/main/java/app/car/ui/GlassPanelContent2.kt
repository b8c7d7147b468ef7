/*
 * Draws a tappable header row (title, a fixed hint line and a ▾ marker) whose taps flip the
 * caller-owned expandedState, with a DropdownMenu in the same Box that shows HeadUnitMenuItems
 * while that flag is true. The menu clears the flag on dismiss, so the header and menu stay in
 * step through one MutableState. All other parameters pass through unchanged to HeadUnitMenuItems.
 */
package app.car.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Header row of the head-unit picker inside a glass panel; tapping it opens the list as a dropdown menu. */
@Composable
fun ColumnScope.GlassPanelContent2(
    expandedState: MutableState<Boolean>,
    label: String?,
    title: String,
    content: @Composable () -> Unit,
    items: List<Any?>,
    selectedIds: Set<Any?>,
    countState: MutableState<Int?>,
    flagState: MutableState<Boolean?>,
    tag: MutableState<String?>
) {
    // The Box is the menu's parent, which anchors the dropdown to the header's position.
    Box {
        // clip comes before clickable so the ripple keeps the 12dp corners, and padding comes
        // after it so the vertical padding is also tappable.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable { expandedState.value = !expandedState.value }
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all width left after the marker, so long titles
            // ellipsize on one line and ▾ stays at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                // The title is drawn in the secondary colour when label is null and in the primary
                // colour otherwise.
                Text(
                    text = title,
                    color = if (label == null) AppColors.textSecondary else AppColors.textPrimary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = "点击列表中的车机，选择并授权增强发现",
                    color = AppColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The marker is only decoration, because the whole Row handles the tap.
            Text(
                text = "▾",
                color = AppColors.accent,
                style = MaterialTheme.typography.titleMedium
            )
        }
        // The menu has a fixed 352dp width whatever the header's width. Dismissal sets the flag to
        // false, while a second tap on the header toggles it back.
        DropdownMenu(
            expanded = expandedState.value,
            onDismissRequest = { expandedState.value = false },
            modifier = Modifier.width(352.dp),
            shape = RoundedCornerShape(14.dp),
            containerColor = AppColors.menuBackground,
            border = BorderStroke(1.dp, AppColors.border)
        ) {
            // expandedState is forwarded with the other arguments, so the items can read or change
            // the menu's open state.
            HeadUnitMenuItems(content, expandedState, items, label, selectedIds, countState, flagState, tag)
        }
    }
}
