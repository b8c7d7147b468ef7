/*
 * Renders the music card of the car home screen from a NowPlaying snapshot and sends its taps to
 * MusicBridge. MusicCard uses the shared MusicUiState.appView flag to choose between the embedded
 * app panel and the normal card. The normal card stacks album art, a readability gradient, the app
 * chip, track text, progress, transport buttons and an optional app picker overlay. The picker is
 * local state: the app chip opens it, and one dismiss lambda closes it on back, scrim tap or entry
 * tap. MusicAppPanel scales touches on its TextureView to MusicBridge.viewW and viewH before
 * forwarding them, and PlayerButton and formatTime are helpers used only by the card.
 */
package io.github.alletro.carui

import android.view.MotionEvent
import android.view.TextureView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.OpenInFull
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import io.github.alletro.session.SessionManager

private val White = Color(0xFFF5F5FA)
private val CardShape = RoundedCornerShape(22.dp)

/**
 * All track data comes from playing, and only picker visibility is held here. The panel-or-card
 * choice lives in MusicUiState, outside this composable.
 */
@Composable
internal fun MusicCard(playing: NowPlaying, modifier: Modifier) {
    val context = LocalContext.current
    // The list is computed once per context and then reused, so the picker and the chip's enabled
    // state reflect the apps found at that time, not ones installed later.
    val installed = remember(context) { MusicApps.installed(context) }
    var showMusicAppPicker by remember { mutableStateOf(false) }
    // Attached to the app chip so that dismissPicker can give keyboard focus back to it.
    val appChipFocus = remember { FocusRequester() }
    val inputMode = LocalInputModeManager.current
    // Back press, scrim tap and choosing an entry all close the picker through this lambda. Focus
    // is requested only in keyboard input mode; in touch mode it is left as it is.
    val dismissPicker = {
        showMusicAppPicker = false
        // Hand keyboard focus back to the app chip that opened the picker
        if (inputMode.inputMode == InputMode.Keyboard) appChipFocus.requestFocus()
    }
    // Back is intercepted only while the picker is open; otherwise it goes to handlers further up.
    BackHandler(enabled = showMusicAppPicker, onBack = dismissPicker)
    // Keyed on packageName, so the icon is looked up again only when the playing app changes. A
    // null result makes the chip fall back to the note icon below.
    val appIcon = remember(playing.packageName) { MusicApps.iconFor(context, playing.packageName) }
    // dark drives every colour choice below: ink for primary text and icons, subtle for secondary
    // text, and disc for the picker sheet.
    val dark = CarThemeState.dark
    val ink = if (dark) White else Color(0xFF1B1730)
    val subtle = if (dark) White.copy(alpha = 0.65f) else Color(0xFF5F5870)
    val disc = Color(if (dark) 0xF21B1930 else 0xF7FFFFFF)
    Box(
        modifier
            .clip(CardShape)
            .background(
                Brush.verticalGradient(
                    if (dark) {
                        listOf(Color(0xFF484265), Color(0xFF25203A), Color(0xFF171623))
                    } else {
                        listOf(Color(0xFFD6E5F5), Color(0xFFF1F7FE), Color(0xFFE4EFFA))
                    },
                ),
            ),
    ) {
        // When appView is set, the whole card content is replaced by the panel. Its close callback
        // clears the flag, which brings the normal card back on the next recomposition.
        if (MusicUiState.appView) {
            MusicAppPanel(Modifier.fillMaxSize()) { MusicUiState.appView = false }
        } else {
            // With no albumArt, no image is drawn and the card's own gradient background shows
            // through.
            playing.albumArt?.let { artBitmap ->
                Image(
                    bitmap = artBitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // Drawn after the art and before the text, this overlay runs from almost clear at the
            // top to mostly opaque at the bottom, where the title and controls sit. It is black in
            // the dark theme and pale in the light one.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            if (dark) {
                                listOf(
                                    Color.Black.copy(alpha = 0.02f),
                                    Color.Black.copy(alpha = 0.12f),
                                    Color.Black.copy(alpha = 0.72f),
                                    Color.Black.copy(alpha = 0.85f),
                                )
                            } else {
                                listOf(
                                    Color(0xFFF2F7FD).copy(alpha = 0.10f),
                                    Color(0xFFF2F7FD).copy(alpha = 0.32f),
                                    Color(0xFFF2F7FD).copy(alpha = 0.86f),
                                    Color(0xFFF2F7FD).copy(alpha = 0.95f),
                                )
                            },
                        ),
                    ),
            )
            // The flag is true when a package name is known, and only then is the button that
            // opens the panel shown.
            val noMusicAppLabel = playing.packageName.isNotBlank()
            if (noMusicAppLabel) {
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 10.dp, end = 10.dp)
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(ink.copy(alpha = 0.10f))
                        .clickable(onClickLabel = "在卡片里操作音乐 App") {
                            // Setting the shared flag switches this card to MusicAppPanel on the
                            // next recomposition.
                            MusicUiState.appView = true
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.OpenInFull,
                        contentDescription = "在卡片里打开音乐 App",
                        modifier = Modifier.size(18.dp),
                        tint = ink.copy(alpha = 0.85f),
                    )
                }
            }
            // The chip sits at the top; the weight spacer further down pushes everything after it
            // to the bottom of the card.
            Column(Modifier.fillMaxSize().padding(18.dp)) {
                // The chip opens the picker only when at least one music app was found. With an
                // empty list it is still shown but cannot be clicked.
                Row(
                    Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .width(150.dp)
                        .focusRequester(appChipFocus)
                        .clickable(enabled = installed.isNotEmpty()) { showMusicAppPicker = true }
                        .padding(4.dp, 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(White.copy(alpha = 0.92f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // appIcon is null when no icon was found for the package, and the note
                        // icon is drawn instead.
                        if (appIcon != null) {
                            Image(
                                bitmap = appIcon.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize().clip(CircleShape),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Rounded.MusicNote,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = Color(0xFF7461D9),
                            )
                        }
                    }
                    Spacer(Modifier.width(8.dp))
                    // A blank appLabel shows "音乐" instead.
                    Text(
                        playing.appLabel.ifBlank { "音乐" },
                        color = ink.copy(alpha = 0.85f),
                        fontSize = 12.sp,
                    )
                    // Takes the leftover width of the 150 dp chip, so the playing indicator sits
                    // at its right end.
                    Spacer(Modifier.weight(1f))
                    // The equaliser icon appears only while playback is running.
                    if (playing.playing) {
                        Icon(
                            imageVector = Icons.Rounded.GraphicEq,
                            contentDescription = "正在播放",
                            modifier = Modifier.size(22.dp),
                            tint = ink,
                        )
                    }
                }
                // Takes all free height, so the title, progress and buttons stay at the bottom of
                // the card whatever its size.
                Spacer(Modifier.weight(1f))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // The weight(1f) column plus the one-line ellipsis keep a long title from
                        // pushing the like button out of the row.
                        Text(
                            text = playing.title.ifBlank { "听点喜欢的" },
                            color = ink,
                            fontSize = 21.sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        Spacer(Modifier.height(4.dp))
                        // A blank artist shows "选择一首音乐" when a session is available and "连接你的音乐"
                        // when none is.
                        Text(
                            text = playing.artist.ifBlank { if (playing.available) "选择一首音乐" else "连接你的音乐" },
                            color = subtle,
                            fontSize = 13.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    // Disabled when canLike is false, in which case PlayerButton fades it. Its
                    // icon, label and colour all follow liked.
                    PlayerButton(
                        icon = if (playing.liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                        contentDescription = if (playing.liked) "取消喜欢" else "喜欢",
                        size = 26,
                        tint = if (playing.liked) Color(0xFFE65E79) else ink,
                        enabled = playing.canLike,
                        containerSize = 44,
                    ) { MusicBridge.toggleFavorite() }
                }
                Spacer(Modifier.height(16.dp))
                // Progress and transport controls appear only with an available session; otherwise
                // the connect prompt is shown.
                if (playing.available) {
                    // Example: position 90000 with duration 180000 gives 0.5. A position past the
                    // duration clamps to 1, and a duration of 0 or less gives 0 without dividing.
                    val progress = if (playing.durationMs > 0) (playing.positionMs.toFloat() / playing.durationMs).coerceIn(0f, 1f) else 0f
                    // The faint track is drawn at full width first, and the filled part is drawn
                    // over it at width times progress. A corner radius of half the height rounds
                    // both ends.
                    Canvas(Modifier.fillMaxWidth().height(4.dp)) {
                        val radius = CornerRadius(size.height / 2)
                        drawRoundRect(ink.copy(alpha = 0.22f), cornerRadius = radius)
                        drawRoundRect(ink, size = Size(size.width * progress, size.height), cornerRadius = radius)
                    }
                    // SpaceBetween puts elapsed time at the left edge and total time at the right.
                    Row(Modifier.fillMaxWidth().padding(top = 7.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(
                            formatTime(playing.positionMs),
                            color = subtle.copy(alpha = 0.70f),
                            fontSize = 10.sp,
                        )
                        Text(
                            formatTime(playing.durationMs),
                            color = subtle.copy(alpha = 0.70f),
                            fontSize = 10.sp,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        PlayerButton(
                            icon = Icons.Rounded.SkipPrevious,
                            contentDescription = "上一首",
                            size = 31,
                            tint = ink,
                            containerSize = 44,
                        ) { MusicBridge.previous() }
                        // The centre button is larger (52 dp container) and calls playPause in
                        // both states; only its icon and label follow playing.
                        PlayerButton(
                            icon = if (playing.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                            contentDescription = if (playing.playing) "暂停" else "播放",
                            size = 40,
                            tint = ink,
                            containerSize = 52,
                        ) { MusicBridge.playPause() }
                        PlayerButton(
                            icon = Icons.Rounded.SkipNext,
                            contentDescription = "下一首",
                            size = 31,
                            tint = ink,
                            containerSize = 44,
                        ) { MusicBridge.next() }
                    }
                } else {
                    Text(
                        text = "在手机上播放音乐，即可在这里控制",
                        color = subtle,
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    // When no music app is installed, firstInstalledPackage returns null and the
                    // tap does nothing.
                    TextButton(
                        onClick = {
                            val installedPackage = MusicApps.firstInstalledPackage(context)
                            if (installedPackage != null) {
                                MusicBridge.selectPackage(context, installedPackage)
                            }
                        },
                    ) {
                        Text("连接音乐", color = ink, fontSize = 15.sp)
                    }
                }
            }
            // Placed after the card content inside the Box, so the scrim and sheet draw on top of
            // it.
            if (showMusicAppPicker) {
                // One requester per installed entry, in the same order and recreated only when the
                // list changes, so index i always matches installed[i].
                val optionFocusRequesters = remember(installed) { installed.map { FocusRequester() } }
                // With key input, start on the entry of the app that is playing now
                LaunchedEffect(inputMode.inputMode) {
                    if (inputMode.inputMode == InputMode.Keyboard) {
                        // Example: if the playing app is the third entry, current is 2 and that
                        // row gets focus. When it is not found, current is -1 and the first row is
                        // used. getOrNull returns null for an empty list, so nothing is requested.
                        // Keyed on the input mode, the effect runs again if keyboard mode starts
                        // while the picker is open.
                        val current = installed.indexOfFirst { it.packageName == playing.packageName }
                        optionFocusRequesters.getOrNull(if (current >= 0) current else 0)?.requestFocus()
                    }
                }
                // The scrim covers the whole card, so a tap outside the sheet closes the picker.
                // The sheet is drawn after it, so taps on the sheet reach its rows instead.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.45f))
                        .clickable(onClick = dismissPicker),
                )
                Column(
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(18.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(disc)
                        .padding(vertical = 8.dp),
                ) {
                    Text("切换音乐应用", Modifier.padding(16.dp, 8.dp), color = subtle, fontSize = 12.sp)
                    installed.forEachIndexed { index, entry ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .focusRequester(optionFocusRequesters[index])
                                // Up and down move between the neighbouring entries
                                .focusProperties {
                                    // The first row sets no up target and the last row no down
                                    // target; those directions keep the default focus behaviour.
                                    if (index > 0) up = optionFocusRequesters[index - 1]
                                    if (index < optionFocusRequesters.lastIndex) down = optionFocusRequesters[index + 1]
                                }
                                .clickable {
                                    // The picker is closed, and focus moved back to the chip,
                                    // before the chosen package is passed to MusicBridge.
                                    dismissPicker()
                                    MusicBridge.selectPackage(context, entry.packageName)
                                }
                                .padding(16.dp, 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (entry.icon != null) {
                                Image(
                                    bitmap = entry.icon.asImageBitmap(),
                                    contentDescription = null,
                                    modifier = Modifier.size(28.dp).clip(CircleShape),
                                    contentScale = ContentScale.Crop,
                                )
                            } else {
                                Icon(
                                    imageVector = Icons.Rounded.MusicNote,
                                    contentDescription = null,
                                    modifier = Modifier.size(24.dp),
                                    tint = ink,
                                )
                            }
                            Spacer(Modifier.width(12.dp))
                            Text(
                                text = entry.label,
                                modifier = Modifier.weight(1f),
                                color = ink,
                                fontSize = 15.sp,
                            )
                            // The check mark marks the entry whose package matches the app that is
                            // playing now.
                            if (entry.packageName == playing.packageName) {
                                Icon(
                                    imageVector = Icons.Rounded.Check,
                                    contentDescription = "当前",
                                    modifier = Modifier.size(18.dp),
                                    tint = Color(0xFF6EE7B7),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 播放控制按钮：[containerSize] 的圆形点击区里画 [size] 的图标；禁用时图标淡显。 */
@Composable
private fun PlayerButton(
    icon: ImageVector,
    contentDescription: String,
    size: Int,
    tint: Color,
    enabled: Boolean = true,
    containerSize: Int,
    onClick: () -> Unit,
) {
    // clip comes before clickable, so the press indication is drawn inside the circle. Both sizes
    // are dp values taken from plain Int arguments.
    Box(
        Modifier
            .size(containerSize.dp)
            .clip(CircleShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription, Modifier.size(size.dp), tint = if (enabled) tint else tint.copy(alpha = 0.35f))
    }
}

/** 播放时间 m:ss，如 185000 ms 为 3:05；负数按 0。 */
private fun formatTime(ms: Long): String {
    // Division truncates and minutes never wrap into hours: 59999 ms shows 0:59, and 3600000 ms
    // shows 60:00.
    val seconds = ms.coerceAtLeast(0) / 1000
    return "%d:%02d".format(seconds / 60, seconds % 60)
}

// ── Music App Panel ──

@Composable
private fun MusicAppPanel(modifier: Modifier, onClose: () -> Unit) {
    // The black background shows wherever the TextureView has no frame yet.
    Box(modifier.background(Color.Black)) {
        // TextureView showing the music app's video; touches are scaled to the remote view size
        AndroidView(
            factory = { ctx ->
                TextureView(ctx).apply {
                    setOnTouchListener { v, event ->
                        val vw = v.width; val vh = v.height
                        // Before layout the view can have zero width or height. Such events are
                        // skipped, which also avoids dividing by zero, but they are still consumed
                        // below.
                        if (vw > 0 && vh > 0) {
                            // Scales view pixels to the remote size. Example: a 400x300 view with
                            // viewW 1200 and viewH 900 maps a touch at (100, 150) to (300, 450).
                            val dx = (event.x / vw * MusicBridge.viewW).toInt()
                            val dy = (event.y / vh * MusicBridge.viewH).toInt()
                            // Down maps to 0, up to 1 and move to 2. Cancel is sent as 1, so the
                            // remote gesture still ends. Any other action, such as an extra
                            // pointer, maps to -1 and is dropped.
                            val a = when (event.actionMasked) { MotionEvent.ACTION_DOWN -> 0; MotionEvent.ACTION_UP -> 1; MotionEvent.ACTION_MOVE -> 2; MotionEvent.ACTION_CANCEL -> 1; else -> -1 }
                            if (a >= 0) {
                                // Only the down event of each gesture is logged, to keep move
                                // events out of the log.
                                if (event.actionMasked == MotionEvent.ACTION_DOWN) SessionManager.logDebug("MUSIC-TOUCH: v=(${event.x.toInt()},${event.y.toInt()}) view=${vw}x${vh} d=($dx,$dy)")
                                MusicBridge.touch(a, dx, dy)
                            }
                        }
                        // Returning true consumes every event, dropped ones included, so this view
                        // keeps receiving the rest of the gesture.
                        true
                    }
                    // The factory runs when AndroidView creates the view, so the touch and surface
                    // listeners are installed once per view instance.
                    surfaceTextureListener = MusicPanelSurfaceListener()
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        // Close tile — overlaid at bottom-right
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .padding(10.dp)
                .size(38.dp)
                .clip(CircleShape)
                .background(Color(0xCC1B1930))
                .clickable(onClickLabel = "关闭音乐 App 视图") {
                    // The bridge is told to hide first; then onClose clears appView so the card
                    // view returns.
                    MusicBridge.hideFromView()
                    onClose()
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Default.Close, "关闭", Modifier.size(20.dp), White)
        }
    }
}
