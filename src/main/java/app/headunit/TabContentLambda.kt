/*
 * Draws the content area of a tab screen: a full-size box inset by the scaffold's padding, with
 * the app background underneath and the selected tab's content cross-fading in over it. The class
 * holds every argument the tab content needs, so invoke only adds the layout and animation and
 * passes the rest on unchanged.
 */
package app.headunit

import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.theme.AppBackground
import app.permission.PermissionState

internal class TabContentLambda(
    val tabState: Tab,
    val context: Context,
    val startTimeMillis: Long,
    val onTabChanged: ActivityResultLauncher<Array<String>>,
    val tabs: PermissionState,
    val enabled: Boolean,
    val labelState: MutableIntState,
    val selectedTab: MutableState<Tab>,
    val pagerState: MutableIntState,
    val tabSelector: MutableState<*>,
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        Box(
            modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)) {
                // Drawn first so it stacks beneath the cross-fading content inside the Box.
                AppBackground(null)
                // When tabState changes, the old and new tabs are both composed for 300 ms while
                // one fades out and the other fades in. Each pass gets its own targetTab rather
                // than tabState, so the outgoing tab keeps rendering itself until it is gone.
                Crossfade(
                    targetState = tabState,
                    animationSpec = tween(300),
                    label = "tab-crossfade"
                ) { targetTab: Tab ->
                    TabContent(
                        tab = targetTab,
                        context = context,
                        startTimeMillis = startTimeMillis,
                        onTabChanged = onTabChanged,
                        tabs = tabs,
                        enabled = enabled,
                        labelState = labelState,
                        selectedTab = selectedTab,
                        pagerState = pagerState,
                        tabSelector = tabSelector,
                    )
                }
            }
    }

}
