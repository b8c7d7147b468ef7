package io.github.alletro.carui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.alletro.session.SessionManager
import kotlinx.coroutines.delay

private val CardShape = RoundedCornerShape(22.dp)

private val White = Color(0xfff5f5fa)

@Composable
private fun MapCard(modifier: Modifier) {
    val status by collectWhileStarted(MapPreview.status)
    // Polls the current guidance cue twice a second while navigation is available.
    val guidance by produceState<NavigationCue?>(initialValue = null) {
        // produceState cancels this loop when MapCard leaves composition, so it needs no exit
        // condition.
        while (true) {
            value = if (SessionManager.hasNavigation()) {
                // The guidance from NavigationState is used first. The notification cue is read
                // only when that returns null.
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
        MapPreviewView(Modifier.fillMaxSize())
        // The guidance overlay needs an empty status and a cue whose state is 1, so a status
        // message always hides the overlay.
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
                    tint = carAccent,
                    modifier = Modifier.size(40.dp),
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = status,
                    color = carInk,
                    fontSize = 15.sp,
                )
            }
        }
    }
}

@Composable
private fun MapGuidanceOverlay(cue: NavigationCue, modifier: Modifier) {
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
                // Maneuver codes not listed above give an empty string, but the Text still takes
                // its slot in the spaced row.
                Text(
                    text = symbol,
                    color = White,
                    fontSize = 38.sp,
                    fontWeight = FontWeight.Medium,
                )
                Column {
                    cue.distanceMeters?.let { distance ->
                        Text(
                            text = formatMapDistance(distance.toLong()),
                            color = White,
                            fontSize = 25.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                        )
                    }
                    // Falls back to the next road name when the instruction is blank. It can still
                    // be empty if both are blank.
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
                        val symbol = mapLaneSymbol(direction)
                        // Recommended lanes are highlighted. All other lanes are dimmed to 40%
                        // white.
                        val color = if (lane.recommended) Color(0xff73e8b4) else White.copy(alpha = 0.4f)
                        Text(
                            text = symbol,
                            modifier = Modifier.weight(1f),
                            color = color,
                            fontSize = when {
                                // More than six lanes always use the smallest size, whatever the
                                // symbol length. Otherwise multi-character symbols get a smaller
                                // size than single glyphs.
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
        // A blank road name or a null distance or time is dropped, and the bar is hidden when none
        // is left.
        val summary = listOfNotNull(
            cue.currentRoad.takeIf { it.isNotBlank() },
            cue.remainingDistanceMeters?.let { "剩余 ${formatMapDistance(it.toLong())}" },
            cue.remainingTimeSeconds?.let {
                // Rounds seconds up to whole minutes: 61 s gives 2 min, and 3600 s gives 60 min,
                // shown as "1小时0分". Zero seconds gives 0 minutes, which coerceAtLeast turns into
                // "1分钟", so the label never shows zero.
                val minutes = (it.toLong() + 59) / 60
                if (minutes >= 60) "${minutes / 60}小时${minutes % 60}分" else "${minutes.coerceAtLeast(1)}分钟"
            },
        )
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
