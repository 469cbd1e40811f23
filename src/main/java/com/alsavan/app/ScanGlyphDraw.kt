/*
 * Draws a viewfinder made of four corner brackets on the exact edges of a square of side icon,
 * plus a thinner horizontal line through the middle. Each bracket is two strokes leaving the same
 * corner point, one along the top or bottom edge and one along the side. Because the brackets
 * start at 0 and at icon, half of each stroke width and the round caps extend past the square, and
 * a caller that clips to the square trims that part.
 */
package com.alsavan.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope

object ScanGlyphDraw : (DrawScope, Color, Float) -> Unit {
    override fun invoke(scope: DrawScope, color: Color, icon: Float) {
        val stroke = icon * 0.085f
        // Each bracket arm is 30% of icon long, for example 7.2 for icon 24, so it reaches from a
        // corner to 0.3 or 0.7 of the edge.
        val corner = icon * 0.3f

        scope.drawLine(
            color = color,
            start = Offset(0f, 0f),
            end = Offset(corner, 0f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        scope.drawLine(
            color = color,
            start = Offset(0f, 0f),
            end = Offset(0f, corner),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )

        // The right-hand arms run back from x = icon toward icon - corner, mirroring the left
        // ones. The bottom pairs below do the same from y = icon.
        scope.drawLine(
            color = color,
            start = Offset(icon, 0f),
            end = Offset(icon - corner, 0f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        scope.drawLine(
            color = color,
            start = Offset(icon, 0f),
            end = Offset(icon, corner),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )

        scope.drawLine(
            color = color,
            start = Offset(0f, icon),
            end = Offset(corner, icon),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        scope.drawLine(
            color = color,
            start = Offset(0f, icon),
            end = Offset(0f, icon - corner),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )

        scope.drawLine(
            color = color,
            start = Offset(icon, icon),
            end = Offset(icon - corner, icon),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        scope.drawLine(
            color = color,
            start = Offset(icon, icon),
            end = Offset(icon, icon - corner),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )

        // The center line spans 0.22 to 0.78 at half height and is 80% as thick as the brackets,
        // so for icon 24 it is 1.632 wide against 2.04.
        val lineY = icon * 0.5f
        scope.drawLine(
            color = color,
            start = Offset(icon * 0.22f, lineY),
            end = Offset(icon * 0.78f, lineY),
            strokeWidth = stroke * 0.8f,
            cap = StrokeCap.Round,
        )
    }
}
