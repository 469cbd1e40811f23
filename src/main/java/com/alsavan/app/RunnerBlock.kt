/*
 * Only x can change after construction; width and height stay fixed.
 */
package com.alsavan.app

internal class RunnerBlock(
    var x: Float,
    val w: Float,
    val h: Float,
)
