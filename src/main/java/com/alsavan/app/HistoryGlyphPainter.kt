/*
 * Draws a clock as a stroked circle with two round-capped hands from its centre, all sized as
 * fractions of scale and sharing one stroke width.
 */
package com.alsavan.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** Clock face outline with two hands drawn from the centre. */
object HistoryGlyphPainter : (DrawScope, Color, Float) -> Unit {
    override fun invoke(
        scope: DrawScope,
        color: Color,
        scale: Float,
    ) {
        val stroke = scale * 0.085f
        // hx and hy are both the centre (0.5 of scale). The face and both hand start points share
        // them.
        val hx = scale * 0.5f
        val hy = scale * 0.5f
        // A radius of 0.38 puts the outline's outer edge at about 0.5 + 0.38 + 0.0425 ≈ 0.92 of
        // scale, inside the square.
        scope.drawCircle(
            color = color,
            radius = scale * 0.38f,
            center = Offset(hx, hy),
            style = Stroke(width = stroke),
        )
        // The long hand points straight up and reaches 0.22 of scale from the centre.
        scope.drawLine(
            color = color,
            start = Offset(hx, hy),
            end = Offset(hx, scale * 0.28f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        // The short hand runs down-right to (0.67, 0.59). Its length is sqrt(0.17² + 0.09²) ≈ 0.19
        // of scale, a little shorter than the upward hand.
        scope.drawLine(
            color = color,
            start = Offset(hx, hy),
            end = Offset(scale * 0.67f, scale * 0.59f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}
