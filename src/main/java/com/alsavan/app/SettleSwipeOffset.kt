/*
 * Finishes a horizontal swipe. Past the threshold, the offset animates over 180 ms to the fling
 * distance on that side and then onDismiss runs. Otherwise, it animates back to zero.
 */
package com.alsavan.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlin.math.abs

suspend fun settleSwipeOffset(
    offsetX: Animatable<Float, AnimationVector1D>,
    threshold: Float,
    flingDistance: Float,
    onDismiss: () -> Unit
) {
    if (abs(offsetX.value) > threshold) {
        val target = if (offsetX.value > 0f) flingDistance else -flingDistance
        offsetX.animateTo(target, tween(180))
        // This runs only after animateTo returns, so a cancelled animation skips the dismissal.
        onDismiss()
    } else {
        offsetX.animateTo(0f, tween(180))
    }
}
