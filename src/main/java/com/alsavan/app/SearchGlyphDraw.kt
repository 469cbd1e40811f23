/*
 * Draws a magnifier as a stroked ring plus a round-capped handle on the lower-right diagonal, both
 * scaled from icon.
 */
package com.alsavan.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

object SearchGlyphDraw : (DrawScope, Color, Float) -> Unit {
    override fun invoke(scope: DrawScope, color: Color, icon: Float) {
        val stroke = icon * 0.09f
        scope.drawCircle(
            color = color,
            radius = icon * 0.28f,
            center = Offset(icon * 0.44f, icon * 0.44f),
            style = Stroke(width = stroke),
        )
        // The handle starts at 0.64 on the diagonal. That point lies inside the ring's stroke
        // band, which spans about 0.61 to 0.67 along the diagonal, so the handle and ring join
        // with no gap.
        scope.drawLine(
            color = color,
            start = Offset(icon * 0.64f, icon * 0.64f),
            end = Offset(icon * 0.86f, icon * 0.86f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}
