/*
 * Builds the car home screen. CarHomeScreen reads the display layout and passes two pixel
 * rectangles to CarHomeContent, which paints the wallpaper into the background rectangle and the
 * dock and pages into the content rectangle. CarHomeContent keeps three local page flags: apps,
 * settings and about. The dock, the home button, the back handler and the page callbacks only flip
 * those flags, and a when picks the page in the order settings, about, apps. Looping effects poll
 * the clock and battery each second and the cellular signal every 15 s through Shizuku, and the
 * map card polls the navigation cue twice a second to draw its guidance overlay.
 */
package io.github.alletro.carui

import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Bitmap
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
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Navigation
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.navigation.NavigationCue
import app.navigation.NavigationNotificationHandler
import app.navigation.NavigationState
import io.github.alletro.session.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import rikka.shizuku.Shizuku
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * 车机首页：按 native 下发的显示布局（[CarDisplayLayout]）把内容放进安全区、背景铺到可见区；
 * 还没有布局时两者都是整块画布。语音字幕验证面板浮在底部。
 */
@Composable
fun CarHomeScreen() {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val layout by CarDisplayLayout.state.collectAsState()
        // Constraints are in pixels, so both rectangles passed below are pixel rectangles that
        // CarHomeContent converts to dp.
        val width = constraints.maxWidth
        val height = constraints.maxHeight
        CarHomeContent(
            CarDisplayLayout.contentBounds(width, height),
            layout?.backgroundBounds(width, height) ?: DisplayRect(0, 0, width, height),
        )
        // The voice subtitle check shows over the home screen while it has a message.
        CarSpeechPanel(Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp))
    }
}

