/*
 * A dispose hook that stops loading and then destroys the WebView. It swallows any exception
 * thrown by either call, so disposal never fails.
 */
package com.alsavan.app

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private class WebViewDisposable(
    private val scope: DisposableEffectScope,
    private val webView: WebView,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching {
            webView.stopLoading()
            webView.destroy()
        }
    }
}
