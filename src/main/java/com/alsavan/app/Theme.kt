/*
 * Supplies the app's Material 3 theme. AubTheme uses one darkTheme flag to pick both a private
 * AubPalette and a matching Material color scheme. It publishes the palette through
 * LocalAubPalette and wraps content in MaterialTheme with one shape set that does not change with
 * the theme. The default factory of LocalAubPalette only runs when there is no provider, so code
 * outside AubTheme gets LightPalette, which is declared later in the file but is initialised by
 * then.
 */
package com.alsavan.app

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// AUB：Material 3 主题适配层
// 色彩先取 Material 官方语义角色，再用 AUB 深/浅两套色覆盖。主题切换只动色彩，不动组件。
// primary 在深/浅主题下相同。

val LocalAubPalette = staticCompositionLocalOf { LightPalette }

/**
 * Differs from LightPalette only in isDark and the field, fieldFocused and hairline tokens. Every
 * other colour difference between the themes lives in the color schemes below.
 */
private val DarkPalette =
    AubPalette(
        isDark = true,
        field = AubTokens.darkField,
        fieldFocused = AubTokens.darkFieldFocused,
        hairline = AubTokens.darkHairline,
        // 深/浅主题下主功能色不变
        accent = AubTokens.blue,
    )

/**
 * Also serves as the fallback value of LocalAubPalette.
 */
private val LightPalette =
    AubPalette(
        isDark = false,
        field = AubTokens.lightField,
        fieldFocused = AubTokens.lightFieldFocused,
        hairline = AubTokens.lightHairline,
        accent = AubTokens.blue,
    )

// 圆角映射到 M3 形状栈
private val AubShapes =
    Shapes(
        extraSmall = RoundedCornerShape(8.dp),
        small = RoundedCornerShape(12.dp),
        medium = RoundedCornerShape(AubTokens.radiusSmall),
        large = RoundedCornerShape(AubTokens.radius),
        extraLarge = RoundedCornerShape(28.dp),
    )

/**
 * The caller must resolve any mode, such as following the system, into darkTheme; this function
 * never reads the system setting itself.
 */
@Composable
fun AubTheme(
    darkTheme: Boolean,
    content: @Composable () -> Unit,
) {
    // The palette and the color scheme are chosen by the same flag, so the two branches must stay
    // paired. Adding another variant means changing both conditionals.
    val palette = if (darkTheme) DarkPalette else LightPalette
    // The provider wraps MaterialTheme so that content sees both the palette and MaterialTheme.
    // Because the local is static, switching palettes recomposes the whole content subtree, not
    // only the composables that read it.
    CompositionLocalProvider(LocalAubPalette provides palette) {
        MaterialTheme(
            colorScheme = if (darkTheme) AubDarkScheme else AubLightScheme,
            shapes = AubShapes,
            content = content,
        )
    }
}

/** 深色 M3 ColorScheme——只填会用到的角色，其余走默认 */
private val AubDarkScheme =
    darkColorScheme(
        primary = AubTokens.blue,
        onPrimary = AubTokens.white,
        primaryContainer = Color(0xFF1B3A78),
        onPrimaryContainer = Color(0xFFD8E4FF),
        secondary = AubTokens.blue,
        onSecondary = AubTokens.white,
        secondaryContainer = Color(0xFF1B3A78),
        onSecondaryContainer = Color(0xFFD8E4FF),
        tertiary = AubTokens.blue,
        onTertiary = AubTokens.white,
        background = AubTokens.black,
        onBackground = AubTokens.darkText,
        surface = AubTokens.black,
        onSurface = AubTokens.darkText,
        surfaceVariant = AubTokens.darkField,
        onSurfaceVariant = AubTokens.darkMuted,
        surfaceTint = AubTokens.blue,
        inverseSurface = AubTokens.white,
        inverseOnSurface = Color(0xFF111114),
        outline = AubTokens.darkHairline,
        outlineVariant = AubTokens.darkHairline,
        scrim = AubTokens.black,
        surfaceBright = Color(0xFF1C1C1E),
        surfaceDim = AubTokens.black,
        surfaceContainerLowest = AubTokens.black,
        surfaceContainerLow = AubTokens.black,
        surfaceContainer = AubTokens.black,
        surfaceContainerHigh = Color(0xFF161618),
        surfaceContainerHighest = Color(0xFF1C1C1E),
    )

/** 浅色 M3 ColorScheme——只填会用到的角色，其余走默认 */
private val AubLightScheme =
    lightColorScheme(
        primary = AubTokens.blue,
        onPrimary = AubTokens.white,
        primaryContainer = Color(0xFFE6EEFF),
        onPrimaryContainer = Color(0xFF0B2E6F),
        secondary = AubTokens.blue,
        onSecondary = AubTokens.white,
        secondaryContainer = Color(0xFFE6EEFF),
        onSecondaryContainer = Color(0xFF0B2E6F),
        tertiary = AubTokens.blue,
        onTertiary = AubTokens.white,
        background = AubTokens.white,
        onBackground = AubTokens.lightText,
        surface = AubTokens.white,
        onSurface = AubTokens.lightText,
        surfaceVariant = AubTokens.lightField,
        onSurfaceVariant = AubTokens.lightMuted,
        surfaceTint = AubTokens.blue,
        inverseSurface = Color(0xFF111114),
        inverseOnSurface = AubTokens.white,
        outline = AubTokens.lightHairline,
        outlineVariant = AubTokens.lightHairline,
        scrim = AubTokens.black,
        surfaceBright = AubTokens.white,
        surfaceDim = Color(0xFFE5E5EA),
        surfaceContainerLowest = AubTokens.white,
        surfaceContainerLow = AubTokens.white,
        surfaceContainer = AubTokens.white,
        surfaceContainerHigh = AubTokens.lightField,
        surfaceContainerHighest = Color(0xFFEDEDF2),
    )
