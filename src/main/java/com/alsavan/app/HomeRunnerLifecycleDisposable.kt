/*
 * Compose DisposableEffect result that detaches the given observer from its lifecycle when the
 * effect leaves composition or its keys change.
 */
package com.alsavan.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * dispose 时把 observer 从 lifecycle 上移除（防 lifecycle 引用泄漏）。
 */
class HomeRunnerLifecycleDisposable(
  private val lifecycle: Lifecycle,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  override fun dispose() {
    lifecycle.removeObserver(observer)
  }
}
