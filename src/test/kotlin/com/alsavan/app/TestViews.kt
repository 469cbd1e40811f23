package com.alsavan.app

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The WebView shown in [activity] (only the active tab's is attached). Without a cached home page
 * the first tab opens after a DataStore read, so this waits up to 5 s of frames for it. Under the
 * rule, recomposition follows the rule's clock, so each wait advances it by a frame.
 */
fun ComposeTestRule.shownWebView(activity: Activity): WebView {
    fun find(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    repeat(500) {
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        mainClock.advanceTimeByFrame()
        find(activity.window.decorView)?.let { return it }
        Thread.sleep(10)
    }
    error("no WebView on screen")
}

/** Waits for work done off the main thread, running what it posts back to the main looper. */
fun ComposeTestRule.waitRunningPosted(timeoutMillis: Long, condition: () -> Boolean) = waitUntil(timeoutMillis) {
    ShadowLooper.idleMainLooper()
    condition()
}

fun ComposeTestRule.loadedUrl(activity: Activity): String? = shadowOf(shownWebView(activity)).lastLoadedUrl

/** Opens the side drawer with the menu button and taps its [entry], as the user does. */
fun ComposeTestRule.openDrawerEntry(entry: Int) {
    val app = ApplicationProvider.getApplicationContext<Context>()
    onNodeWithContentDescription(app.getString(R.string.cd_menu)).performClick()
    onNodeWithText(app.getString(entry)).performScrollTo().performClick()
}

/**
 * Runs [launch] so that the window composes on the app's own recomposer, as in use. The rule's
 * recomposer sometimes leaves the app's root unrecomposed after a stored change, so tests that read
 * what the root applies (the theme) launch this way; its frames run on the main looper, and the
 * rule still finds and clicks the nodes.
 */
@OptIn(InternalComposeUiApi::class)
fun <T> onAppRecomposer(launch: () -> T): T = WindowRecomposerPolicy.withFactory(WindowRecomposerFactory.LifecycleAware, launch)

/** Whether the status bar shows dark icons, as the app sets them for a light theme. */
fun ActivityScenario<MainActivity>.lightStatusBars(): Boolean {
    var light = false
    onActivity { light = WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars }
    return light
}

/** The app's own TabManager or store: a private field of its MainActivity. */
inline fun <reified T> MainActivity.field(name: String) =
    MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/**
 * Robolectric clears the main looper between tests. A dispatch that Compose's UI dispatcher had
 * queued at that moment (the home page's game keeps one queued) is lost, and the dispatcher then
 * never queues another, so no state change reaches the screen. UI test classes run the lost
 * dispatch before each test. They also drop the process's FileDownloader, which an earlier test's
 * app made.
 */
fun runDroppedUiDispatch() {
    processDownloader = null
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
    (dispatcher.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher) as Runnable).run()
}

/** A main-frame GET of [url], as the WebView hands it to the app's WebViewClient. */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * FileProvider keeps the folders it resolved in a static cache, while Robolectric gives each test
 * a data folder of its own; test classes that share files through it clear the cache first.
 */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
