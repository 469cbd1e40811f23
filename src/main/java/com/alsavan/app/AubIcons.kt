/*
 * Draws a set of small line-art icons on a Compose Canvas rather than loading image resources.
 * Each icon composable passes its tint, size and modifier to Glyph. Glyph sizes a square Canvas
 * and calls the icon's drawing lambda with the tint and the canvas's shorter side. Every
 * coordinate, radius and stroke width in the lambdas is a fraction of that side, so changing side
 * scales an icon without changing its proportions. The icons share no state, and they can be
 * called in any order.
 */
package com.alsavan.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Shared canvas plumbing + drawing call-back fed to every glyph composable. */
@Composable
fun Glyph(
    tint: Color,
    side: Dp = 22.dp,
    modifier: Modifier = Modifier,
    draw: DrawScope.(Color, Float) -> Unit,
) {
    // Passing size.minDimension makes each lambda work in an s-by-s space. If the caller's
    // modifier leaves the canvas non-square, the drawing uses the shorter side from the top-left
    // corner, and the extra length on the longer axis stays empty.
    Canvas(modifier = modifier.size(side)) { draw(tint, size.minDimension) }
}

/**
 * Three bars run from 20% to 80% of the width at heights 0.28, 0.5 and 0.72, so the two gaps are
 * equal at 0.22s each. The stroke is 0.09s, which at the default 22dp is about 2dp.
 */
@Composable
fun MenuGlyph(tint: Color, modifier: Modifier = Modifier, side: Dp = 22.dp) =
    Glyph(tint, side, modifier, draw = { c, s ->
        val w = s * 0.09f
        drawLine(c, Offset(s * 0.2f, s * 0.28f), Offset(s * 0.8f, s * 0.28f), strokeWidth = w, cap = StrokeCap.Round)
        drawLine(c, Offset(s * 0.2f, s * 0.5f), Offset(s * 0.8f, s * 0.5f), strokeWidth = w, cap = StrokeCap.Round)
        drawLine(c, Offset(s * 0.2f, s * 0.72f), Offset(s * 0.8f, s * 0.72f), strokeWidth = w, cap = StrokeCap.Round)
    })

/**
 * The open path runs from the upper right (0.62, 0.2) to the tip (0.32, 0.5) and back out to
 * (0.62, 0.8). It is never closed, so the stroke leaves a left-pointing V, and the round join
 * rounds its tip.
 */
