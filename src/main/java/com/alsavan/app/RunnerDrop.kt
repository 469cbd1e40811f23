package com.alsavan.app

/**
 * A falling pickup: position and velocity in px and px/s; gravity changes only vy.
 */
internal class RunnerDrop(
    var x: Float,
    var y: Float,
    val vx: Float,
    var vy: Float,
    val kind: RunnerPick,
)
