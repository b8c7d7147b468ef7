/*
 * Renders the car settings screen as one scrolling panel of grouped cards for the default map, the
 * default music app with auto-play, the theme mode and the wallpaper. Each control reads its
 * current value from CarUiSettings while composing and writes a change back through the matching
 * update call, so a selection shows up on the next recomposition rather than through local state.
 * The only state the screen owns is whether the music app list is expanded. The private
 * composables below supply the card frame, the switch row, the music header row, the theme buttons
 * and the wallpaper tiles.
 */
package io.github.alletro.carui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.BrightnessAuto
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Builds the page top to bottom: a header whose arrow calls onBack, then the navigation, music,
 * theme and wallpaper groups, each separated by a fixed spacer. onBack is used only by that arrow.
 */
@Composable
fun CarSettingsPage(modifier: Modifier = Modifier, onBack: () -> Unit) {
    val context = LocalContext.current
    // Keyed on context, so installed music apps are scanned once and reused across recompositions;
    // a new context triggers a fresh scan.
    val list = remember(context) { MusicApps.installed(context) }
    // Not wrapped in remember, so MapApps.installed runs again on every recomposition, and
    // provider is recomputed from the stored default and that fresh list.
    var maps = MapApps.installed(context)
    var provider = MapApps.resolve(CarUiSettings.defaultMap, maps)
    // Collapsed by default, and reset to collapsed whenever the page leaves composition, because
    // it uses plain remember.
    var musicPicker by remember { mutableStateOf(false) }

    // Clip comes before background so the fill gets rounded corners; verticalScroll comes before
    // padding, so the 26dp inset scrolls along with the content instead of staying fixed at the
    // edges.
    Column(
        modifier = modifier.fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(CarPanel)
            .verticalScroll(rememberScrollState())
            .padding(26.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, modifier = Modifier.size(46.dp)) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                    tint = CarInk
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            Text("\u8bbe\u7f6e", color = CarInk, fontSize = 27.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(modifier = Modifier.height(18.dp))

        // \u5bfc\u822a
        SettingsGroup("\u5bfc\u822a") {
            Text("\u9ed8\u8ba4\u5730\u56fe", color = CarInk, fontSize = 16.sp)
            Spacer(modifier = Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // One chip per installed map. A click only stores the choice, and the highlight
                // moves once the comparison with provider is redone on recomposition. With no maps
                // installed the row stays empty.
                maps.forEach { map ->
                    FilterChip(
                        selected = map == provider,
                        onClick = { CarUiSettings.updateDefaultMap(map) },
                        label = { Text(map.label, fontSize = 16.sp) },
                        modifier = Modifier.heightIn(min = 48.dp)
                    )
                }
            }
            Text(
                when (maps.size) {
                    0 -> "\u8bf7\u5148\u5728\u624b\u673a\u5b89\u88c5\u9ad8\u5fb7\u5730\u56fe\u6216\u767e\u5ea6\u5730\u56fe"
                    1 -> "\u5f53\u524d\u4f7f\u7528" + maps.first().label
                    else -> "\u5207\u6362\u540e\u8fd4\u56de\u9996\u9875\u751f\u6548\uff0c\u5f53\u524d\u5730\u56fe\u5bfc\u822a\u5c06\u7ed3\u675f"
                },
                color = CarMuted,
                fontSize = 12.sp
            )
            Spacer(modifier = Modifier.height(8.dp))
            HorizontalDivider(color = CarMuted.copy(alpha = 0.18f))
            Spacer(modifier = Modifier.height(12.dp))
            Text("\u81ea\u52a8\u5de1\u822a\u8ddf\u968f\u5730\u56fe", color = CarInk, fontSize = 16.sp)
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                "\u8bf7\u5728\u9ad8\u5fb7\u6216\u767e\u5ea6\u5730\u56fe\u7684\u8f66\u673a\u8bbe\u7f6e\u4e2d\uff0c\u8c03\u6574\u201c\u6295\u5c4f\u540e\u81ea\u52a8\u5de1\u822a\u201d\u3002",
                color = CarMuted,
                fontSize = 14.sp
            )
        }

        Spacer(modifier = Modifier.height(14.dp))

        // \u97f3\u4e50
        SettingsGroup("\u97f3\u4e50") {
            // The header shows the stored default's label and flips musicPicker, so a single tap
            // both opens and closes the list below.
            MusicDefaultRow(list, CarUiSettings.defaultMusicPackage, musicPicker) { musicPicker = !musicPicker }
            if (musicPicker) {
                Spacer(modifier = Modifier.height(8.dp))
                list.forEach { entry ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .clickable {
                                CarUiSettings.updateDefaultMusicPackage(entry.packageName)
                                MusicBridge.setDefaultPackage(entry.packageName)
                                musicPicker = false
                            }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Copying icon into a local val lets the null check smart-cast it for
                        // asImageBitmap. When there is no bitmap, a 26dp vector note icon drawn in
                        // CarInk takes its place.
                        val icon = entry.icon
                        if (icon != null) {
                            Image(
                                bitmap = icon.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier.size(32.dp).clip(CircleShape),
                                contentScale = ContentScale.Crop
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Filled.MusicNote,
                                contentDescription = null,
                                modifier = Modifier.size(26.dp),
                                tint = CarInk
                            )
                        }
                        Spacer(modifier = Modifier.width(12.dp))
                        Text(entry.label, modifier = Modifier.weight(1f), color = CarInk, fontSize = 15.sp)
                        // Marks the entry whose package equals the stored default. Packages are
                        // compared, not labels, so two apps with the same label are still told
                        // apart.
                        if (entry.packageName == CarUiSettings.defaultMusicPackage) {
                            Icon(
                                imageVector = Icons.Filled.Check,
                                contentDescription = "\u5f53\u524d\u9ed8\u8ba4",
                                modifier = Modifier.size(22.dp),
                                tint = Color(0xFF22D3EE)
                            )
                        }
                    }
                }
                // Only reached while the picker is open, so an empty scan shows this hint instead
                // of a blank list.
                if (list.isEmpty()) {
                    Text(
                        "\u672a\u68c0\u6d4b\u5230\u5df2\u5b89\u88c5\u7684\u97f3\u4e50 App",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = CarMuted,
                        fontSize = 13.sp
                    )
                }
            }
            HorizontalDivider(color = CarMuted.copy(alpha = 0.18f))
            // The switch gets its checked state from settings and writes every toggle straight
            // back, so it moves only once CarUiSettings.autoPlayOnConnect reflects the new value.
            SettingSwitch(
                "\u8fde\u63a5\u81ea\u52a8\u64ad\u653e",
                "\u8f66\u673a\u97f3\u9891\u5c31\u7eea\u540e\u81ea\u52a8\u64ad\u653e\u9ed8\u8ba4\u97f3\u4e50 App",
                CarUiSettings.autoPlayOnConnect
            ) { CarUiSettings.updateAutoPlayOnConnect(it) }
        }

        Spacer(modifier = Modifier.height(14.dp))

        // \u4e3b\u9898
        SettingsGroup("\u4e3b\u9898") {
            // Each button is active only when themeMode equals its own enum value, so at most one
            // of the three is highlighted at a time.
            Row(modifier = Modifier.fillMaxSize()) {
                ThemeButton("\u81ea\u52a8", Icons.Filled.BrightnessAuto, CarUiSettings.themeMode == CarThemeMode.AUTO) {
                    CarUiSettings.updateThemeMode(CarThemeMode.AUTO)
                }
                Spacer(modifier = Modifier.width(18.dp))
                ThemeButton("\u767d\u5929", Icons.Filled.LightMode, CarUiSettings.themeMode == CarThemeMode.LIGHT) {
                    CarUiSettings.updateThemeMode(CarThemeMode.LIGHT)
                }
                Spacer(modifier = Modifier.width(18.dp))
                ThemeButton("\u9ed1\u591c", Icons.Filled.DarkMode, CarUiSettings.themeMode == CarThemeMode.DARK) {
                    CarUiSettings.updateThemeMode(CarThemeMode.DARK)
                }
            }
        }

        Spacer(modifier = Modifier.height(14.dp))

        // \u58c1\u7eb8
        SettingsGroup("\u58c1\u7eb8") {
            // Wallpaper tiles read themeMode themselves, so the previews change as soon as a theme
            // button is tapped.
            WallpaperPicker()
        }

        Spacer(modifier = Modifier.height(6.dp))
    }
}

