/*
 * Groups the four colours of one light or dark theme, with a flag saying which.
 */
package com.alsavan.app

import androidx.compose.ui.graphics.Color

data class AubPalette(
    val isDark: Boolean,
    val field: Color,        // 底色
    val fieldFocused: Color, // 聚焦时的底色
    val hairline: Color,     // 发丝描边
    val accent: Color        // 强调色
)
