/*
 * Moves a swipe offset by a drag delta at once, without animation; for example, 40 plus -15 gives
 * 25.
 */
package com.alsavan.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun snapSwipeOffset(
    offsetX: Animatable<Float, AnimationVector1D>,
    delta: Float
) {
    offsetX.snapTo(offsetX.value + delta)
}
