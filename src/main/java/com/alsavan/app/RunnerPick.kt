/*
 * Lists four kinds, each pairing a fill and edge colour with a seconds value.
 */
package com.alsavan.app

import androidx.compose.ui.graphics.Color

internal enum class RunnerPick(val color: Color, val edge: Color, val seconds: Float) {
    SHIELD(Color(0xFF32D74B), Color(0xFF1E8E36), 5.0f),
    GROW(Color(0xFFFFD60A), Color(0xFFA87B00), 8.0f),
    RUSH(Color(0xFFBF5AF2), Color(0xFF7A2E9E), 6.0f),
    SLOW(Color(0xFF0A84FF), Color(0xFF0B5FBF), 6.0f),
}
