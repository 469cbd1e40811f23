package com.alsavan.app

import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * One browser tab, backed by its own [WebView].
 * Title, url, progress, nav-state (`canGoBack`) and error text are backed
 * by Compose state so Compose re-reads them when they change.
 */
data class BrowserTab(
    val id: Long,
    val webView: WebView,
    val incognito: Boolean,
) {
    /**
     * Body properties are outside equals, hashCode and copy(): tabs compare by id, webView and
     * incognito, and a copy shares webView but restarts this state at defaults.
     */
    var title by mutableStateOf("")
    var url by mutableStateOf("")
    var progress by mutableIntStateOf(100)
    var canGoBack by mutableStateOf(false)

    /** Error message for the current page, or null when there is none. */
    var errorText: String? by mutableStateOf(null)

    /** URL to load when the tab's view is first set up, if any. */
    @Volatile
    var pendingInitialUrl: String? = null

    /** URL last loaded into [webView], if any. */
    @Volatile
    var loadedUrl: String? = null

    /** True if the current navigation was started from the home-screen search box. */
    var fromHomeSearch = false

    /** Set true once this tab has been released. */
    @Volatile
    var released: Boolean = false
}
