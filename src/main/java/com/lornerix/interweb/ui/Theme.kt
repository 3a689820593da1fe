/*
 * Supplies a light or dark colour palette to composables through a composition local.
 * InterwebTheme turns a ThemeMode into a dark flag, consulting the system setting only for SYSTEM,
 * then provides the matching palette around its content, where descendants read it through
 * LocalPalette.current.
 */
package com.lornerix.interweb.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

private val LightPalette = InterwebPalette(
    false,
    Color(0xFFECEEF2),
    Color(0xFFEEF0F4),
    Color(0xFFFFFFFF),
    Color(0xFFFFFFFF),
    Color(0x0D0F141E),
    Color(0x1C0F141E),
    Color(0x0F0F141E),
    Color(0xFF14161A),
    Color(0xFF55606F),
    Color(0xFF8B94A3),
    Color(0xFF3A4757),
    Color(0xFF5B6879),
    Color(0xFFFFFFFF),
    Color(0xFF3FBF6A),
    Color(0xFFC9821F),
    Color(0xFFC0453B),
    Color(0x0F0F141E),
)

private val DarkPalette = InterwebPalette(
    true,
    Color(0xFF050506),
    Color(0xFF0A0A0C),
    Color(0x0EFFFFFF),
    Color(0xFF101013),
    Color(0x6B000000),
    Color(0x1AFFFFFF),
    Color(0x0EFFFFFF),
    Color(0xFFF2F3F5),
    Color(0xFF9AA2AE),
    Color(0xFF666E7A),
    Color(0xFFFFFFFF),
    Color(0xFFC9CED6),
    Color(0xFF08080A),
    Color(0xFF46D47A),
    Color(0xFFE0A44A),
    Color(0xFFE0685C),
    Color(0x12FFFFFF),
)

/**
 * Composables outside any InterwebTheme get DarkPalette as the default. Because the local is
 * static, switching palettes recomposes the whole provided subtree rather than tracking individual
 * readers.
 */
val LocalPalette = staticCompositionLocalOf { DarkPalette }

@Composable
fun InterwebTheme(
    mode: ThemeMode,
    content: @Composable () -> Unit,
) {
    val isDark = when (mode) {
        // This is read during composition, so an OS dark-mode change is picked up on recomposition
        // only while the mode is SYSTEM.
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT  -> false
        ThemeMode.DARK   -> true
    }
    CompositionLocalProvider(
        LocalPalette provides if (isDark) DarkPalette else LightPalette
    ) {
        content()
    }
}
