/*
 * Keeps the browser's tab list and active tab as Compose state. It creates a configured WebView
 * for each tab and feeds that WebView's client callbacks back into the tab's fields. Tabs load
 * lazily: a URL waits in pendingInitialUrl until activate runs, so only the tab being shown starts
 * loading. saveState and restoreState carry URLs, titles, incognito flags, the active index and
 * the home URL through a Bundle, and snapshotForRelaunch keeps that same bundle in a static field
 * for the next restore. Closing or destroying tabs detaches and destroys their WebViews, and
 * destroyAll also releases the pool.
 */
package com.alsavan.app

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayInputStream

/**
 * Owns the open [BrowserTab]s of one activity and their WebViews (taken from [WebViewPool] first),
 * keeps each tab's state current from its WebView's clients, and saves and restores the tab list.
 */
class TabManager(private val activity: Activity, private val historyStore: HistoryStore) {
    /**
     * Changed only by this class; the UI reads it as state.
     */
    val tabs = mutableStateListOf<BrowserTab>()
    var activeTab: BrowserTab? by mutableStateOf(null)
        private set

    /** Requests answered empty by the ad blocker since this manager was created. */
    var blockedCount by mutableIntStateOf(0)
        private set

    /** A download offered by a page, waiting for the user's decision; null when none. */
    var pendingDownload: PendingDownload? by mutableStateOf(null)

    /**
     * Checked for every request in TabClient, and its hide selectors are applied after each page
     * finishes.
     */
    val adBlock: AdBlockEngine = StaticHostBlockEngine()
    /**
     * The default URL for new tabs and for pristine tabs. It is changed by updateHomeUrl and by
     * restoreState.
     */
    private var homeUrl = SettingsRepository.DEFAULT_HOME_PAGE
    private var textZoom = SettingsRepository.DEFAULT_TEXT_ZOOM
    /**
     * Tab ids count up from 1 for this manager's lifetime and are never reused.
     */
    private var nextId = 1L

    /**
     * Prefers the activity's saved bundle and falls back to the relaunch snapshot. The snapshot is
     * cleared in both cases, so it is used at most once.
     */
    fun restoreState(savedInstanceState: Bundle?): RestoreOutcome {
        val state = savedInstanceState?.getBundle(KEY_STATE) ?: relaunchSnapshot
        relaunchSnapshot = null
        val urls = state?.getStringArrayList(KEY_URLS).orEmpty()
        // No bundle, or a bundle with no URLs, tells the caller to create the first tab.
        if (state == null || urls.isEmpty()) return RestoreOutcome.NEEDS_INITIAL_TAB
        // A restored activity skips the boot tab, which is where the home page is otherwise set.
        homeUrl = state.getString(KEY_HOME) ?: homeUrl
        val titles = state.getStringArrayList(KEY_TITLES).orEmpty()
        // A missing flag array treats every tab as normal, and getOrElse covers a flag array or
        // title list shorter than the URLs.
        val incognito = state.getBooleanArray(KEY_INCOGNITO) ?: BooleanArray(urls.size)
        urls.forEachIndexed { i, url ->
            val tab = createTab(incognito.getOrElse(i) { false })
            tab.title = titles.getOrElse(i) { "" }
            tab.url = url
            // Loaded when the tab is first shown, so only the active tab loads now.
            tab.pendingInitialUrl = url.ifEmpty { null }
            tabs.add(tab)
        }
        // The saved index is clamped into range; for example, index 5 with 3 tabs activates the
        // last tab.
        activate(tabs[state.getInt(KEY_ACTIVE).coerceIn(0, tabs.size - 1)])
        // activate loads the pending URL and sets loadedUrl, so loadedUrl stays null only when the
        // active tab was saved with an empty URL; that case is reported as PRISTINE_TAB.
        return if (activeTab?.loadedUrl == null) RestoreOutcome.PRISTINE_TAB else RestoreOutcome.RESTORED
    }

    fun saveState(outState: Bundle) {
        outState.putBundle(KEY_STATE, Bundle().apply {
            // A tab not yet shown has an empty url but a pending one, and the pending URL is saved
            // instead so the tab survives.
            putStringArrayList(KEY_URLS, ArrayList(tabs.map { it.url.ifEmpty { it.pendingInitialUrl.orEmpty() } }))
            putStringArrayList(KEY_TITLES, ArrayList(tabs.map { it.title }))
            putBooleanArray(KEY_INCOGNITO, tabs.map { it.incognito }.toBooleanArray())
            // indexOf returns −1 when there is no active tab, and that is stored as 0.
            putInt(KEY_ACTIVE, tabs.indexOf(activeTab).coerceAtLeast(0))
            putString(KEY_HOME, homeUrl)
        })
    }

