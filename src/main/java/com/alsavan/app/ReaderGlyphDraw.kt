/*
 * Outlines an open book as two closed four-point paths mirrored about the vertical center. Both
 * paths share the spine from (0.5, 0.28) to (0.5, 0.81), and every point is a fraction of icon.
 */
package com.alsavan.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

object ReaderGlyphDraw : (DrawScope, Color, Float) -> Unit {
    override fun invoke(scope: DrawScope, color: Color, icon: Float) {
        // Round joins and caps soften the page corners, since drawPath with a Stroke style only
        // outlines the paths and does not fill them.
        val stroke = Stroke(
            width = icon * 0.085f,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
        val leftPage = Path().apply {
            moveTo(icon * 0.5f, icon * 0.28f)
            lineTo(icon * 0.14f, icon * 0.21f)
            lineTo(icon * 0.14f, icon * 0.71f)
            lineTo(icon * 0.5f, icon * 0.81f)
            // close adds the spine edge back to the start point, so both pages stroke the spine
            // over the same pixels.
            close()
        }
        val rightPage = Path().apply {
            moveTo(icon * 0.5f, icon * 0.28f)
            lineTo(icon * 0.86f, icon * 0.21f)
            lineTo(icon * 0.86f, icon * 0.71f)
            lineTo(icon * 0.5f, icon * 0.81f)
            close()
        }
        scope.drawPath(path = leftPage, color = color, style = stroke)
        scope.drawPath(path = rightPage, color = color, style = stroke)
    }
}
