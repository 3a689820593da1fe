package com.lornerix.interweb.ui

/**
 * The user's theme preference.
 * System = follow OS dark-mode setting; Light/Dark override it explicitly.
 */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
