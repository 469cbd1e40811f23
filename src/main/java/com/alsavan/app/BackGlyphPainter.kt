/*
 * Draws a left-pointing arrow as three round-capped lines of one shared stroke width, in a square
 * of side scale. The shaft and both head strokes meet at the tip point (0.18, 0.5) of scale.
 */
package com.alsavan.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Left-pointing arrow: a horizontal shaft plus two head strokes. */
object BackGlyphPainter : (DrawScope, Color, Float) -> Unit {
    override fun invoke(
        scope: DrawScope,
        color: Color,
        scale: Float,
    ) {
        val stroke = scale * 0.085f
        // The shaft runs right to left, from x 0.86 to the tip at 0.18, along the vertical centre.
        scope.drawLine(
            color = color,
            start = Offset(scale * 0.86f, scale * 0.5f),
            end = Offset(scale * 0.18f, scale * 0.5f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        // The upper head stroke runs back and up by 0.26 of scale each way. At scale 48 it ends at
        // (21.12, 11.52).
        scope.drawLine(
            color = color,
            start = Offset(scale * 0.18f, scale * 0.5f),
            end = Offset(scale * 0.44f, scale * 0.24f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        // This stroke mirrors the upper one about y 0.5, since 0.24 and 0.76 are each 0.26 from
        // the centre, so the head stays symmetric.
        scope.drawLine(
            color = color,
            start = Offset(scale * 0.18f, scale * 0.5f),
            end = Offset(scale * 0.44f, scale * 0.76f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}
