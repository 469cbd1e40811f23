/*
 * Draws a gamepad-like figure in a square of side scale: a stroked pill-shaped outline, a plus
 * made of two short lines on the left, and two filled dots on the right. All positions and the
 * shared stroke width are fractions of scale, and the dot radius is derived from that stroke
 * width.
 */
package com.alsavan.app

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** Gamepad outline with a d-pad cross on the left and two buttons on the right. */
object GameGlyphPainter : (DrawScope, Color, Float) -> Unit {
    override fun invoke(
        scope: DrawScope,
        color: Color,
        scale: Float,
    ) {
        val stroke = scale * 0.085f
        // The outline is 0.88 wide by 0.44 tall, starting at (0.06, 0.28). Its corner radius of
        // 0.22 equals half the height, so both ends are full semicircles.
        scope.drawRoundRect(
            color = color,
            topLeft = Offset(scale * 0.06f, scale * 0.28f),
            size = Size(scale * 0.88f, scale * 0.44f),
            cornerRadius = CornerRadius(scale * 0.22f),
            style = Stroke(width = stroke),
        )
        // The horizontal arm spans 0.2 to 0.36 and is centred on x 0.28, where the vertical arm is
        // drawn.
        scope.drawLine(
            color = color,
            start = Offset(scale * 0.2f, scale * 0.5f),
            end = Offset(scale * 0.36f, scale * 0.5f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        // The vertical arm spans 0.42 to 0.58, the same 0.16 length as the horizontal arm.
        scope.drawLine(
            color = color,
            start = Offset(scale * 0.28f, scale * 0.42f),
            end = Offset(scale * 0.28f, scale * 0.58f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        // With no style passed, the dots are filled. The radius is stroke * 1.15, about 0.098 of
        // scale, or 4.69 at scale 48.
        scope.drawCircle(
            color = color,
            radius = stroke * 1.15f,
            center = Offset(scale * 0.68f, scale * 0.44f),
        )
        // The second dot sits 0.1 further right and 0.12 lower than the first, so the pair lies on
        // a diagonal.
        scope.drawCircle(
            color = color,
            radius = stroke * 1.15f,
            center = Offset(scale * 0.78f, scale * 0.56f),
        )
    }
}