/**
 * Draws a rounded card with a small muted title and then the caller's content. Because the content
 * lambda runs in ColumnScope, callers can use Column modifiers such as weight inside it.
 */
@Composable
private fun SettingsGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(CarCard)
            .padding(14.dp)
    ) {
        Text(title, color = CarMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        Spacer(modifier = Modifier.height(8.dp))
        content()
    }
}

/**
 * A stateless row: the caller supplies both checked and the change callback. The text column takes
 * weight 1f, so the Switch stays at the right edge however long the title or subtitle is.
 */
@Composable
private fun SettingSwitch(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = CarInk, fontSize = 16.sp)
            Text(subtitle, color = CarMuted, fontSize = 12.sp)
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color(0xFF22D3EE),
                checkedTrackColor = Color(0xFF22D3EE).copy(alpha = 0.32f),
                uncheckedThumbColor = CarMuted,
                uncheckedTrackColor = CarMuted.copy(alpha = 0.25f)
            )
        )
    }
}

/**
 * The music header row. It shows a note icon, a fixed title, the resolved app label and a trailing
 * action word, and the whole row is one click target that calls onClick.
 */
@Composable
private fun MusicDefaultRow(
    apps: List<MusicApps.Entry>,
    selectedPackage: String?,
    expanded: Boolean,
    onClick: () -> Unit
) {
    // The label is found by matching package names among the scanned apps. For example, if
    // selectedPackage is null, or names an app that is no longer installed, no entry matches and
    // the fixed placeholder string is shown.
    val label = apps.firstOrNull { it.packageName == selectedPackage }?.label ?: "\u672a\u8bbe\u7f6e"
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Filled.MusicNote,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = Color(0xFF8B6CFF)
        )
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text("\u9ed8\u8ba4\u97f3\u4e50 App", color = CarInk, fontSize = 16.sp)
            Text(label, color = CarMuted, fontSize = 12.sp)
        }
        // The trailing word changes with expanded, so it tells the user whether a tap will open or
        // close the list.
        Text(
            if (expanded) "\u6536\u8d77" else "\u9009\u62e9",
            color = Color(0xFF22D3EE),
            fontSize = 13.sp
        )
    }
}

