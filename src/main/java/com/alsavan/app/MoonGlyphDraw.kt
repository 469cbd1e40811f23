/*
 * Fills a crescent by subtracting an offset circle from a larger one, with both circles sized from
 * icon.
 */
package com.alsavan.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.DrawScope

object MoonGlyphDraw : (DrawScope, Color, Float) -> Unit {
    override fun invoke(scope: DrawScope, color: Color, icon: Float) {
        // Rect(center, radius) gives square bounds, so moon is a circle of radius 0.4·icon at
        // (0.46, 0.5). Cut is smaller and sits up and to the right, so Difference removes the
        // upper right and leaves a filled crescent.
        val moon = Path().apply { addOval(Rect(Offset(icon * 0.46f, icon * 0.5f), icon * 0.4f)) }
        val cut = Path().apply { addOval(Rect(Offset(icon * 0.64f, icon * 0.34f), icon * 0.36f)) }
        scope.drawPath(
            path = Path.combine(PathOperation.Difference, moon, cut),
            color = color,
        )
    }
}
