package com.alsavan.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** “share” 图标的手绘版：三个描边圆与两条连线。 */
val ShareGlyphDraw: (DrawScope, Color, Float) -> Unit = { scope, color, size ->
    val r = size * 0.115f
    val left = Offset(size * 0.26f, size * 0.5f)
    val top = Offset(size * 0.74f, size * 0.22f)
    val bottom = Offset(size * 0.74f, size * 0.78f)
    val w = size * 0.085f
    scope.drawLine(color = color, start = left, end = top, strokeWidth = w, cap = StrokeCap.Round)
    scope.drawLine(color = color, start = left, end = bottom, strokeWidth = w, cap = StrokeCap.Round)
    scope.drawCircle(color = color, radius = r, center = left, style = Stroke(width = w))
    scope.drawCircle(color = color, radius = r, center = top, style = Stroke(width = w))
    scope.drawCircle(color = color, radius = r, center = bottom, style = Stroke(width = w))
}
