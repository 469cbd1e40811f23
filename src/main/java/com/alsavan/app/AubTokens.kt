package com.alsavan.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object AubTokens {
    // 品牌与界面色。
    val Blue = Color(0xFF2F6FEB)
    /**
     * Every colour here has alpha byte 0xFF, so all are fully opaque.
     */
    val Black = Color(0xFF000000)
    val White = Color(0xFFFFFFFF)

    // 明暗主题配色。
    val DarkField          = Color(0xFF1C1C1E)
    val LightField         = Color(0xFFF2F2F7)
    val DarkFieldFocused   = Color(0xFF2C2C2E)
    val LightFieldFocused  = Color(0xFFFFFFFF)
    val DarkHairline       = Color(0xFF2A2A2C)
    val LightHairline      = Color(0xFFE5E5EA)
    val DarkMuted          = Color(0xFF8E8E93)
    val LightMuted         = Color(0xFF6E6E73)
    val DarkText           = Color(0xFFF5F5F7)
    val LightText          = Color(0xFF111114)

    /**
     * RadiusSmall is two thirds of Radius (16 of 24 dp).
     */
    val Radius = 24.dp
    val RadiusSmall = 16.dp
}
