/*
 * Supplies the tiles for a flow-row launcher: one per installed map app, one per music app passed
 * in, then fixed settings, about and return-to-host tiles. Map tiles mark the currently selected
 * map and save a new choice before calling back. Music tiles hand their package to MusicBridge.
 * The return tile asks the native core to queue a host-UI request and shows a toast when nothing
 * was queued. Settings and about only forward to the constructor callbacks.
 */
package io.github.alletro.carui

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExitToApp
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.alletro.core.RustCoreBridge
import io.github.alletro.session.SessionManager

internal class AppTilesContent(
    private val context: Context,
    private val musicApps: List<MusicApps.Entry>,
    private val onSettings: () -> Unit,
    private val onAbout: () -> Unit,
    private val onMapSelected: () -> Unit,
) {
    @OptIn(ExperimentalLayoutApi::class)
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
                    fallbackIcon = Icons.Rounded.Map,
                    image = icon,
                    imageContentDescription = "使用${map.label}",
                    trailingText = if (map == selectedMap) "当前" else null,
                    onClick = { selectDefaultMap(map, onMapSelected) },
                )
            }
        }
        musicApps.forEachIndexed { _, e ->
            key(e.packageName) {
                AppTile(label = e.label, bgColor = CarCard, fallbackIcon = Icons.Rounded.MusicNote, image = e.icon, imageContentDescription = "打开${e.label}", trailingText = null, onClick = { selectMusicPackage(context, e) })
            }
        }
        AppTile(label = "设置", bgColor = Color(0xFF5B5675), icon = Icons.Rounded.Settings, image = null, imageContentDescription = null, trailingText = null, onClick = { dispatchSettingsClick(onSettings) })
        AppTile(label = "关于应用", bgColor = Color(0xFF2F80ED), icon = Icons.Rounded.Info, image = null, imageContentDescription = null, trailingText = null, onClick = { dispatchAboutClick(onAbout) })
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

private val White = Color(0xFFF5F5FA)

/**
 * 应用磁贴：有图片时显示图片，否则在底色上画 [icon]（没有时用 [fallbackIcon]）；
 * [trailingText] 显示在名称下方（如“当前”）。
 */
@Composable
internal fun AppTile(
    label: String,
    bgColor: Color,
    icon: ImageVector? = null,
    fallbackIcon: ImageVector? = null,
    image: Bitmap? = null,
    imageContentDescription: String? = null,
    trailingText: String? = null,
    onClick: () -> Unit,
) {
    Column(
        Modifier
            .width(112.dp)
            .clip(RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(72.dp).clip(RoundedCornerShape(15)).background(bgColor),
            contentAlignment = Alignment.Center,
        ) {
            if (image != null) {
                Image(
                    image.asImageBitmap(),
                    imageContentDescription,
                    Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                (icon ?: fallbackIcon)?.let { Icon(it, label, Modifier.size(36.dp), tint = White) }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(label, color = CarInk, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (trailingText != null) {
            Text(trailingText, color = CarAccent, fontSize = 11.sp)
        }
    }
}
