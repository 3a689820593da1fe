package com.lornerix.interweb.ui

import androidx.compose.ui.graphics.Color

/** The Compose-facing colour set. */
data class InterwebPalette(
    val isDark: Boolean,
    // backgrounds
    val bg: Color,
    val chrome: Color,
    val surface: Color,
    val surfaceSolid: Color,
    val surfaceSunken: Color,
    // lines + text
    val line: Color,
    val lineSoft: Color,
    val ink: Color,
    val inkMuted: Color,
    val inkFaint: Color,
    // accent
    val signal: Color,
    val signalSoft: Color,
    val onSignal: Color,       // drawn on signal fills
    // semantics
    val live: Color,
    val warn: Color,
    val danger: Color,
    val hover: Color,
)
