/*
 * Holds the app's dark and light colour tokens and provides them to the UI. AppColors.defaults is
 * the dark set, and lightVariant copies it with light colours. AppTheme picks dark or light from
 * ThemeMode, builds the tokens and a Material color scheme from the same values, and provides
 * both. The AppColors accessor functions and AppBackground then read whichever tokens are provided
 * closest above them in the composition.
 */
package app.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.prefs.ThemeMode

/**
 * 手机端界面的全部颜色。深色：深空背景 · 青色强调 · 玻璃卡片；浅色：浅灰背景 · 蓝色强调 · 白色圆角卡片。
 */
data class AppColorTokens(
    val isDark: Boolean,
    val background: Color,
    val backgroundGlow: Color,
    val accent: Color,
    val onAccent: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val outline: Color,
    val divider: Color,
    val danger: Color,
    val onDanger: Color,
    val warning: Color,
    val success: Color,
    val debug: Color,
    val surfaceVariant: Color,
    val buttonSurface: Color,
    /** Full-screen scrim behind dialogs. */
    val scrim: Color,
    val glass: GlassStyle,
)

/** How a glass panel is drawn: fill, border and the optional glow outline. */
data class GlassStyle(
    val background: Color,
    val borderColor: Color,
    val borderWidth: Dp,
    val cornerRadius: Dp,
    val glowColor: Color,
)

/** The dark tokens; the light ones are [lightVariant] of them. */
fun darkVariant(defaults: AppColorTokens): AppColorTokens = defaults

/**
 * Every field except onDanger is replaced here. onDanger keeps the dark set's white, so a token
 * added to AppColorTokens also needs a line here, or the light theme inherits its dark value.
 */
fun lightVariant(defaults: AppColorTokens): AppColorTokens = defaults.copy(
    isDark = false,
    background = Color(0xFFE8EEF6),
    backgroundGlow = Color(0xFFCFE4FA),
    accent = Color(0xFF2F80ED),
    onAccent = Color.White,
    textPrimary = Color(0xFF1F2A37),
    textSecondary = Color(0xFF64748B),
    outline = Color(0xFFCBD5E1),
    divider = Color(0xFFDCE3EC),
    danger = Color(0xFFDC2626),
    warning = Color(0xFFD97706),
    success = Color(0xFF16A34A),
    debug = Color(0xFF7C8BA1),
    surfaceVariant = Color(0xFFDCE8F5),
    buttonSurface = Color(0xFFF1F5F9),
    scrim = Color(0x66000000),
    glass = GlassStyle(
        background = Color(0xF7F7FBFE),
        borderColor = Color(0xFFE2E8F0),
        borderWidth = 1.dp,
        cornerRadius = 20.dp,
        glowColor = Color(0x332F80ED),
    ),
)

object AppColors {
    // @JvmField lets Java callers read this as a static field instead of going through a getter.
    @JvmField
    val defaults = AppColorTokens(
        isDark = true,
        background = Color(0xFF05050C),
        backgroundGlow = Color(0xFF25116A),
        accent = Color(0xFF22D3EE),
        onAccent = Color(0xFF05050C),
        textPrimary = Color(0xFFF5F5FA),
        textSecondary = Color(0xFFB4B5C5),
        outline = Color(0x33FFFFFF),
        divider = Color(0x22FFFFFF),
        danger = Color(0xFFF87171),
        onDanger = Color.White,
        warning = Color(0xFFFBBF24),
        success = Color(0xFF34D399),
        debug = Color(0xFF8B8CA0),
        surfaceVariant = Color(0xFF1B2637),
        buttonSurface = Color(0x1FFFFFFF),
        scrim = Color(0x99000000),
        glass = GlassStyle(
            background = Color(0xCC151426),
            borderColor = Color(0x26FFFFFF),
            borderWidth = 1.dp,
            cornerRadius = 20.dp,
            glowColor = Color(0x5522D3EE),
        ),
    )

    // Composition reads outside AppTheme get the dark defaults from this lambda. Because the local
    // is static, changing the provided tokens recomposes the whole provided subtree rather than
    // only the places that read it.
    @JvmField
    val LocalAppColors = staticCompositionLocalOf { defaults }

    // Each accessor resolves against the nearest provider, so it can only be called from a
    // composable.
    @Composable fun accent(): Color = LocalAppColors.current.accent
    @Composable fun textPrimary(): Color = LocalAppColors.current.textPrimary
    @Composable fun textSecondary(): Color = LocalAppColors.current.textSecondary
    @Composable fun outline(): Color = LocalAppColors.current.outline
    @Composable fun divider(): Color = LocalAppColors.current.divider
    @Composable fun danger(): Color = LocalAppColors.current.danger
    @Composable fun warning(): Color = LocalAppColors.current.warning
    @Composable fun success(): Color = LocalAppColors.current.success
    @Composable fun debug(): Color = LocalAppColors.current.debug
    @Composable fun surfaceVariant(): Color = LocalAppColors.current.surfaceVariant
    @Composable fun buttonSurface(): Color = LocalAppColors.current.buttonSurface
}

/**
 * 应用主题：按主题模式选深色或浅色，提供 [AppColors.LocalAppColors] 与对应的 Material 配色。
 */
@Composable
fun AppTheme(themeMode: ThemeMode, content: @Composable () -> Unit) {
    val dark = when (themeMode) {
        ThemeMode.System -> isSystemInDarkTheme()
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
    }
    // darkVariant returns the defaults unchanged, so the dark tokens and AppColors.defaults are
    // the same object.
    val tokens = if (dark) darkVariant(AppColors.defaults) else lightVariant(AppColors.defaults)
    // Both branches pass the same nine slots. Only the base scheme differs, so Material slots not
    // listed here keep the stock dark or light values.
    val scheme = if (dark) {
        darkColorScheme(
            primary = tokens.accent,
            onPrimary = tokens.onAccent,
            background = tokens.background,
            surface = tokens.glass.background,
            onBackground = tokens.textPrimary,
            onSurface = tokens.textPrimary,
            onSurfaceVariant = tokens.textSecondary,
            error = tokens.danger,
            outline = tokens.outline,
        )
    } else {
        lightColorScheme(
            primary = tokens.accent,
            onPrimary = tokens.onAccent,
            background = tokens.background,
            surface = tokens.glass.background,
            onBackground = tokens.textPrimary,
            onSurface = tokens.textPrimary,
            onSurfaceVariant = tokens.textSecondary,
            error = tokens.danger,
            outline = tokens.outline,
        )
    }
    // The tokens are provided around MaterialTheme so the content can read both the tokens and the
    // Material scheme.
    CompositionLocalProvider(AppColors.LocalAppColors provides tokens) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

/** The page background: the theme colour with a soft glow from the top. */
@Composable
fun AppBackground(modifier: Modifier?) {
    val tokens = AppColors.LocalAppColors.current
    // A null modifier starts from an empty Modifier. The solid background is drawn first, then a
    // gradient over it from the glow colour at 45% alpha at the top to transparent at the bottom.
    Box(
        (modifier ?: Modifier)
            .fillMaxSize()
            .background(tokens.background)
            .background(Brush.verticalGradient(listOf(tokens.backgroundGlow.copy(alpha = 0.45f), Color.Transparent))),
    )
}
