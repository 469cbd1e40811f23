/*
 * Groups seven colours with a dark-mode flag into one immutable, comparable value.
 */
package com.alsavan.app

import androidx.compose.ui.graphics.Color

internal data class RunnerInk(
    val isDark: Boolean,
    val bg: Color,
    val line: Color,
    val ghost: Color,
    val text: Color,
    val muted: Color,
    val shadow: Color,
    val flash: Color,
)
