/*
 * Draws a hat-and-glasses figure into a square of side icon, using only one color, stroked lines
 * and circle outlines. Every coordinate and the stroke width are fractions of icon, so one invoke
 * serves any size. The object holds no state, so calls need no particular order.
 */
package com.alsavan.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

object IncognitoGlyphDraw : (DrawScope, Color, Float) -> Unit {
    override fun invoke(scope: DrawScope, color: Color, icon: Float) {
        // Stroke width is 8.5% of icon, for example 2.04 for icon 24. It is shared by every line
        // and by both circle outlines.
        val stroke = icon * 0.085f
        val brimY = icon * 0.34f

        scope.drawLine(
            color = color,
            start = Offset(icon * 0.16f, brimY),
            end = Offset(icon * 0.84f, brimY),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )

        // The crown has two slanted sides rising from the brim at 0.34 and 0.66 to 0.4 and 0.6 at
        // height 0.18, with a top edge joining them, so it narrows upward.
        val topLeftX = icon * 0.4f
        val topRightX = icon * 0.6f
        val topY = icon * 0.18f
        scope.drawLine(
            color = color,
            start = Offset(icon * 0.34f, brimY),
            end = Offset(topLeftX, topY),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        scope.drawLine(
            color = color,
            start = Offset(icon * 0.66f, brimY),
            end = Offset(topRightX, topY),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        scope.drawLine(
            color = color,
            start = Offset(topLeftX, topY),
            end = Offset(topRightX, topY),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )

        // With lens centers at 0.29 and 0.71 and radius 0.15, the gap between the lenses runs from
        // 0.44 to 0.56, which is exactly what the bridge line spans; for icon 24 that is 10.56 to
        // 13.44 at y 15.12.
        val eyeRadius = icon * 0.15f
        val eyeCenterY = icon * 0.63f
        scope.drawCircle(
            color = color,
            radius = eyeRadius,
            center = Offset(icon * 0.29f, eyeCenterY),
            style = Stroke(width = stroke),
        )
        scope.drawCircle(
            color = color,
            radius = eyeRadius,
            center = Offset(icon * 0.71f, eyeCenterY),
            style = Stroke(width = stroke),
        )
        scope.drawLine(
            color = color,
            start = Offset(icon * 0.44f, eyeCenterY),
            end = Offset(icon * 0.56f, eyeCenterY),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}
