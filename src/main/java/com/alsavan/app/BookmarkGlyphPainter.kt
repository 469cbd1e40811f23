/*
 * Draws a bookmark outline as one closed five-point path, stroked with round caps and joins and
 * scaled to a square of side scale.
 */
package com.alsavan.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** Outlined bookmark ribbon with a notched bottom edge. */
object BookmarkGlyphPainter : (DrawScope, Color, Float) -> Unit {
    override fun invoke(
        scope: DrawScope,
        color: Color,
        scale: Float,
    ) {
        val path =
            Path().apply {
                // The path starts at the top-left corner, and the top edge spans x 0.29 to 0.71, a
                // width of 0.42 of scale.
                moveTo(scale * 0.29f, scale * 0.14f)
                lineTo(scale * 0.71f, scale * 0.14f)
                lineTo(scale * 0.71f, scale * 0.86f)
                // The notch apex sits at y 0.64, which is 0.22 of scale above the bottom corners
                // at 0.86. At scale 48 those are 30.72 and 41.28.
                lineTo(scale * 0.5f, scale * 0.64f)
                lineTo(scale * 0.29f, scale * 0.86f)
                // close() adds the left edge back to the start point, so that corner gets a join
                // like the others rather than two open ends.
                close()
            }
        // The round join softens the sharp notch and corners of the outline.
        scope.drawPath(
            path = path,
            color = color,
            style = Stroke(
                width = scale * 0.085f,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            ),
        )
    }
}
