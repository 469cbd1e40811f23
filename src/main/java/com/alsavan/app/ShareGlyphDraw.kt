package com.alsavan.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** “share” 图标的手绘版：三个描边圆与两条连线。 */
val ShareGlyphDraw: (DrawScope, Color, Float) -> Unit = { scope, color, size ->
    val r = size * 0.115f
    val c1 = Offset(size * 0.26f, size * 0.5f)
    val c2 = Offset(size * 0.74f, size * 0.22f)
    val c3 = Offset(size * 0.74f, size * 0.78f)
    val w = size * 0.085f
    scope.drawLine(color = color, start = c1, end = c2, strokeWidth = w, cap = StrokeCap.Round)
    scope.drawLine(color = color, start = c1, end = c3, strokeWidth = w, cap = StrokeCap.Round)
    scope.drawCircle(color = color, radius = r, center = c1, style = Stroke(width = w))
    scope.drawCircle(color = color, radius = r, center = c2, style = Stroke(width = w))
    scope.drawCircle(color = color, radius = r, center = c3, style = Stroke(width = w))
}
