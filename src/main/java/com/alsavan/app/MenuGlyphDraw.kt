/*
 * Draws three equal, round-capped horizontal strokes in one color, scaled to a square of side
 * icon.
 */
package com.alsavan.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope

object MenuGlyphDraw : (DrawScope, Color, Float) -> Unit {
    override fun invoke(scope: DrawScope, color: Color, icon: Float) {
        val stroke = icon * 0.085f
        // The rows sit at 30%, 50% and 70% of icon and each runs from 0.16 to 0.84, so for icon 24
        // they lie at y 7.2, 12 and 16.8.
        listOf(0.3f, 0.5f, 0.7f).forEach { y ->
            scope.drawLine(
                color = color,
                start = Offset(icon * 0.16f, icon * y),
                end = Offset(icon * 0.84f, icon * y),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
        }
    }
}