    /** Keeps the open tabs for the activity that the next locale switch recreates. */
    fun snapshotForRelaunch() {
        // Runs saveState into a throwaway bundle and keeps only the inner state bundle, which has
        // the same shape restoreState reads.
        relaunchSnapshot = Bundle().also { saveState(it) }.getBundle(KEY_STATE)
    }

    fun warmPool() = WebViewPool.warmUp(activity)

    /**
     * The same as warmPool, but with no delay.
     */
    fun warmPoolNow() = WebViewPool.warmUp(activity, delayMs = 0)

    fun updateHomeUrl(home: String) {
        homeUrl = home
    }

    /**
     * An exact string match; null never matches.
     */
    fun isHome(url: String?): Boolean = url != null && url == homeUrl

    fun ensureInitialTab() {
        if (tabs.isEmpty()) newTab()
    }

    /**
     * With no active tab, this opens a new home tab; a tab that has already loaded something is
     * left alone.
     */
    fun loadHomeIntoPristineActiveTab() {
        val tab = activeTab ?: return newTab()
        if (tab.loadedUrl == null) load(tab, homeUrl)
    }

    /** An http(s) link handed in by another app opens in a new tab above the current one. */
    fun openExternalUrl(url: String) = newTab(url = url)

    /**
     * The URL is only pending at first, but activate loads it right away because the new tab
     * becomes active.
     */
    fun newTab(incognito: Boolean = false, url: String = homeUrl) {
        val tab = createTab(incognito)
        tab.pendingInitialUrl = url
        tabs.add(tab)
        activate(tab)
    }

    /**
     * Ignores tabs that are no longer in the list, such as a closed one.
     */
    fun switchTo(tab: BrowserTab) {
        if (tab in tabs) activate(tab)
    }

    /** Closing the last tab opens a fresh home tab, so one tab is always open. */
    fun closeTab(tab: BrowserTab) {
        val index = tabs.indexOf(tab)
        if (index < 0) return
        tabs.removeAt(index)
        release(tab)
        // If the closed tab was active, the tab now at its index takes over, or the new last tab
        // if it was last. For example, closing index 2 of 3 activates index 1.
        if (tabs.isEmpty()) newTab()
        else if (activeTab === tab) activate(tabs[index.coerceAtMost(tabs.size - 1)])
    }

    /** Opens [url] in the active tab; a blank URL opens nothing. */
    fun loadInActive(url: String) {
        if (url.isBlank()) return
        // With no active tab, a new tab opens on the URL.
        activeTab?.let { load(it, url) } ?: newTab(url = url)
    }

    /**
     * Returns false when there is no page to go back to, so the caller can handle back itself.
     */
    fun goBack(): Boolean {
        val view = activeTab?.webView ?: return false
        if (!view.canGoBack()) return false
        view.goBack()
        return true
    }

    /**
     * Stored for tabs created later and applied to every open WebView now.
     */
    fun applyTextZoom(percent: Int) {
        textZoom = percent
        tabs.forEach { it.webView.settings.textZoom = percent }
    }

    /**
     * Destroys each tab's WebView, empties the list and clears the active tab, then releases the
     * pool's views.
     */
    fun destroyAll() {
        tabs.forEach { release(it) }
        tabs.clear()
        activeTab = null
        WebViewPool.releaseAll(activity)
    }

    private fun activate(tab: BrowserTab) {
        activeTab = tab
        tab.pendingInitialUrl?.let { load(tab, it) }
    }

    /**
     * Clears pendingInitialUrl first, so a later activate does not load it again. url and
     * loadedUrl are set before the WebView reports onPageStarted.
     */
    private fun load(tab: BrowserTab, url: String) {
        tab.pendingInitialUrl = null
        tab.loadedUrl = url
        tab.url = url
        tab.errorText = null
        tab.webView.loadUrl(url)
    }