@Composable
fun BackGlyph(tint: Color, modifier: Modifier = Modifier, side: Dp = 22.dp) =
    Glyph(tint, side, modifier, draw = { c, s ->
        val arrow = Path()
        arrow.moveTo(s * 0.62f, s * 0.2f)
        arrow.lineTo(s * 0.32f, s * 0.5f)
        arrow.lineTo(s * 0.62f, s * 0.8f)
        drawPath(
            arrow, c,
            style = Stroke(width = s * 0.09f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        )
    })

/**
 * The lens is centred at (0.42, 0.42) with radius 0.28. The handle starts at (0.62, 0.62), which
 * is 0.2·√2 ≈ 0.283 from the centre, just outside the radius, so the handle begins at the rim. The
 * default side is 18dp, smaller than most icons here.
 */
@Composable
fun SearchGlyph(tint: Color, modifier: Modifier = Modifier, side: Dp = 18.dp) =
    Glyph(tint, side, modifier, draw = { c, s ->
        val w = s * 0.1f
        drawCircle(c, radius = s * 0.28f, center = Offset(s * 0.42f, s * 0.42f), style = Stroke(width = w))
        drawLine(c, Offset(s * 0.62f, s * 0.62f), Offset(s * 0.86f, s * 0.86f), strokeWidth = w, cap = StrokeCap.Round)
    })

/**
 * Two diagonals cross at the centre, each inset 0.22s from the edges. The default side is 18dp,
 * the same as the search icon.
 */
@Composable
fun CloseGlyph(tint: Color, modifier: Modifier = Modifier, side: Dp = 18.dp) =
    Glyph(tint, side, modifier, draw = { c, s ->
        val w = s * 0.1f
        drawLine(c, Offset(s * 0.22f, s * 0.22f), Offset(s * 0.78f, s * 0.78f), strokeWidth = w, cap = StrokeCap.Round)
        drawLine(c, Offset(s * 0.78f, s * 0.22f), Offset(s * 0.22f, s * 0.78f), strokeWidth = w, cap = StrokeCap.Round)
    })

/**
 * a and b are the near and far insets, and l is the bracket arm length. Each corner draws two arms
 * inward from its corner point. For example, the top-right arms run from (0.85, 0.15) left to x
 * 0.63 and down to y 0.37. The final horizontal line spans 0.28 to 0.72, which keeps it clear of
 * the brackets.
 */
@Composable
fun ScanGlyph(tint: Color, modifier: Modifier = Modifier, side: Dp = 22.dp) =
    Glyph(tint, side, modifier, draw = { c, s ->
        val w = s * 0.08f
        val a = s * 0.15f
        val b = s * 0.85f
        val l = s * 0.22f
        // corner brackets
        drawLine(c, Offset(a, a), Offset(a + l, a), strokeWidth = w, cap = StrokeCap.Round)
        drawLine(c, Offset(a, a), Offset(a, a + l), strokeWidth = w, cap = StrokeCap.Round)
        drawLine(c, Offset(b, a), Offset(b - l, a), strokeWidth = w, cap = StrokeCap.Round)
        drawLine(c, Offset(b, a), Offset(b, a + l), strokeWidth = w, cap = StrokeCap.Round)
        drawLine(c, Offset(a, b), Offset(a + l, b), strokeWidth = w, cap = StrokeCap.Round)
        drawLine(c, Offset(a, b), Offset(a, b - l), strokeWidth = w, cap = StrokeCap.Round)
        drawLine(c, Offset(b, b), Offset(b - l, b), strokeWidth = w, cap = StrokeCap.Round)
        drawLine(c, Offset(b, b), Offset(b, b - l), strokeWidth = w, cap = StrokeCap.Round)
        // scan line
        drawLine(c, Offset(s * 0.28f, s * 0.5f), Offset(s * 0.72f, s * 0.5f), strokeWidth = w, cap = StrokeCap.Round)
    })

/** Star — outline when not filled, solid fill when it is. */
@Composable
fun StarGlyph(tint: Color, filled: Boolean, modifier: Modifier = Modifier, side: Dp = 22.dp) =
    Glyph(tint, side, modifier, draw = { c, s ->
        val star = Path()
        val cx = s / 2f
        repeat(10) { i ->
            val r = if (i % 2 == 0) s * 0.46f else s * 0.20f
            // Subtracting 90° puts vertex 0 straight up, because canvas y grows downward. For i =
            // 0, sin(-90°) = -1, so y = 0.5s - 0.46s = 0.04s, the top point. The ten vertices step
            // 36° apart and alternate between the outer radius 0.46 and the inner radius 0.20.
            val angle = (i * 36.0 - 90.0) * PI / 180.0
            // cx is also used as the y centre, which relies on the drawing area being square.
            val x = cx + (r * cos(angle)).toFloat()
            val y = cx + (r * sin(angle)).toFloat()
            // Only the first vertex starts the path; every later vertex adds a segment, and
            // close() then joins vertex 9 back to vertex 0.
            if (i == 0) star.moveTo(x, y) else star.lineTo(x, y)
        }
        star.close()
        if (filled) {
            // With no style given, drawPath fills the closed star.
            drawPath(star, c)
        } else {
            // The path is closed, so only the join matters; the round join softens all ten
            // corners.
            drawPath(star, c, style = Stroke(width = s * 0.085f, join = StrokeJoin.Round))
        }
    })

/**
 * The ribbon is a rectangle from x 0.25 to 0.75 and y 0.15 to 0.85, but its bottom edge is
 * replaced by a notch rising to (0.5, 0.66). close() draws the left side back up to the start.
 */
@Composable
fun BookmarkGlyph(tint: Color, modifier: Modifier = Modifier, side: Dp = 22.dp) =
    Glyph(tint, side, modifier, draw = { c, s ->
        val ribbon = Path()
        ribbon.moveTo(s * 0.25f, s * 0.15f)
        ribbon.lineTo(s * 0.75f, s * 0.15f)
        ribbon.lineTo(s * 0.75f, s * 0.85f)
        ribbon.lineTo(s * 0.5f, s * 0.66f)
        ribbon.lineTo(s * 0.25f, s * 0.85f)
        ribbon.close()
        drawPath(ribbon, c, style = Stroke(width = s * 0.085f, join = StrokeJoin.Round))
    })

/**
 * The face is a circle of radius 0.38 around the centre. Both hands start at the centre: one goes
 * straight up to y 0.28, a length of 0.22s, and the shorter one goes to (0.66, 0.6).
 */
@Composable
fun HistoryGlyph(tint: Color, modifier: Modifier = Modifier, side: Dp = 22.dp) =
    Glyph(tint, side, modifier, draw = { c, s ->
        val w = s * 0.085f
        val center = Offset(s / 2f, s / 2f)
        drawCircle(c, radius = s * 0.38f, center = center, style = Stroke(width = w))
        drawLine(c, center, Offset(s / 2f, s * 0.28f), strokeWidth = w, cap = StrokeCap.Round)
        drawLine(c, center, Offset(s * 0.66f, s * 0.6f), strokeWidth = w, cap = StrokeCap.Round)
    })

/**
 * The shaft ends at (0.5, 0.65), the same point as the tip of the open arrowhead path, so the two
 * meet. A separate base line sits below at y 0.85.
 */
@Composable
fun DownloadGlyph(tint: Color, modifier: Modifier = Modifier, side: Dp = 22.dp) =
    Glyph(tint, side, modifier, draw = { c, s ->
        val w = s * 0.09f
        drawLine(c, Offset(s / 2f, s * 0.15f), Offset(s / 2f, s * 0.65f), strokeWidth = w, cap = StrokeCap.Round)
        val head = Path()
        head.moveTo(s * 0.3f, s * 0.45f)
        head.lineTo(s / 2f, s * 0.65f)
        head.lineTo(s * 0.7f, s * 0.45f)
        drawPath(head, c, style = Stroke(width = w, cap = StrokeCap.Round, join = StrokeJoin.Round))
        drawLine(c, Offset(s * 0.2f, s * 0.85f), Offset(s * 0.8f, s * 0.85f), strokeWidth = w, cap = StrokeCap.Round)
    })

/**
 * The closed path is a pentagon: walls from y 0.45 to 0.85 and a roof peak at (0.5, 0.15). Inside
 * it, a plus sign is centred at (0.5, 0.62), and each of its bars is 0.24s long.
 */
@Composable
fun AddHomeGlyph(tint: Color, modifier: Modifier = Modifier, side: Dp = 22.dp) =
    Glyph(tint, side, modifier, draw = { c, s ->
        val w = s * 0.085f
        val house = Path()
        house.moveTo(s * 0.15f, s * 0.45f)
        house.lineTo(s / 2f, s * 0.15f)
        house.lineTo(s * 0.85f, s * 0.45f)
        house.lineTo(s * 0.85f, s * 0.85f)
        house.lineTo(s * 0.15f, s * 0.85f)
        house.close()
        drawPath(house, c, style = Stroke(width = w, join = StrokeJoin.Round))
        drawLine(c, Offset(s / 2f, s * 0.5f), Offset(s / 2f, s * 0.74f), strokeWidth = w, cap = StrokeCap.Round)
        drawLine(c, Offset(s * 0.38f, s * 0.62f), Offset(s * 0.62f, s * 0.62f), strokeWidth = w, cap = StrokeCap.Round)
    })

/**
 * An inner ring of radius 0.14 and an outer ring of radius 0.3 share the centre. Eight teeth are
 * then drawn at 45° steps.
 */
@Composable
fun SettingsGlyph(tint: Color, modifier: Modifier = Modifier, side: Dp = 22.dp) =
    Glyph(tint, side, modifier, draw = { c, s ->
        val w = s * 0.085f
        val cx = s / 2f
        drawCircle(c, radius = s * 0.14f, center = Offset(cx, cx), style = Stroke(width = w))
        drawCircle(c, radius = s * 0.3f, center = Offset(cx, cx), style = Stroke(width = w))
        repeat(8) { i ->
            val angle = i * 45.0 * PI / 180.0
            // Each tooth runs outward from the outer ring's radius (0.3) to 0.42, so it starts on
            // the ring. For i = 0 the angle is 0, and the tooth goes from (0.8, 0.5) to (0.92,
            // 0.5).
            val inner = s * 0.3f
            val outer = s * 0.42f
            drawLine(
                c,
                Offset(cx + (inner * cos(angle)).toFloat(), cx + (inner * sin(angle)).toFloat()),
                Offset(cx + (outer * cos(angle)).toFloat(), cx + (outer * sin(angle)).toFloat()),
                strokeWidth = w,
                cap = StrokeCap.Round
            )
        }
    })

/**
 * Two cubic curves share the endpoints (0.6, 0.12) and (0.6, 0.88). The first bulges far left with
 * control points at x 0.1. The second returns with shallower control points at x 0.35. The area
 * between them forms the crescent, and close() adds no visible segment because the path already
 * ends where it began.
 */
@Composable
fun MoonGlyph(tint: Color, modifier: Modifier = Modifier, side: Dp = 22.dp) =
    Glyph(tint, side, modifier, draw = { c, s ->
        val moon = Path()
        moon.moveTo(s * 0.6f, s * 0.12f)
        moon.cubicTo(s * 0.1f, s * 0.15f, s * 0.1f, s * 0.85f, s * 0.6f, s * 0.88f)
        moon.cubicTo(s * 0.35f, s * 0.7f, s * 0.35f, s * 0.3f, s * 0.6f, s * 0.12f)
        moon.close()
        drawPath(moon, c, style = Stroke(width = s * 0.085f, join = StrokeJoin.Round))
    })

/**
 * The hat trapezoid is drawn with no style, so it is filled. The brim (0.1 to 0.9) is wider than
 * the hat. The lens circles have radius 0.13 at x 0.3 and x 0.7, so their inner edges fall at 0.43
 * and 0.57. The bridge line spans exactly that gap.
 */
@Composable
fun IncognitoGlyph(tint: Color, modifier: Modifier = Modifier, side: Dp = 22.dp) =
    Glyph(tint, side, modifier, draw = { c, s ->
        val w = s * 0.08f
        val hat = Path()
        hat.moveTo(s * 0.28f, s * 0.45f)
        hat.lineTo(s * 0.35f, s * 0.18f)
        hat.lineTo(s * 0.65f, s * 0.18f)
        hat.lineTo(s * 0.72f, s * 0.45f)
        hat.close()
        drawPath(hat, c)
        drawLine(c, Offset(s * 0.1f, s * 0.47f), Offset(s * 0.9f, s * 0.47f), strokeWidth = w, cap = StrokeCap.Round)
        drawCircle(c, radius = s * 0.13f, center = Offset(s * 0.3f, s * 0.7f), style = Stroke(width = w))
        drawCircle(c, radius = s * 0.13f, center = Offset(s * 0.7f, s * 0.7f), style = Stroke(width = w))
        drawLine(c, Offset(s * 0.43f, s * 0.7f), Offset(s * 0.57f, s * 0.7f), strokeWidth = w, cap = StrokeCap.Round)
    })

/**
 * The body is a rounded rectangle from x 0.1 to 0.9 and y 0.28 to 0.72. The cross is centred at
 * (0.32, 0.5), with both bars 0.16s long. The two small circles have no style, so they are filled
 * and offset diagonally from each other.
 */
@Composable
fun GameGlyph(tint: Color, modifier: Modifier = Modifier, side: Dp = 22.dp) =
    Glyph(tint, side, modifier, draw = { c, s ->
        val w = s * 0.08f
        drawRoundRect(
            c,
            topLeft = Offset(s * 0.1f, s * 0.28f),
            size = Size(s * 0.8f, s * 0.44f),
            cornerRadius = CornerRadius(s * 0.18f, s * 0.18f),
            style = Stroke(width = w)
        )
        // d-pad
        drawLine(c, Offset(s * 0.24f, s / 2f), Offset(s * 0.4f, s / 2f), strokeWidth = w, cap = StrokeCap.Round)
        drawLine(c, Offset(s * 0.32f, s * 0.42f), Offset(s * 0.32f, s * 0.58f), strokeWidth = w, cap = StrokeCap.Round)
        // buttons
        drawCircle(c, radius = s * 0.045f, center = Offset(s * 0.64f, s * 0.44f))
        drawCircle(c, radius = s * 0.045f, center = Offset(s * 0.74f, s * 0.56f))
    })

/**
 * Reader glyph.
 */
@Composable
fun ReaderGlyph(tint: Color, modifier: Modifier = Modifier, side: Dp = 22.dp) =
    Glyph(tint, side, modifier, draw = { c, s ->
        val w = s * 0.08f
        drawRoundRect(
            c,
            topLeft = Offset(s * 0.18f, s * 0.12f),
            size = Size(s * 0.64f, s * 0.76f),
            cornerRadius = CornerRadius(s * 0.08f, s * 0.08f),
            style = Stroke(width = w)
        )
        drawLine(c, Offset(s * 0.32f, s * 0.32f), Offset(s * 0.68f, s * 0.32f), strokeWidth = w, cap = StrokeCap.Round)
        drawLine(c, Offset(s * 0.32f, s * 0.5f), Offset(s * 0.68f, s * 0.5f), strokeWidth = w, cap = StrokeCap.Round)
        drawLine(c, Offset(s * 0.32f, s * 0.68f), Offset(s * 0.56f, s * 0.68f), strokeWidth = w, cap = StrokeCap.Round)
    })

/**
 * Share glyph.
 */
@Composable
fun ShareGlyph(tint: Color, modifier: Modifier = Modifier, side: Dp = 22.dp) =
    Glyph(tint, side, modifier, draw = { c, s ->
        val w = s * 0.08f
        val top = Offset(s * 0.72f, s * 0.22f)
        val left = Offset(s * 0.28f, s * 0.5f)
        val bottom = Offset(s * 0.72f, s * 0.78f)
        drawLine(c, left, top, strokeWidth = w, cap = StrokeCap.Round)
        drawLine(c, left, bottom, strokeWidth = w, cap = StrokeCap.Round)
        drawCircle(c, radius = s * 0.1f, center = top)
        drawCircle(c, radius = s * 0.1f, center = left)
        drawCircle(c, radius = s * 0.1f, center = bottom)
    })
