package io.github.alletro.carui

import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import k2.g_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.time.LocalTime
import java.time.format.DateTimeFormatter

@Composable
private fun CarHomeContent(contentRect: DisplayRect, backgroundRect: DisplayRect) {
    val density = LocalDensity.current

    // Places a box exactly over the given display rectangle
    fun bounds(rect: DisplayRect): Modifier = with(density) {
        Modifier
            .offset(rect.left.toDp(), rect.top.toDp())
            .size(rect.width.toDp(), rect.height.toDp())
    }

    // The music card takes a quarter of the content width: a 1600 px rect gives 400 px, turned
    // into dp with the current density.
    val musicWidth = with(density) { (contentRect.width * 0.25f).toDp() }
    val nowPlaying by MusicBridge.state.collectAsState()
    var time by remember { mutableStateOf(LocalTime.now()) }
    var appsOpen by remember { mutableStateOf(false) }
    var settingsOpen by remember { mutableStateOf(false) }
    var aboutOpen by remember { mutableStateOf(false) }
    // The handler is always enabled, so back is consumed even on the home view. Settings closes
    // before about, and apps only closes when neither is open.
    BackHandler {
        when {
            settingsOpen -> settingsOpen = false
            aboutOpen -> aboutOpen = false
            else -> appsOpen = false
        }
    }
    val goHome = {
        appsOpen = false
        settingsOpen = false
        aboutOpen = false
    }
    val context = LocalContext.current
    var battery by remember { mutableIntStateOf(0) }
    var charging by remember { mutableStateOf(false) }
    // Clock and battery refresh once a second
    LaunchedEffect(Unit) {
        while (true) {
            time = LocalTime.now()
            // Passing a null receiver only returns the last sticky ACTION_BATTERY_CHANGED intent,
            // so no receiver is registered and nothing has to be unregistered.
            val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            if (intent != null) {
                // Scale is forced to at least 1 so a zero extra cannot divide by zero; level 45
                // with scale 50 gives 45 * 100 / 50 = 90 percent.
                val scale = intent.getIntExtra("scale", 100).coerceAtLeast(1)
                battery = intent.getIntExtra("level", 0) * 100 / scale
                charging = intent.getIntExtra("plugged", 0) != 0
            }
            delay(1000)
        }
    }

    var cellLevel by remember { mutableIntStateOf(0) }
    var cellKnown by remember { mutableStateOf(false) }
    var cellLabel by remember { mutableStateOf("") }
    // Signal level and network type, polled every 15 s while shell access is granted
    LaunchedEffect(Unit) {
        while (true) {
            // Any throwable from the check counts as not granted, so the loop keeps polling
            // instead of ending the effect.
            val granted = try {
                g_2.f() && g_2.c() == 0
            } catch (e: Throwable) {
                false
            }
            if (granted) {
                val result = withContext(Dispatchers.IO) { readCellInfoDump() }
                // A null result or blank output skips the update, so the last known level, flag
                // and label stay on screen.
                val dump = result?.output ?: ""
                if (!dump.isBlank()) {
                    // The "miuiLevel" value wins when present, and plain "level" is only the
                    // fallback; whichever is found is clamped to 0..4.
                    val levelMatch = Regex("miuiLevel = (\\d+)").find(dump)
                        ?: Regex("level = (\\d+)").find(dump)
                    levelMatch?.groupValues?.getOrNull(1)?.toIntOrNull()?.let {
                        cellLevel = it.coerceIn(0, 4)
                        // Nothing here sets this back to false, so once a level has parsed it
                        // stays known even if later dumps fail.
                        cellKnown = true
                    }
                    // Network types not listed map to an empty label, and a dump with no type
                    // leaves the previous label unchanged.
                    Regex("mNetworkType=([A-Z_]+)").find(dump)?.groupValues?.getOrNull(1)?.let { type ->
                        cellLabel = when (type) {
                            "NR" -> "5G"
                            "LTE" -> "4G"
                            "TD_SCDMA", "EVDO", "HSPA", "UMTS", "HSDPA", "HSPAP", "HSUPA" -> "3G"
                            "GSM", "CDMA", "EDGE", "GPRS" -> "2G"
                            else -> ""
                        }
                    }
                }
            }
            delay(15000)
        }
    }

    val systemDark = (LocalConfiguration.current.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES
    val dark = when (CarUiSettings.themeMode) {
        CarThemeMode.LIGHT -> false
        CarThemeMode.DARK -> true
        // In AUTO mode carNight takes priority, and the system night flag is used only when
        // carNight is null.
        CarThemeMode.AUTO -> CarUiSettings.carNight ?: systemDark
    }
    // This is set before the panels below read CarThemeState.dark, so they follow the theme chosen
    // in this same pass.
    CarThemeState.dark = dark
    // The bitmap is only reloaded when the wallpaper choice or the dark flag changes, not on every
    // recomposition.
    val wallpaper = remember(CarUiSettings.wallpaper, dark) {
        CarWallpapers.load(context, CarUiSettings.wallpaper, dark)
    }
    // This restarts from 0.3 every 1200 ms, so the white overlay alpha below rises from 0.015 to
    // 0.05 and then jumps back.
    val frame by rememberInfiniteTransition(label = "homeFrames").animateFloat(
        initialValue = 0.3f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1200)),
        label = "frame",
    )

    // Anything outside the two display rectangles stays black.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Box(bounds(backgroundRect).background(carBg)) {
            if (wallpaper != null) {
                Image(
                    wallpaper.asImageBitmap(),
                    contentDescription = "壁纸",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            Box(
                Modifier.fillMaxSize().background(
                    if (dark) Color.Black.copy(alpha = 0.22f) else Color.White.copy(alpha = 0.1f)
                )
            )
            Canvas(Modifier.fillMaxSize()) {
                drawRect(color = Color.White, alpha = 0.05f * frame)
            }
        }
        Box(bounds(contentRect)) {
            Row(Modifier.fillMaxSize().padding(end = 22.dp)) {
                val panelShape = RoundedCornerShape(topEnd = 30.dp, bottomEnd = 30.dp)
                val panelColors = if (CarThemeState.dark) {
                    listOf(Color.White.copy(alpha = 0.12f), Color.White.copy(alpha = 0.05f))
                } else {
                    listOf(Color.White.copy(alpha = 0.58f), Color.White.copy(alpha = 0.3f))
                }
                val panelBorder = if (CarThemeState.dark) {
                    Color.White.copy(alpha = 0.14f)
                } else {
                    Color.White.copy(alpha = 0.7f)
                }
                Column(
                    modifier = Modifier
                        .width(100.dp)
                        .fillMaxHeight()
                        .clip(panelShape)
                        .background(Brush.verticalGradient(panelColors))
                        .border(1.dp, panelBorder, panelShape)
                        .padding(vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        time.format(DateTimeFormatter.ofPattern("HH:mm")),
                        color = carInk,
                        fontSize = 25.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(6.dp))
                    NetworkIndicator(cellLevel, cellKnown, cellLabel)
                    Spacer(Modifier.height(6.dp))
                    BatteryIndicator(battery, charging)
                    Spacer(Modifier.height(16.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        val mapProvider = MapApps.selected(context)
                        // The map icon is looked up through MusicApps.iconFor and only recomputed
                        // when the selected package changes.
                        val mapIcon = remember(mapProvider?.packageName) {
                            if (mapProvider != null) MusicApps.iconFor(context, mapProvider.packageName) else null
                        }
                        // A blank package name gives no icon, and the button falls back to its
                        // vector icon.
                        val musicIcon = remember(nowPlaying.packageName) {
                            nowPlaying.packageName.takeIf { it.isNotBlank() }
                                ?.let { MusicApps.iconFor(context, it) }
                        }
                        val mapColor = if (CarThemeState.dark) Color(0xFF12B5D2) else carAccent
                        // The map button only returns to the home view, where the map card is
                        // shown.
                        DockButton(Icons.Rounded.Map, mapProvider?.label ?: "地图", mapColor, 68, mapIcon) {
                            goHome()
                        }
                        DockButton(Icons.Rounded.MusicNote, "音乐", Color(0xFF7B51EB), 68, musicIcon) {
                            // If the package has no launch intent, the tap does nothing.
                            context.packageManager.getLaunchIntentForPackage(nowPlaying.packageName)
                                ?.let { context.startActivity(it) }
                        }
                        // Opening settings also clears appsOpen, so back from settings returns
                        // home rather than to the apps page.
                        DockButton(Icons.Rounded.Settings, "设置", Color(0xFF5B5675), 68) {
                            settingsOpen = true
                            appsOpen = false
                        }
                    }
                    Spacer(Modifier.weight(1f))
                    val onHome = !appsOpen && !settingsOpen && !aboutOpen
                    Box(
                        modifier = Modifier
                            .size(68.dp)
                            .clip(RoundedCornerShape(22.dp))
                            .clickable {
                                // One button toggles: from home it opens the apps page, and from
                                // any other page it clears every flag.
                                if (onHome) {
                                    appsOpen = true
                                } else {
                                    appsOpen = false
                                    settingsOpen = false
                                    aboutOpen = false
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            if (onHome) Icons.Rounded.Apps else Icons.Rounded.Home,
                            contentDescription = if (onHome) "更多应用" else "返回首页",
                            modifier = Modifier.size(38.dp),
                            tint = carInk,
                        )
                    }
                }
                Spacer(Modifier.width(20.dp))
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .padding(top = 22.dp, bottom = 22.dp)
                ) {
                    // More than one flag can be true at once. Settings wins over about, about over
                    // apps, and the map and music cards show only when all three are false.
                    when {
                        settingsOpen -> CarSettingsPage(Modifier.weight(1f), { settingsOpen = false })
                        aboutOpen -> CarAboutPage(Modifier.weight(1f), { aboutOpen = false })
                        appsOpen -> AppsPage(
                            Modifier.weight(1f),
                            nowPlaying,
                            { settingsOpen = true },
                            { aboutOpen = true },
                            { appsOpen = false },
                        )
                        else -> Row(
                            Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(20.dp),
                        ) {
                            MapCard(Modifier.weight(1f).fillMaxHeight())
                            MusicCard(nowPlaying, Modifier.width(musicWidth).fillMaxHeight())
                        }
                    }
                    // Page dots: the second one marks the apps page
                    Row(
                        Modifier.fillMaxWidth().height(15.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The second dot is lit when appsOpen is true and the first one otherwise,
                        // including on the settings and about pages.
                        for (i in 0 until 2) {
                            Box(
                                Modifier
                                    .padding(horizontal = 4.dp)
                                    .size(5.dp)
                                    .clip(CircleShape)
                                    .background(if ((i == 1) == appsOpen) carInk else carInk.copy(alpha = 0.3f))
                            )
                        }
                    }
                }
            }
        }
    }
}