/**
 * A fixed 48dp-high button whose background, icon tint and text colour all switch on active. Clip
 * comes before background and clickable, so both the fill and the ripple stay inside the rounded
 * corners.
 */
@Composable
private fun ThemeButton(
    label: String,
    icon: ImageVector,
    active: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Row(
        modifier = modifier.height(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (active) Color(0xFF22D3EE).copy(alpha = 0.22f) else CarMuted.copy(alpha = 0.1f)
            )
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (active) Color(0xFF22D3EE) else CarMuted
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(label, color = if (active) Color(0xFF22D3EE) else CarInk, fontSize = 14.sp)
    }
}

/**
 * Shows one tile per CarWallpaper entry, each weighted 1f. For example, three entries in a 320dp
 * row with 10dp gaps get (320 − 20) / 3 = 100dp each. Clicking a tile stores that wallpaper.
 */
@Composable
private fun WallpaperPicker() {
    val context = LocalContext.current
    val themeMode = CarUiSettings.themeMode
    // In AUTO mode each tile shows the day and night variants side by side
    val showBoth = themeMode == CarThemeMode.AUTO
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        CarWallpaper.entries.forEach { wallpaper ->
            val selected = CarUiSettings.wallpaper == wallpaper
            // Both variants are loaded and remembered per wallpaper whatever the theme mode, so
            // switching theme never reloads bitmaps. Either load may return null, which the
            // drawing code below handles.
            val day = remember(wallpaper) { CarWallpapers.load(context, wallpaper, false) }
            val night = remember(wallpaper) { CarWallpapers.load(context, wallpaper, true) }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { CarUiSettings.updateWallpaper(wallpaper) }
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(72.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .border(
                            if (selected) 2.dp else 1.dp,
                            if (selected) Color(0xFF2F80ED) else CarMuted.copy(alpha = 0.25f),
                            RoundedCornerShape(12.dp)
                        )
                        .background(CarMuted.copy(alpha = 0.12f))
                ) {
                    // In AUTO mode both halves are weighted 1f. If one bitmap is null, the other
                    // is the only weighted child and fills the whole tile.
                    if (showBoth) {
                        Row(modifier = Modifier.fillMaxSize()) {
                            if (day != null) {
                                Image(
                                    bitmap = day.asImageBitmap(),
                                    contentDescription = wallpaper.label + "\u767d\u5929",
                                    modifier = Modifier.weight(1f).fillMaxHeight(),
                                    contentScale = ContentScale.Crop
                                )
                            }
                            if (night != null) {
                                Image(
                                    bitmap = night.asImageBitmap(),
                                    contentDescription = wallpaper.label + "\u6697\u591c",
                                    modifier = Modifier.weight(1f).fillMaxHeight(),
                                    contentScale = ContentScale.Crop
                                )
                            }
                        }
                    } else {
                        // LIGHT uses the day bitmap, and any other non-AUTO mode uses the night
                        // bitmap. If that bitmap is null, the tile shows only its tinted
                        // background.
                        val bitmap = if (themeMode == CarThemeMode.LIGHT) day else night
                        if (bitmap != null) {
                            Image(
                                bitmap = bitmap.asImageBitmap(),
                                contentDescription = wallpaper.label,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop
                            )
                        }
                    }
                    // Declared after the image, so the badge draws on top of it, pinned to the
                    // tile's top-end corner with a 6dp inset.
                    if (selected) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(6.dp)
                                .size(20.dp)
                                .clip(CircleShape)
                                .background(Color(0xFF2F80ED)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Check,
                                contentDescription = "\u5df2\u9009",
                                modifier = Modifier.size(18.dp),
                                tint = Color.White
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(5.dp))
                // maxLines = 1 keeps every caption one line high, so tiles with long labels do not
                // grow taller than the others.
                Text(
                    wallpaper.label,
                    color = if (selected) Color(0xFF2F80ED) else CarMuted,
                    fontSize = 12.sp,
                    maxLines = 1
                )
            }
        }
    }
}
