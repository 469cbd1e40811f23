/*
 * Names the three phases a run can be in.
 */
package com.alsavan.app

internal enum class RunnerPhase { READY, RUNNING, DEAD }
