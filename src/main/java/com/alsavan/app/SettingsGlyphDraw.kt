/*
 * Draws a gear as a stroked ring at the center plus eight radial teeth spaced evenly around it,
 * all sized from icon.
 */
package com.alsavan.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

object SettingsGlyphDraw : (DrawScope, Color, Float) -> Unit {
    override fun invoke(scope: DrawScope, color: Color, icon: Float) {
        val stroke = icon * 0.085f
        val center = icon * 0.5f
        scope.drawCircle(
            color = color,
            radius = icon * 0.26f,
            center = Offset(center, center),
            style = Stroke(width = stroke),
        )

        // Index 0 to 7 times π/4 gives 45° steps, and dx and dy are the unit direction scaled by
        // icon. Each tooth runs from 0.33 to 0.46 of icon out from the center, for example 7.92 to
        // 11.04 for icon 24. Its round cap reaches back to 0.2875, past the ring's outer edge at
        // 0.3025, so the teeth touch the ring.
        repeat(8) { index ->
            val angle = (PI / 4.0) * index
            val dx = cos(angle).toFloat() * icon
            val dy = sin(angle).toFloat() * icon
            scope.drawLine(
                color = color,
                start = Offset(center + dx * 0.33f, center + dy * 0.33f),
                end = Offset(center + dx * 0.46f, center + dy * 0.46f),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
        }
    }
}
