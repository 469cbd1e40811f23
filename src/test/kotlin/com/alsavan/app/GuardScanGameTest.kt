/*
 * Checks, under Robolectric, the request guard in the tab WebView's client, its refusal of
 * app-scheme links, the QR scan flow and the runner game. The guard tests call the shadow
 * WebView's client directly with requests made by the request helper, then read what comes back:
 * an empty response or null from interception, and true or false from URL overrides. The scan test
 * taps the scan button, checks the ScanActivity intent that was started, and feeds a result back
 * through the activity shadow. The game test moves the Compose main clock forward a minute to play
 * one run to its end.
 */
package com.alsavan.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GuardScanGameTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = runDroppedUiDispatch()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun blockedHostIsAnsweredEmptyAndCounted() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            val tabs = TabManager(activity, HistoryStore(activity)).apply { newTab(url = "http://127.0.0.1/") }
            val view = tabs.activeTab!!.webView
            val client = shadowOf(view).webViewClient
            // A request to a listed ad host gets a response whose stream is empty: the first
            // read() returns -1.
            val blocked = client.shouldInterceptRequest(view, request("https://ads.doubleclick.net/a.js"))
            assertEquals(-1, blocked!!.data.read())
            // A local host is not intercepted. Returning null lets the WebView load it normally.
            assertNull(client.shouldInterceptRequest(view, request("http://127.0.0.1/a.js")))
            // Only the blocked request is counted.
            assertEquals(1, tabs.blockedCount)
            client.onPageFinished(view, "http://127.0.0.1/")
            // After a page finishes, the client runs exactly the script that CosmeticFilter.script
            // builds from the ad block's hide selectors.
            assertEquals(CosmeticFilter.script(tabs.adBlock.hideSelectors), shadowOf(view).lastEvaluatedJavascript)
        }
    }

    @Test
    fun appSchemeNavigationIsRefusedAndHttpFollowed() {
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            val view = compose.shownWebView(it)
            val client = shadowOf(view).webViewClient
            // true means the client handled the URL itself and the WebView does not load it. The
            // app scheme is refused this way, while false leaves the http link to load.
            assertTrue(client.shouldOverrideUrlLoading(view, request("baiduboxapp://open?url=http%3A%2F%2F127.0.0.1")))
            assertFalse(client.shouldOverrideUrlLoading(view, request("http://127.0.0.1/next")))
        }
    }

    @Test
    fun scanOpensUrlsSearchesWordsAndToastsEmptyOrDenied() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Each scan taps the button, checks that ScanActivity was started for a result, and then
        // hands code and result back to the activity as the scanner would.
        fun scan(code: Int, result: Intent) {
            compose.onNodeWithContentDescription(context.getString(R.string.cd_scan)).performClick()
            scenario.onActivity {
                val started = shadowOf(it).nextStartedActivityForResult
                assertEquals(ScanActivity::class.java.name, started.intent.component?.className)
                shadowOf(it).receiveResult(started.intent, code, result)
            }
            // Lets the UI handle the result before the test checks it.
            compose.waitForIdle()
        }
        fun text(contents: String) = Intent().putExtra(Intents.Scan.RESULT, contents)
        // Text that forms a URL is loaded as it stands, and plain words go to the default engine's
        // search URL.
        scan(Activity.RESULT_OK, text("http://127.0.0.1/qr"))
        scenario.onActivity { assertEquals("http://127.0.0.1/qr", compose.loadedUrl(it)) }
        scan(Activity.RESULT_OK, text("hello world"))
        scenario.onActivity { assertEquals(SearchEngine.DEFAULT.searchUrl("hello world"), compose.loadedUrl(it)) }
        // Text that is only whitespace gives the empty toast. A cancel that carries the
        // missing-permission extra gives the denied toast.
        scan(Activity.RESULT_OK, text(" \n"))
        assertEquals(context.getString(R.string.scan_empty), ShadowToast.getTextOfLatestToast())
        scan(Activity.RESULT_CANCELED, Intent().putExtra(Intents.Scan.MISSING_CAMERA_PERMISSION, true))
        assertEquals(context.getString(R.string.scan_permission_denied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tapStartsTheRunFramesScoreAndACollisionEndsIt() {
        ActivityScenario.launch(MainActivity::class.java)
        // The full-screen game, from the drawer; after it closes the home page's game shows the new best.
        compose.openDrawerEntry(R.string.drawer_game)
        val tapStart = context.getString(R.string.game_tap_start)
        compose.onNodeWithText(tapStart).performClick()
        // The start prompt disappears once the tap starts the run.
        compose.onNodeWithText(tapStart).assertDoesNotExist()
        // Moving the test clock a full minute plays the run until a collision ends it.
        compose.mainClock.advanceTimeBy(60_000)
        // Game over shows Restart twice: as the title and as the control.
        compose.onAllNodesWithText(context.getString(R.string.game_restart)).assertCountEquals(2)
        // The best score stored through RunnerStore must be above zero and must show both in the
        // game and after it closes.
        val best = RunnerStore.best(context)
        assertTrue(best > 0)
        compose.onNodeWithText(context.getString(R.string.game_best, best)).assertExists()
        compose.onNodeWithText(context.getString(R.string.game_close)).performClick()
        compose.onNodeWithText(context.getString(R.string.game_best, best)).assertExists()
    }
}
