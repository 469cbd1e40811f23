/*
 * Draws a rounded square outline with a plus inside it, in a square of side scale, using the
 * caller's DrawScope and color. Every position, size and the shared stroke width are fractions of
 * scale, so the glyph redraws at any size.
 */
package com.alsavan.app

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** Rounded square outline with a plus inside, sized relative to [scale]. */
object AddHomeGlyphPainter : (DrawScope, Color, Float) -> Unit {
    override fun invoke(scope: DrawScope, color: Color, scale: Float) {
        with(scope) {
            // Stroke width is 8.5% of scale, about 4.08 px at scale 48. The outline and both bars
            // share it.
            val stroke = scale * 0.085f
            // The outline spans 0.16 to 0.84 of scale on each axis and is centred at 0.5. With a
            // half-stroke of about 0.0425, its outer edge stays inside the 0..scale box.
            drawRoundRect(
                color = color,
                topLeft = Offset(scale * 0.16f, scale * 0.16f),
                size = Size(scale * 0.68f, scale * 0.68f),
                cornerRadius = CornerRadius(scale * 0.18f),
                style = Stroke(width = stroke),
            )
            // The vertical bar runs from 0.33 to 0.67, symmetric about the centre. The next bar
            // reuses that span horizontally, so the plus has equal arms.
            drawLine(
                color = color,
                start = Offset(scale * 0.5f, scale * 0.33f),
                end = Offset(scale * 0.5f, scale * 0.67f),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
            drawLine(
                color = color,
                start = Offset(scale * 0.33f, scale * 0.5f),
                end = Offset(scale * 0.67f, scale * 0.5f),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
        }
    }
}
