package com.alsavan.app

import androidx.compose.runtime.DisposableEffectResult

/**
 * Stops the frame monitor when the effect leaves the composition.
 */
internal class FrameMonitorDisposable : DisposableEffectResult {
    /**
     * Called when the effect leaves composition or is restarted by key changes.
     */
    override fun dispose() = PerfTrace.stopFrameMonitor()
}
