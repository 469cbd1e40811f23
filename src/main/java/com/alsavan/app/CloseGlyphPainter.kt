/*
 * Draws an × as two round-capped diagonals that cross at the centre of a square of side scale,
 * both spanning the same inset-to-far box.
 */
package com.alsavan.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Close cross (×) made of two diagonal strokes. */
object CloseGlyphPainter : (DrawScope, Color, Float) -> Unit {
    override fun invoke(
        scope: DrawScope,
        color: Color,
        scale: Float,
    ) {
        // This stroke is slightly heavier, at 0.09 of scale, than the 0.085 factor used by the
        // other painters in this document.
        val stroke = scale * 0.09f
        // inset and far are symmetric about 0.5, since 0.26 + 0.74 = 1, which keeps the cross
        // centred. At scale 48 they are 12.48 and 35.52.
        val inset = scale * 0.26f
        val far = scale * 0.74f
        scope.drawLine(
            color = color,
            start = Offset(inset, inset),
            end = Offset(far, far),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        // The second diagonal swaps the x ends, running from top-right to bottom-left.
        scope.drawLine(
            color = color,
            start = Offset(far, inset),
            end = Offset(inset, far),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}
