/*
 * A WebView client for article pages. It sends link taps to an outside app, and it fetches
 * sub-resource images itself with a browser-like user agent and a referer. The URL of any image
 * that fails is remembered, and later requests for it get an empty 204 reply with no new fetch.
 * onPageReady runs each time a page finishes loading.
 */
package com.alsavan.app

import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.ByteArrayInputStream
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

internal class ReaderWebViewClient(
    private val context: Context,
    private val refererUrl: String,
    private val onPageReady: () -> Unit,
) : WebViewClient() {

    /**
     * A concurrent set, because shouldInterceptRequest may run off the main thread.
     */
    private val failedImages = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /**
     * Removes the "; wv" WebView token from the default agent. If reading the default throws, it
     * falls back to "Mozilla/5.0".
     */
    private val userAgent: String by lazy {
        runCatching { WebSettings.getDefaultUserAgent(context).replace("; wv", "") }
            .getOrDefault("Mozilla/5.0")
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        onPageReady()
    }

    /**
     * Always returns true, so the WebView itself never navigates. http and https links open
     * through ACTION_VIEW, other schemes are dropped, and a null URL is ignored.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url ?: return true
        val scheme = url.scheme?.lowercase().orEmpty()

        if (scheme == "http" || scheme == "https") {
            runCatching {
                // NEW_TASK is needed because the context may not be an Activity.
                context.startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.onFailure { error ->
                Log.w(TAG, "正文链接交给系统浏览器失败：$url", error)
            }
        }
        return true
    }

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        // Returning null lets the WebView load the request normally, so main-frame pages are never
        // intercepted.
        if (request.isForMainFrame) return null
        val url = request.url?.toString().orEmpty()
        if (url.isEmpty() || !isHttp(url) || !looksLikeImage(request, url)) return null

        if (failedImages.contains(url)) return emptyImageResponse()

        return fetchImage(url) ?: run {
            failedImages.add(url)
            emptyImageResponse()
        }
    }

    private fun isHttp(url: String): Boolean =
        url.startsWith("http://") || url.startsWith("https://")

    private fun looksLikeImage(request: WebResourceRequest, url: String): Boolean {
        val accept = request.requestHeaders?.get("Accept").orEmpty()
        if (accept.contains("image", ignoreCase = true)) return true
        val path = url.substringBefore('#').substringBefore('?').lowercase()
        return IMAGE_EXTENSIONS.any { path.endsWith(it) }
    }

    /**
     * A null from fetchImageBytes becomes null here, which makes the caller record the failure.
     * The response encoding is left null.
     */
    private fun fetchImage(url: String): WebResourceResponse? {
        val image = fetchImageBytes(url, refererUrl, userAgent, MAX_IMAGE_BYTES, TAG) ?: return null
        return WebResourceResponse(image.mime, null, ByteArrayInputStream(image.bytes))
    }

    private fun emptyImageResponse(): WebResourceResponse {
        return WebResourceResponse(
            "image/*",
            null,
            ByteArrayInputStream(ByteArray(0)),
        ).apply {
            setStatusCodeAndReasonPhrase(204, "No Content")
        }
    }

    private companion object {
        const val TAG = "AubReaderWeb"
        val IMAGE_EXTENSIONS = listOf(".png", ".jpg", ".jpeg", ".gif", ".webp", ".bmp", ".avif", ".svg")
        /**
         * Passed to fetchImageBytes as its size limit: 8 × 1024 × 1024 = 8,388,608 bytes.
         */
        const val MAX_IMAGE_BYTES = 8 * 1024 * 1024
    }
}
