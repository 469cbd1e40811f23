/*
 * The companion holds two fixed palettes, so callers pick Dark or Light instead of building their
 * own. Being a data class, two instances are equal when all four colors match.
 */
package com.alsavan.app

import androidx.compose.ui.graphics.Color

/** Reader surface colors for dark and light mode. */
internal data class ReaderTheme(
    val background: Color,
    val foreground: Color,
    val accent: Color,
    val surface: Color,
) {
    companion object {
        val Dark = ReaderTheme(
            background = Color(0xFF101012),
            foreground = Color(0xFFEDEDED),
            accent = Color(0xFF7FB2FF),
            surface = Color(0xFF1A1B1F),
        )
        val Light = ReaderTheme(
            background = Color(0xFFFBFAF8),
            foreground = Color(0xFF1B1B1F),
            accent = Color(0xFF1A5FD0),
            surface = Color(0xFFFFFFFF),
        )
    }
}
