/*
 * Reusable Compose widgets for the phone UI, all coloured from AppColors and its LocalAppColors
 * theme values. glassPanel is the rounded container the other pieces sit in. cardButton and
 * HapticPill are the two button styles. PermissionRow and panelMessage are built from HapticPill.
 * The settings rows share rowTexts for their left-hand text column. ActionRow only delegates to
 * navigationRow, so the two rows look and behave the same.
 */
package app.bluetooth

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.theme.AppColors

/** Shared widgets of the phone UI; callers reach them as CarComponents.x. */
object CarComponents {

// Bottom edge colour of the panel border in dark mode.
val BorderColor = Color(0x337C4DFF)

/**
 * In dark mode the border gradient runs from translucent accent at the top, through
 * glass.borderColor, to BorderColor at the bottom. In light mode all three stops are
 * glass.borderColor, which gives a flat border.
 */
@Composable
fun glassPanel(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = AppColors.LocalAppColors.current.glass.cornerRadius,
    glow: Boolean = false,
    glowColor: Color = AppColors.LocalAppColors.current.glass.glowColor,
    contentPadding: PaddingValues = PaddingValues(20.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    val glass = AppColors.LocalAppColors.current.glass
    val isDark = AppColors.LocalAppColors.current.isDark
    val accent = AppColors.accent()
    val shape = RoundedCornerShape(cornerRadius)
    // Keyed on all four inputs, so the brush is rebuilt only when the theme, accent or radius
    // changes.
    val borderBrush = remember(glass, cornerRadius, accent, isDark) {
        Brush.verticalGradient(
            listOf(
                if (isDark) accent.copy(alpha = 0.28f) else glass.borderColor,
                glass.borderColor,
                if (isDark) BorderColor else glass.borderColor,
            ),
        )
    }
    // One Paint is kept for the life of the composable. Its colour is reassigned on every draw, so
    // a new glowColor still shows without a new Paint.
    val glowPaint = remember {
        Paint().apply {
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }
    }
    // The glow outline is only drawn in dark mode.
    var glowModifier: Modifier = Modifier
    // Both conditions are required: with glow set in light mode, glowModifier stays empty.
    if (glow && isDark) {
        glowModifier = glowModifier.drawBehind {
            val radius = cornerRadius.toPx()
            glowPaint.color = glowColor.toArgb()
            drawIntoCanvas { canvas ->
                canvas.nativeCanvas.drawRoundRect(
                    0f,
                    0f,
                    size.width,
                    size.height,
                    radius,
                    radius,
                    glowPaint,
                )
            }
        }
    }
    // The modifier order matters. The glow comes before clip, so its outline is drawn at full size
    // and is not cut off. The light-mode 1dp shadow uses clip = false, so it falls outside the
    // shape. The background and border are applied after clip. Padding comes last, so the content
    // sits inside the border.
    Column(
        modifier = modifier
            .then(glowModifier)
            .shadow(elevation = if (isDark) 0.dp else 1.dp, shape = shape, clip = false)
            .clip(shape)
            .background(glass.background)
            .border(glass.borderWidth, borderBrush, shape)
            .padding(contentPadding),
    ) {
        content()
    }
}

/**
 * Section heading in accent at 85% alpha, nudged 4dp right and down.
 */
@Composable
fun caption(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelLarge,
        color = AppColors.accent().copy(alpha = 0.85f),
        modifier = modifier.padding(start = 4.dp, top = 4.dp),
    )
}

/**
 * modifier has no default, so every caller must pass one. With contentColor left Unspecified, a
 * primary button uses onAccent for its text and icon, and a secondary button uses color. For
 * example, primary = false with color = red gives red text.
 */
@Composable
fun cardButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean = true,
    primary: Boolean = true,
    color: Color = AppColors.accent(),
    contentColor: Color = Color.Unspecified,
    borderColor: Color = AppColors.accent(),
    icon: ImageVector? = null,
    horizontalPadding: Dp = 20.dp,
) {
    val shape = CircleShape
    val resolvedColor = if (contentColor == Color.Unspecified) {
        if (primary) AppColors.LocalAppColors.current.onAccent else color
    } else {
        contentColor
    }
    // When disabled, text and icon drop to 40% alpha. The border keeps its own alpha scaled by
    // 0.4, so a border at alpha 0.5 becomes 0.2.
    val tint = resolvedColor.copy(alpha = if (enabled) 1f else 0.4f)
    val border = borderColor.copy(alpha = if (!enabled) borderColor.alpha * 0.4f else borderColor.alpha)
    // Only primary buttons get a fill: a gradient from color to the same colour at 82% alpha.
    // Secondary buttons stay transparent.
    val background = if (primary) {
        Modifier.background(Brush.linearGradient(listOf(color, color.copy(alpha = 0.82f))))
    } else {
        Modifier
    }
    // For a primary button the border gradient starts fully transparent and ends at the border
    // colour. A secondary button gets a solid border, because both stops keep full alpha. clip
    // comes before clickable, so the ripple stays inside the pill. Padding comes after clickable,
    // so the padded area also takes taps.
    Row(
        modifier = modifier
            .heightIn(min = 52.dp)
            .clip(shape)
            .then(background)
            .border(
                width = 1.dp,
                brush = Brush.linearGradient(
                    listOf(border.copy(alpha = border.alpha * (if (primary) 0f else 1f)), border),
                ),
                shape = shape,
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = horizontalPadding),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and its 8dp gap are laid out only when an icon is given, so a text-only button
        // stays centred.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = tint,
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text = text,
            color = tint,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * The radius is half of dotSize, so the circle exactly fills the square canvas; the 8dp default
 * gives a 4dp radius.
 */
@Composable
fun statusDot(color: Color, modifier: Modifier = Modifier, dotSize: Dp = 8.dp) {
    Canvas(modifier = modifier.size(dotSize)) {
        drawCircle(color = color, radius = dotSize.toPx() / 2f)
    }
}

/** Pill-shaped button that gives a light haptic tick on tap; [selected] fills it with the border colour. */
@Composable
fun HapticPill(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    contentColor: Color = AppColors.accent(),
    borderColor: Color = AppColors.accent(),
) {
    // Read during composition because a CompositionLocal cannot be read inside the click lambda.
    val haptic = LocalHapticFeedback.current
    Row(
        modifier = modifier
            .clip(CircleShape)
            .then(if (selected) Modifier.background(borderColor) else Modifier)
            .border(1.dp, borderColor, CircleShape)
            .clickable {
                // The haptic tick fires before onClick, so the user still feels it if onClick
                // navigates away or removes this pill.
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                onClick()
            }
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = text, color = contentColor, maxLines = 1, style = MaterialTheme.typography.labelLarge)
    }
}

/** Title and subtitle on the left, taking the width left by [trailing]. */
@Composable
private fun RowScope.rowTexts(title: String, subtitle: String?) {
    // weight(1f) lets the text column take whatever width the trailing switch, check or chevron
    // leaves.
    Column(Modifier.weight(1f)) {
        Text(text = title, color = AppColors.textPrimary(), style = MaterialTheme.typography.titleSmall)
        // A null or empty subtitle adds no second Text, so the row shrinks to the title alone.
        if (!subtitle.isNullOrEmpty()) {
            Text(text = subtitle, color = AppColors.textSecondary(), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** One permission: granted shows a check, otherwise a grant pill (accent for required, muted for optional). */
@Composable
fun PermissionRow(title: String, subtitle: String, granted: Boolean, required: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        rowTexts(title, subtitle)
        Spacer(Modifier.width(12.dp))
        if (granted) {
            // Once the permission is granted, the check replaces the pill, so the row has no tap
            // target.
            Icon(Icons.Rounded.CheckCircle, contentDescription = "已授权", tint = AppColors.success(), modifier = Modifier.size(22.dp))
        } else {
            val color = if (required) AppColors.accent() else AppColors.textSecondary()
            // The pill is never selected here, so it stays unfilled. Its border is the text colour
            // at 60% alpha: accent for required permissions, secondary text colour for optional
            // ones.
            HapticPill("授权", onClick, Modifier.height(36.dp), false, color, color.copy(alpha = 0.6f))
        }
    }
}

/** A row whose state the app cannot read back: tapping it opens the page that changes it. */
@Composable
fun ActionRow(title: String, subtitle: String, onClick: () -> Unit) {
    // Identical to navigationRow except that subtitle cannot be null.
    navigationRow(title, subtitle, onClick)
}

/** Settings row with a chevron that opens a page or category. */
@Composable
fun navigationRow(title: String, subtitle: String?, onClick: () -> Unit) {
    // The clickable comes before the padding, so the 12dp above and below the text also take taps.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        rowTexts(title, subtitle)
        Icon(
            Icons.AutoMirrored.Rounded.KeyboardArrowRight,
            contentDescription = null,
            tint = AppColors.textSecondary(),
            modifier = Modifier.size(20.dp),
        )
    }
}

/** Settings row with a switch; the whole row toggles it. */
@Composable
fun switchRow(title: String, subtitle: String?, checked: Boolean, onChange: (Boolean) -> Unit, enabled: Boolean = true) {
    // Both the row and the Switch report the new value through onChange. The row passes !checked,
    // so a tap on an unchecked row sends true. When enabled is false, both the row and the switch
    // ignore taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled) { onChange(!checked) }
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        rowTexts(title, subtitle)
        Spacer(Modifier.width(12.dp))
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = AppColors.accent()),
        )
    }
}

/** Body of the message dialog: the text, then 取消 / 确定. */
@Composable
fun panelMessage(text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    Text(text = text, color = AppColors.textPrimary(), style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(20.dp))
    // The leading weighted Spacer takes the free width, which pushes both pills to the right edge.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Spacer(Modifier.weight(1f))
        // The dismiss pill is unselected, so it shows only an outline border with secondary text.
        HapticPill("取消", onDismiss, Modifier.height(44.dp), false, AppColors.textSecondary(), AppColors.outline())
        Spacer(Modifier.width(12.dp))
        // The confirm pill is selected, so it is filled with accent, and onAccent keeps its text
        // readable on that fill.
        HapticPill("确定", onConfirm, Modifier.height(44.dp), true, AppColors.LocalAppColors.current.onAccent, AppColors.accent())
    }
}
}
