/*
 * Supplies the tiles for a flow-row launcher: one per installed map app, one per music app passed
 * in, then fixed settings, about and return-to-host tiles. Map tiles mark the currently selected
 * map and save a new choice before calling back. Music tiles hand their package to MusicBridge.
 * The return tile asks the native core to queue a host-UI request and shows a toast when nothing
 * was queued. Settings and about only forward to the constructor callbacks.
 */
package io.github.alletro.carui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExitToApp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import io.github.alletro.core.RustCoreBridge
import io.github.alletro.session.SessionManager

internal class AppTilesContent(
    private val context: Context,
    private val musicApps: List<MusicApps.Entry>,
    private val onSettings: () -> Unit,
    private val onAbout: () -> Unit,
    private val onMapSelected: () -> Unit,
) {
    @Composable fun FlowRowScope.content() {
        // The installed list is computed once per context and kept across recompositions.
        val installedMaps = remember(context) { MapApps.installed(context) }
        // Read again on every recomposition; the map equal to it gets the trailing text "当前".
        val selectedMap = MapApps.selected(context)
        installedMaps.forEachIndexed { _, map ->
            key(map.id) {
                val icon = remember(map.packageName) { MusicApps.iconFor(context, map.packageName) }
                val tileColor = if (CarThemeState.dark) Color(0xFF12B5D2) else CarAccent
                AppTile(
                    label = map.label,
                    bgColor = tileColor,
                    fallbackIcon = a.a_2.G(),
                    image = icon,
                    imageContentDescription = "使用${map.label}",
                    trailingText = if (map == selectedMap) "当前" else null,
                    onClick = { selectDefaultMap(map, onMapSelected) },
                )
            }
        }
        musicApps.forEachIndexed { _, e ->
            key(e.packageName) {
                AppTile(label = e.label, bgColor = CarCard, fallbackIcon = U1.a_2.G(), image = e.icon, imageContentDescription = "打开${e.label}", trailingText = null, onClick = { selectMusicPackage(context, e) })
            }
        }
        AppTile(label = "设置", bgColor = Color(0xFF5B5675), icon = G1.o_2.w(), image = null, imageContentDescription = null, trailingText = null, onClick = { dispatchSettingsClick(onSettings) })
        AppTile(label = "关于应用", bgColor = Color(0xFF2F80ED), icon = a.a_2.F(), image = null, imageContentDescription = null, trailingText = null, onClick = { dispatchAboutClick(onAbout) })
        AppTile(label = "返回车机", bgColor = Color(0xFF64748B), icon = Icons.Rounded.ExitToApp, image = null, imageContentDescription = null, trailingText = null, onClick = { requestHostUi(context) })
    }

    private fun requestHostUi(context: Context) {
        val queued = RustCoreBridge.nativeRequestHostUi()
        SessionManager.log("CARUI: 返回车机请求 queued=$queued")
        // A false result means the request was not queued, so the user sees the not-connected
        // toast.
        if (!queued) {
            Toast.makeText(context, "尚未连接车机", Toast.LENGTH_SHORT).show()
        }
    }

    private fun selectDefaultMap(provider: MapProvider, onSelected: () -> Unit) {
        // The new default is saved before the callback runs, so onSelected already sees it.
        CarUiSettings.updateDefaultMap(provider)
        onSelected.invoke()
    }

    private fun selectMusicPackage(context: Context, entry: MusicApps.Entry) {
        MusicBridge.selectPackage(context, entry.packageName)
    }

    private fun dispatchSettingsClick(onClick: () -> Unit) {
        onClick.invoke()
    }

    private fun dispatchAboutClick(onClick: () -> Unit) {
        onClick.invoke()
    }
}