@Composable
private fun CarHomeContent(contentRect: DisplayRect, backgroundRect: DisplayRect) {
    val density = LocalDensity.current

    // Places a box exactly over the given display rectangle
    fun bounds(rect: DisplayRect): Modifier = with(density) {
        // The offset is applied before the size, so the box first moves to the rectangle's corner
        // and then takes its exact size; both values are converted from pixels with the current
        // density.
        Modifier
            .offset(rect.x.toDp(), rect.y.toDp())
            .size(rect.width.toDp(), rect.height.toDp())
    }

    // The music card takes a quarter of the content width: a 1600 px wide content rectangle gives
    // 400 px, converted to dp for the layout.
    val musicWidth = with(density) { (contentRect.width * 0.25f).toDp() }
    val nowPlaying by MusicBridge.state.collectAsState()
    var time by remember { mutableStateOf(LocalTime.now()) }
    // These three flags choose what fills the right column. Several can be true at once, because
    // the settings dock leaves aboutOpen untouched, so every reader checks them in the same order:
    // settings, then about, then apps.
    var appsOpen by remember { mutableStateOf(false) }
    var settingsOpen by remember { mutableStateOf(false) }
    var aboutOpen by remember { mutableStateOf(false) }
    // Back closes the frontmost page in that same order; on the home view it only sets appsOpen to
    // false again.
    BackHandler {
        when {
            settingsOpen -> settingsOpen = false
            aboutOpen -> aboutOpen = false
            else -> appsOpen = false
        }
    }
    // Clears every page flag, which returns to the map and music cards; the map dock button uses
    // it.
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
            // Registering a null receiver for the sticky battery broadcast returns the last
            // battery intent without subscribing, or null when there is none.
            val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            if (intent != null) {
                // scale defaults to 100 and is kept at least 1, so the division never divides by
                // zero; level 45 with scale 50 gives 45 * 100 / 50 = 90 percent.
                val scale = intent.getIntExtra("scale", 100).coerceAtLeast(1)
                battery = intent.getIntExtra("level", 0) * 100 / scale
                // Any nonzero plugged value counts as charging.
                charging = intent.getIntExtra("plugged", 0) != 0
            }
            delay(1000)
        }
    }

    // cellKnown stays false until a level has been parsed and is never reset, so the bars stay
    // faint only until the first successful read.
    var cellLevel by remember { mutableIntStateOf(0) }
    var cellKnown by remember { mutableStateOf(false) }
    var cellLabel by remember { mutableStateOf("") }
    // Signal level and network type, polled every 15 s while shell access is granted
    LaunchedEffect(Unit) {
        while (true) {
            // Any exception from the Shizuku calls, such as when its binder is not reachable,
            // counts as not granted, and the loop waits for the next round.
            val granted = try {
                Shizuku.pingBinder() && Shizuku.checkSelfPermission() == 0
            } catch (e: Throwable) {
                false
            }
            if (granted) {
                // The dump query runs on the IO dispatcher, so the blocking shell call stays off
                // the main thread; a null result becomes an empty dump, which skips parsing.
                val result = withContext(Dispatchers.IO) { queryTelephonySignal() }
                val dump = result?.out ?: ""
                if (!dump.isBlank()) {
                    // The miuiLevel field is tried first, and the plain level field only when
                    // miuiLevel is absent. The parsed value is clamped to 0..4 to match the four
                    // bars, so a dump reporting 6 shows four bars.
                    val levelMatch = Regex("miuiLevel = (\\d+)").find(dump)
                        ?: Regex("level = (\\d+)").find(dump)
                    levelMatch?.groupValues?.getOrNull(1)?.toIntOrNull()?.let {
                        cellLevel = it.coerceIn(0, 4)
                        cellKnown = true
                    }
                    // Network type names map to generation labels; an unlisted type gives an empty
                    // label, which hides the text beside the bars.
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
    // AUTO follows the car's night flag when it is set and falls back to the system night mode
    // when carNight is null.
    val dark = when (CarUiSettings.themeMode) {
        CarThemeMode.LIGHT -> false
        CarThemeMode.DARK -> true
        CarThemeMode.AUTO -> CarUiSettings.carNight ?: systemDark
    }
    // This is written during composition, so the panels below, and other composables that read
    // CarThemeState.dark, use the theme chosen here.
    CarThemeState.dark = dark
    // The wallpaper reloads only when the chosen wallpaper or the light/dark choice changes, not
    // on every recomposition; a null result leaves only the plain background color.
    val wallpaper = remember(CarUiSettings.wallpaper, dark) {
        CarWallpapers.load(context, CarUiSettings.wallpaper, dark)
    }
    // The value ramps from 0.3 to 1 over 1200 ms and restarts, so the white wash on the background
    // pulses between alpha 0.015 and 0.05.
    val frame by rememberInfiniteTransition(label = "homeFrames").animateFloat(
        initialValue = 0.3f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1200)),
        label = "frame",
    )

    // The black box fills the whole canvas and the two rectangles are placed on top of it, so any
    // area outside the background rectangle stays black.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Box(bounds(backgroundRect).background(CarBg)) {
            if (wallpaper != null) {
                Image(
                    wallpaper.asImageBitmap(),
                    contentDescription = "壁纸",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // A scrim over the wallpaper: 22 percent black in dark mode, 10 percent white in light
            // mode.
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
                // Only the right corners are rounded; the panel's left edge sits on the content
                // rectangle's left edge.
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
                        color = CarInk,
                        fontSize = 25.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(6.dp))
                    NetworkIndicator(cellLevel, cellKnown, cellLabel)
                    Spacer(Modifier.height(6.dp))
                    BatteryIndicator(battery, charging)
                    Spacer(Modifier.height(16.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        // mapProvider is null when no map app is selected, and the dock then shows
                        // the vector map icon labelled 地图. Icons are remembered per package name,
                        // so each is fetched once rather than on every recomposition.
                        val mapProvider = MapApps.selected(context)
                        val mapIcon = remember(mapProvider?.packageName) {
                            if (mapProvider != null) MusicApps.iconFor(context, mapProvider.packageName) else null
                        }
                        // A blank package name means nothing is playing, so no icon is loaded and
                        // the button falls back to the vector music note.
                        val musicIcon = remember(nowPlaying.packageName) {
                            nowPlaying.packageName.takeIf { it.isNotBlank() }
                                ?.let { MusicApps.iconFor(context, it) }
                        }
                        val mapColor = if (CarThemeState.dark) Color(0xFF12B5D2) else CarAccent
                        DockButton(Icons.Rounded.Map, mapProvider?.label ?: "地图", mapColor, 68, mapIcon) {
                            goHome()
                        }
                        // Opens the now-playing app's launcher activity; when the package manager
                        // finds no launch intent, nothing starts.
                        DockButton(Icons.Rounded.MusicNote, "音乐", Color(0xFF7B51EB), 68, musicIcon) {
                            context.packageManager.getLaunchIntentForPackage(nowPlaying.packageName)
                                ?.let { context.startActivity(it) }
                        }
                        // Settings already takes priority over apps in the page choice. Clearing
                        // apps as well means that closing settings returns to the home view rather
                        // than to the apps page.
                        DockButton(Icons.Rounded.Settings, "设置", Color(0xFF5B5675), 68) {
                            settingsOpen = true
                            appsOpen = false
                        }
                    }
                    // The weighted spacer pushes the home button to the bottom of the dock.
                    Spacer(Modifier.weight(1f))
                    // onHome is true only when no page flag is set. On the home view the button
                    // opens the apps page; on any other page it clears all three flags.
                    val onHome = !appsOpen && !settingsOpen && !aboutOpen
                    Box(
                        modifier = Modifier
                            .size(68.dp)
                            .clip(RoundedCornerShape(22.dp))
                            .clickable {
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
                            tint = CarInk,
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
                    // Each close callback clears only its own flag. So settings or about opened
                    // from the apps page returns to the apps page when closed, because appsOpen is
                    // still true.
                    when {
                        settingsOpen -> CarSettingsPage(Modifier.weight(1f), { settingsOpen = false })
                        aboutOpen -> CarAboutPage(Modifier.weight(1f), { aboutOpen = false })
                        // Selecting a map on the apps page clears only appsOpen, which returns to
                        // the home cards.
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
                        // With appsOpen false the first dot is solid and the second faded; with
                        // appsOpen true it is the reverse. Settings and about leave the dots as
                        // appsOpen sets them.
                        for (i in 0 until 2) {
                            Box(
                                Modifier
                                    .padding(horizontal = 4.dp)
                                    .size(5.dp)
                                    .clip(CircleShape)
                                    .background(if ((i == 1) == appsOpen) CarInk else CarInk.copy(alpha = 0.3f))
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A near-white used for icon tints and guidance text; Color.White is written out in full wherever
 * pure white is meant.
 */
private val White = Color(0xFFF5F5FA)

/**
 * Shared rounded shape for the map card.
 */
private val CardShape = RoundedCornerShape(22.dp)

// Shows the bitmap when one is given, otherwise the icon tinted white on a colored rounded background.
@Composable
private fun DockButton(
    icon: ImageVector,
    contentDescription: String,
    background: Color,
    size: Int = 68,
    bitmap: Bitmap? = null,
    onClick: () -> Unit,
) {
    // size is in dp, and the tile inside is always 56 dp, so the default 68 leaves a 6 dp margin
    // on each side inside the clickable area.
    Box(Modifier.size(size.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        if (bitmap != null) {
            Image(
                bitmap.asImageBitmap(),
                contentDescription,
                Modifier.size(56.dp).clip(RoundedCornerShape(15)),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                Modifier.size(56.dp).clip(RoundedCornerShape(15)).background(background),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, contentDescription, Modifier.size(30.dp), tint = White)
            }
        }
    }
}

/** 蜂窝信号：四格信号条，后跟网络制式（5G/4G…）；还没读到信号时四格都淡显。 */
@Composable
private fun NetworkIndicator(level: Int, known: Boolean, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Before the first successful read, the level is replaced by 0, so all four bars draw
        // faint.
        Canvas(Modifier.size(20.dp, 14.dp)) { drawSignalBars(if (known) level else 0, this) }
        if (label.isNotEmpty()) {
            Spacer(Modifier.width(4.dp))
            Text(label, color = CarInk, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** 四格信号条，逐格加高；前 [level] 格实色，其余淡显。 */
internal fun drawSignalBars(level: Int, scope: DrawScope) = with(scope) {
    // Four bars with one-bar gaps span seven bar widths. The bars start at 0, 2, 4 and 6 widths,
    // so the last ends exactly at the right edge; in a 20 dp canvas each bar is about 2.86 dp
    // wide.
    val bar = size.width / 7f
    for (i in 0 until 4) {
        // Bar i is (i + 1) quarters of the canvas height and sits on the bottom edge, so the
        // heights run 25, 50, 75 and 100 percent.
        val barHeight = size.height * (i + 1) / 4f
        drawRoundRect(
            color = if (i < level) CarInk else CarInk.copy(alpha = 0.25f),
            topLeft = Offset(i * bar * 2, size.height - barHeight),
            size = Size(bar, barHeight),
            cornerRadius = CornerRadius(bar / 2),
        )
    }
}

/** 电池：外框里按电量画填充条，充电时为绿色、20% 及以下为红色，后跟百分比。 */
@Composable
private fun BatteryIndicator(percent: Int, charging: Boolean) {
    // Charging wins over the low-battery red, so a charging battery at 10 percent shows green.
    val color = when {
        charging -> Color(0xFF34C759)
        percent <= 20 -> Color(0xFFFF453A)
        else -> CarInk
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(24.dp, 12.dp)
                .border(1.dp, CarInk.copy(alpha = 0.6f), RoundedCornerShape(3.dp))
                .padding(2.dp)
        ) {
            // The inner box is 20 dp wide, so 50 percent fills 10 dp.
            val fill = (20 * percent.coerceIn(0, 100) / 100).dp
            // Integer arithmetic truncates the fill width: 37 percent gives 20 * 37 / 100 = 7 dp.
            Canvas(Modifier.fillMaxSize()) { drawBatteryFill(color, fill, this) }
        }
        Spacer(Modifier.width(4.dp))
        // The text shows the raw percent, while the fill bar is clamped to 0..100.
        Text("$percent%", color = CarInk, fontSize = 12.sp)
    }
}

/** 电量填充：从左边起画 [size] 宽、满高的圆角条。 */
fun drawBatteryFill(color: Color, size: Dp, scope: DrawScope) = with(scope) {
    // The bar starts at the left edge of the padded box and spans its full height, with 1 dp
    // corners.
    drawRoundRect(color, size = Size(size.toPx(), this.size.height), cornerRadius = CornerRadius(1.dp.toPx()))
}

/** 应用页：已装地图、音乐应用与设置、关于、返回车机的磁贴，超出时可滚动。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AppsPage(
    modifier: Modifier,
    nowPlaying: NowPlaying,
    onSettings: () -> Unit,
    onAbout: () -> Unit,
    onMapSelected: () -> Unit,
) {
    val context = LocalContext.current
    // The installed music apps are listed once per context and reused across recompositions.
    val musicApps = remember(context) { MusicApps.installed(context) }
    // The tile content is built as a separate object and invoked with that object as receiver
    // inside the FlowRow. The FlowRow wraps the tiles into rows 20 dp apart and scrolls vertically
    // when they overflow.
    val tiles = AppTilesContent(context, musicApps, onSettings, onAbout, onMapSelected)
    FlowRow(
        modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        with(tiles) { content() }
    }
}

@Composable
private fun MapCard(modifier: Modifier) {
    // A non-empty status string replaces the guidance overlay with a centered message panel.
    val status by MapPreview.status.collectAsStateWithLifecycle()
    // Polls the current guidance cue twice a second while navigation is available.
    val guidance by produceState<NavigationCue?>(initialValue = null) {
        while (true) {
            // While navigation is disabled the cue is null, which hides the overlay. Otherwise the
            // navigation state's guidance is used, and the notification cue only when that
            // guidance is null.
            value = if (SessionManager.isNavigationEnabled()) {
                NavigationState.currentGuidance() ?: NavigationNotificationHandler.currentCue()
            } else {
                null
            }
            delay(500)
        }
    }
    Box(
        modifier = modifier
            .clip(CardShape)
            .background(Color(0xff1b2637)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The map preview fills the card, and everything else draws on top of it.
        MapPreviewView(Modifier.fillMaxSize())
        // The overlay needs an empty status and a cue whose state is 1. The message panel below
        // needs a non-empty status, so the two never show together.
        val activeCue = guidance?.takeIf { status.isEmpty() && it.state == 1 }
        if (activeCue != null) {
            MapGuidanceOverlay(activeCue, Modifier.fillMaxSize())
        }
        if (status != "") {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(18.dp))
                    .background(if (CarThemeState.dark) Color(0xdd10141f) else Color(0xeaf6faff))
                    .padding(all = 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = getNavigationIcon(),
                    contentDescription = null,
                    tint = CarAccent,
                    modifier = Modifier.size(40.dp),
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = status,
                    color = CarInk,
                    fontSize = 15.sp,
                )
            }
        }
    }
}

@Composable
private fun MapGuidanceOverlay(cue: NavigationCue, modifier: Modifier) {
    // The instruction panel and the bottom summary pill share this color.
    val panelColor = Color(0xeb152131)
    Box(
        modifier = modifier
            .padding(all = 14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 80.dp)
                .width(290.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(panelColor)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Maneuver codes mapped to arrow glyphs.
                val symbol = when (cue.maneuver) {
                    1 -> "↰"
                    2 -> "↱"
                    3 -> "↑"
                    4 -> "↶"
                    13, 49 -> "↖"
                    14, 50 -> "↗"
                    47 -> "↙"
                    48 -> "↘"
                    else -> ""
                }
                // An unlisted maneuver code gives an empty symbol, leaving only the distance and
                // instruction text.
                Text(
                    text = symbol,
                    color = White,
                    fontSize = 38.sp,
                    fontWeight = FontWeight.Medium,
                )
                Column {
                    // The distance line is left out when the cue has no distance.
                    cue.distanceMeters?.let { distance ->
                        Text(
                            text = formatMapDistance(distance.toLong()),
                            color = White,
                            fontSize = 25.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                        )
                    }
                    // When the instruction is blank, the next road name is shown instead, cut off
                    // with an ellipsis after two lines.
                    Text(
                        text = cue.instruction.ifBlank { cue.nextRoad },
                        color = White,
                        fontSize = 15.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            }
            val lanes = cue.lanes
            if (lanes.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    lanes.forEach { lane ->
                        val direction = lane.foregroundDirection ?: lane.direction
                        // A lane's foregroundDirection, when not null, is used instead of its
                        // direction. Recommended lanes are drawn green and the others faint white.
                        val symbol = mapLaneSymbol(direction)
                        val color = if (lane.recommended) Color(0xff73e8b4) else White.copy(alpha = 0.4f)
                        Text(
                            text = symbol,
                            modifier = Modifier.weight(1f),
                            color = color,
                            fontSize = when {
                                // More than six lanes shrink every lane symbol to 12 sp; each lane
                                // gets an equal share of the row width.
                                lanes.size > 6 -> 12
                                symbol.length > 1 -> 17
                                else -> 23
                            }.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
        // Null or blank parts are dropped, so the pill shows only what the cue carries, joined by
        // a middle dot, for example road · 剩余 1.5公里 · 12分钟.
        val summary = listOfNotNull(
            cue.currentRoad.takeIf { it.isNotBlank() },
            cue.remainingDistanceMeters?.let { "剩余 ${formatMapDistance(it.toLong())}" },
            cue.remainingTimeSeconds?.let {
                // Seconds are rounded up to whole minutes: 61 s gives 2 minutes, 3700 s gives 62
                // minutes shown as 1小时2分, and 0 s is raised to 1分钟.
                val minutes = (it.toLong() + 59) / 60
                if (minutes >= 60) "${minutes / 60}小时${minutes % 60}分" else "${minutes.coerceAtLeast(1)}分钟"
            },
        )
        // The pill is hidden entirely when the cue carries none of the three parts.
        if (summary.isNotEmpty()) {
            Text(
                text = summary.joinToString(" · "),
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .clip(RoundedCornerShape(14.dp))
                    .background(panelColor)
                    .padding(horizontal = 16.dp, vertical = 9.dp),
                color = White,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

private fun getNavigationIcon(): ImageVector = Icons.Rounded.Navigation

/** 距离文字：1 公里以内按米，以上按一位小数的公里，如 850米、1.5公里。 */
private fun formatMapDistance(meters: Long): String =
    if (meters < 1000) "${meters}米" else String.format(Locale.ROOT, "%.1f公里", meters / 1000.0)

/** 车道方向箭头，方向码与转向码同表；不认识的方向为空。 */
private fun mapLaneSymbol(direction: Int): String = when (direction) {
    1 -> "↰"
    2 -> "↱"
    3 -> "↑"
    4 -> "↶"
    else -> ""
}