    /**
     * Marks the tab released, detaches its view from any parent, then destroys it. A throwing
     * destroy is swallowed, so release still completes.
     */
    private fun release(tab: BrowserTab) {
        tab.released = true
        (tab.webView.parent as? ViewGroup)?.removeView(tab.webView)
        runCatching { tab.webView.destroy() }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createTab(incognito: Boolean): BrowserTab {
        // A pooled WebView is used when one is available; otherwise a new one is built on the
        // activity.
        val view = WebViewPool.acquire() ?: WebView(activity)
        val tab = BrowserTab(nextId++, view, incognito)
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Uses the manager's current zoom, so new tabs match what applyTextZoom last set.
            textZoom = this@TabManager.textZoom
        }
        view.webViewClient = TabClient(tab)
        view.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                tab.progress = newProgress
            }

            override fun onReceivedTitle(view: WebView, title: String?) {
                tab.title = title.orEmpty()
            }
        }
        // A download started by a page is only recorded as pendingDownload, with its referer and
        // cookies, and a newer one replaces one still pending; nothing is fetched here.
        view.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            pendingDownload = PendingDownload(
                url = url,
                fileName = URLUtil.guessFileName(url, contentDisposition, mimeType),
                contentLength = contentLength,
                userAgent = userAgent,
                contentDisposition = contentDisposition,
                mimeType = mimeType,
                referer = tab.url.ifEmpty { null },
                cookie = runCatching { CookieManager.getInstance().getCookie(url) }.getOrNull(),
            )
        }
        return tab
    }

    private inner class TabClient(private val tab: BrowserTab) : WebViewClient() {
        /**
         * Returns true for URLs that SchemeGuard reports as app schemes, which keeps the WebView
         * from loading them; all other URLs load normally.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            SchemeGuard.isAppScheme(request.url.toString())

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            // Requests that are not blocked return null, so the WebView fetches them.
            if (!adBlock.shouldBlock(request.url.toString())) return null
            // Called off the main thread; the count is Compose state, so it changes on the main thread.
            activity.runOnUiThread { blockedCount++ }
            // A blocked request gets an empty text/plain body instead of a network fetch.
            return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
        }

        /**
         * Resets the error and the progress for each new page.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            tab.url = url
            tab.errorText = null
            tab.progress = 0
        }

        /**
         * Records the visit, marked ephemeral for incognito tabs. It then injects the SchemeGuard
         * script and, when CosmeticFilter builds one from the hide selectors, the cosmetic script.
         */
        override fun onPageFinished(view: WebView, url: String) {
            tab.url = url
            tab.progress = 100
            tab.canGoBack = view.canGoBack()
            // Only a non-blank page title replaces the one set by onReceivedTitle.
            view.title?.takeIf { it.isNotBlank() }?.let { tab.title = it }
            historyStore.record(tab.title, url, ephemeral = tab.incognito)
            PerfTrace.reportBootFirstPage(url)
            view.evaluateJavascript(SchemeGuard.script, null)
            CosmeticFilter.script(adBlock.hideSelectors)?.let { view.evaluateJavascript(it, null) }
        }

        /**
         * Keeps canGoBack current for history changes that do not run through onPageFinished.
         */
        override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
            tab.canGoBack = view.canGoBack()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Subresource errors are ignored; only a failure of the main document sets errorText.
            if (!request.isForMainFrame) return
            tab.errorText = activity.getString(
                when (error.errorCode) {
                    // Host lookup gets its own message, connect and timeout errors share the
                    // network message, and every other code gets the generic load-failure message.
                    ERROR_HOST_LOOKUP -> R.string.error_host_lookup
                    ERROR_CONNECT, ERROR_TIMEOUT -> R.string.error_network
                    else -> R.string.error_load_failed
                },
            )
        }
    }

    /**
     * relaunchSnapshot lives in the companion, so it is shared by every TabManager in the process
     * and outlives the activity that set it.
     */
    private companion object {
        const val KEY_STATE = "aub_tabs"
        /**
         * Keys inside the bundle saved under KEY_STATE.
         */
        const val KEY_URLS = "urls"
        const val KEY_TITLES = "titles"
        const val KEY_INCOGNITO = "incognito"
        const val KEY_ACTIVE = "active"
        const val KEY_HOME = "home"

        /** Set by [snapshotForRelaunch] and taken by the next [restoreState]. */
        var relaunchSnapshot: Bundle? = null
    }
}
