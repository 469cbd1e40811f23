/*
 * Draws a downward arrow above a base line using four round-capped lines that share one stroke
 * width, all positioned as fractions of scale. The shaft and both head strokes end at the same tip
 * (0.5, 0.62), which leaves a gap above the base line at y 0.8.
 */
package com.alsavan.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Downward arrow above a horizontal base line. */
object DownloadGlyphPainter : (DrawScope, Color, Float) -> Unit {
    override fun invoke(
        scope: DrawScope,
        color: Color,
        scale: Float,
    ) {
        val stroke = scale * 0.085f
        // The shaft runs along the vertical centre, from y 0.18 down to the tip at 0.62.
        scope.drawLine(
            color = color,
            start = Offset(scale * 0.5f, scale * 0.18f),
            end = Offset(scale * 0.5f, scale * 0.62f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        // The left head stroke starts at (0.3, 0.42). It and the right stroke each drop 0.2 over a
        // horizontal 0.2, so both sit at 45 degrees.
        scope.drawLine(
            color = color,
            start = Offset(scale * 0.3f, scale * 0.42f),
            end = Offset(scale * 0.5f, scale * 0.62f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        scope.drawLine(
            color = color,
            start = Offset(scale * 0.7f, scale * 0.42f),
            end = Offset(scale * 0.5f, scale * 0.62f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        // The base line spans 0.2 to 0.8 and sits 0.18 of scale below the tip. At scale 48 it lies
        // at y 38.4, with the tip at 29.76.
        scope.drawLine(
            color = color,
            start = Offset(scale * 0.2f, scale * 0.8f),
            end = Offset(scale * 0.8f, scale * 0.8f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}
