package io.github.alletro.carui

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
import androidx.compose.material.icons.rounded.OpenInFull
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
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val White = Color(0xFFF5F5FA)
private val CardShape = RoundedCornerShape(22.dp)

@Composable
private fun MusicCard(playing: NowPlaying, modifier: Modifier) {
    val context = LocalContext.current
    // The installed list is read once per context and is not refreshed while the card stays
    // composed. An empty list disables the app chip, so the picker is never opened from it with
    // nothing to show.
    val installed = remember(context) { MusicApps.installed(context) }
    var showMusicAppPicker by remember { mutableStateOf(false) }
    val appChipFocus = remember { FocusRequester() }
    val inputMode = LocalInputModeManager.current
    val dismissPicker = {
        showMusicAppPicker = false
        // Hand keyboard focus back to the app chip that opened the picker
        if (inputMode.inputMode == InputMode.Keyboard) appChipFocus.requestFocus()
    }
    // Back is intercepted only while the picker is open, so it closes the picker instead of
    // leaving the screen, and focus goes back to the chip as in a tap outside.
    BackHandler(enabled = showMusicAppPicker, onBack = dismissPicker)
    // The icon lookup runs again only when the playing package changes, not on every position or
    // title update.
    val appIcon = remember(playing.packageName) { MusicApps.iconFor(context, playing.packageName) }
    val dark = CarThemeState.dark
    val ink = if (dark) White else Color(0xFF1B1730)
    val subtle = if (dark) White.copy(alpha = 0.65f) else Color(0xFF5F5870)
    // This is the picker panel's fill; its alpha is close to opaque so the card behind barely
    // shows through.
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
        // While the app view is on, the panel replaces all of the card's content below; its
        // callback is the only place here that turns app view off again.
        if (MusicUiState.appView) {
            MusicAppPanel(Modifier.fillMaxSize()) { MusicUiState.appView = false }
        } else {
            playing.albumArt?.let { artBitmap ->
                Image(
                    bitmap = artBitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // This overlay sits above the album art and fades towards the bottom (alpha 0.85 dark,
            // 0.95 light), where the title and controls are drawn, so text stays readable on any
            // cover.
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
            // The expand button appears only when the playing package name is non-blank.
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
            Column(Modifier.fillMaxSize().padding(18.dp)) {
                // The focus requester must sit on this chip because dismissPicker sends keyboard
                // focus back here.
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
                        // When no icon can be found for the playing package, a generic vector is
                        // drawn instead.
                        if (appIcon != null) {
                            Image(
                                bitmap = appIcon.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize().clip(CircleShape),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            Icon(
                                imageVector = U1.a_2.G(),
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = Color(0xFF7461D9),
                            )
                        }
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(
                        playing.appLabel.ifBlank { "音乐" },
                        color = ink.copy(alpha = 0.85f),
                        fontSize = 12.sp,
                    )
                    // This weight pushes the playing indicator to the right end of the 150dp chip.
                    Spacer(Modifier.weight(1f))
                    if (playing.playing) {
                        Icon(
                            imageVector = G1.o_2.s(),
                            contentDescription = "正在播放",
                            modifier = Modifier.size(22.dp),
                            tint = ink,
                        )
                    }
                }
                // This weight takes all free height, pinning the title, progress and controls to
                // the bottom of the card.
                Spacer(Modifier.weight(1f))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            text = playing.title.ifBlank { "听点喜欢的" },
                            color = ink,
                            fontSize = 21.sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = playing.artist.ifBlank { if (playing.available) "选择一首音乐" else "连接你的音乐" },
                            color = subtle,
                            fontSize = 13.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    // The like action is sent only when canLike is true; otherwise the button is
                    // disabled.
                    PlayerButton(
                        icon = if (playing.liked) a.a_2.E() else U1.a_2.E(),
                        contentDescription = if (playing.liked) "取消喜欢" else "喜欢",
                        size = 26,
                        tint = if (playing.liked) Color(0xFFE65E79) else ink,
                        enabled = playing.canLike,
                        containerSize = 44,
                    ) { CarFeatureGateway.orderLikeCurrentMusic() }
                }
                Spacer(Modifier.height(16.dp))
                if (playing.available) {
                    // A zero or negative duration gives 0 instead of dividing by it, and the clamp
                    // stops a position past the end from overdrawing. For example, 90000 ms of
                    // 180000 ms gives 0.5, which fills half the bar.
                    val progress = if (playing.durationMs > 0) (playing.positionMs.toFloat() / playing.durationMs).coerceIn(0f, 1f) else 0f
                    Canvas(Modifier.fillMaxWidth().height(4.dp)) {
                        // Half the bar height as the radius gives both ends fully round caps.
                        val radius = CornerRadius(size.height / 2)
                        // The faint track is drawn first and the filled part over it; swapping the
                        // two would hide the progress.
                        drawRoundRect(ink.copy(alpha = 0.22f), cornerRadius = radius)
                        drawRoundRect(ink, size = Size(size.width * progress, size.height), cornerRadius = radius)
                    }
                    Row(Modifier.fillMaxWidth().padding(top = 7.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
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
                            icon = G1.o_2.x(),
                            contentDescription = "上一首",
                            size = 31,
                            tint = ink,
                            containerSize = 44,
                        ) { CarFeatureGateway.orderPreviousMusic() }
                        PlayerButton(
                            icon = if (playing.playing) U1.a_2.H() else a.a_2.H(),
                            contentDescription = if (playing.playing) "暂停" else "播放",
                            size = 40,
                            tint = ink,
                            containerSize = 52,
                        ) { CarFeatureGateway.orderPauseMusic() }
                        PlayerButton(
                            icon = a.a_2.I(),
                            contentDescription = "下一首",
                            size = 31,
                            tint = ink,
                            containerSize = 44,
                        ) { CarFeatureGateway.orderNextMusic() }
                    }
                } else {
                    Text(
                        text = "在手机上播放音乐，即可在这里控制",
                        color = subtle,
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    // When no music app is installed, firstInstalledPackage returns null and the
                    // tap does nothing after the timer reset.
                    TextButton(
                        onClick = {
                            resetDrivingActivityTimer()
                            val installedPackage = MusicApps.firstInstalledPackage(context)
                            if (installedPackage != null) {
                                resetDrivingActivityTimer()
                                // The package is stored before the order is sent.
                                CarUiState.pendingMusicPackage = installedPackage
                                CarFeatureGateway.orderManageMessage(context, "打开音乐页面")
                            }
                        },
                    ) {
                        Text("连接音乐", color = ink, fontSize = 15.sp)
                    }
                }
            }
            // The picker is composed last inside the Box, so it is drawn above the whole card.
            if (showMusicAppPicker) {
                // There is one requester per installed entry, rebuilt whenever the list changes,
                // so index i always matches installed[i].
                val optionFocusRequesters = remember(installed) { installed.map { FocusRequester() } }
                // With key input, start on the entry of the app that is playing now
                LaunchedEffect(inputMode.inputMode) {
                    if (inputMode.inputMode == InputMode.Keyboard) {
                        val current = installed.indexOfFirst { it.packageName == playing.packageName }
                        optionFocusRequesters.getOrNull(if (current >= 0) current else 0)?.requestFocus()
                    }
                }
                // The scrim covers the card and closes the picker on any tap outside the panel.
                // The panel is drawn after it, so taps on entries reach the entries.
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
                                    // The first entry gets no up target and the last no down
                                    // target, so at the ends the default focus search applies.
                                    if (index > 0) up = optionFocusRequesters[index - 1]
                                    if (index < optionFocusRequesters.lastIndex) down = optionFocusRequesters[index + 1]
                                }
                                .clickable {
                                    // The picker is dismissed before the switch is launched, so
                                    // focus is handed back to the chip first.
                                    dismissPicker()
                                    context.launchOrderedMessage(CarOrderedAction.switchMusic(entry.packageName))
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
                                    imageVector = U1.a_2.G(),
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
                            // The check mark marks the entry whose package matches the one playing
                            // now.
                            if (entry.packageName == playing.packageName) {
                                Icon(
                                    imageVector = U1.a_2.B(),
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
