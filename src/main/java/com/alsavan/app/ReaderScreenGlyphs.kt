/*
 * Supplies a stored composable lambda that draws ShareGlyph at a fixed 22 dp size.
 */
package com.alsavan.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ReaderScreenGlyphs {
    /**
     * Callers choose only the tint; the size is fixed here.
     */
    internal val shareGlyph: @Composable (tint: Color) -> Unit = { tint -> ShareGlyph(tint, side = 22.dp) }
}
