/*
 * Holds shared colour and corner-radius constants. The theme colours come in dark and light pairs,
 * so a theme is built by taking one side of each pair.
 */
package com.alsavan.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object AubTokens {
    // 品牌与界面色。
    val blue = Color(0xFF2F6FEB)
    val black = Color(0xFF000000)
    val white = Color(0xFFFFFFFF)

    // 明暗主题配色。
    val darkField          = Color(0xFF1C1C1E)
    /**
     * Each dark value has a light counterpart with the same suffix. Keep them paired when adding a
     * colour.
     */
    val lightField         = Color(0xFFF2F2F7)
    val darkFieldFocused   = Color(0xFF2C2C2E)
    val lightFieldFocused  = Color(0xFFFFFFFF)
    val darkHairline       = Color(0xFF2A2A2C)
    val lightHairline      = Color(0xFFE5E5EA)
    val darkMuted          = Color(0xFF8E8E93)
    val lightMuted         = Color(0xFF6E6E73)
    val darkText           = Color(0xFFF5F5F7)
    val lightText          = Color(0xFF111114)

    /**
     * radiusSmall is two thirds of radius (16 of 24 dp).
     */
    val radius = 24.dp
    val radiusSmall = 16.dp
}
