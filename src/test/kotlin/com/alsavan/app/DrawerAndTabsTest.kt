/*
 * Drives MainActivity under Robolectric through the side drawer and the tab switcher, checking
 * bookmarks, the night switch, tab handling, incognito history and add-to-home shortcuts. Each
 * test starts the activity through launch, which stores the scenario so tearDown can close it and
 * set the theme back to its default. Page events are faked by calling the shadow WebView's clients
 * directly, for example onPageStarted or onReceivedTitle. These calls go to the view that shown
 * returns once the Compose UI is idle. Results that arrive later, such as toasts, file writes and
 * status-bar changes, are polled through waitFor with a ten-second limit.
 */
package com.alsavan.app

import android.app.Application
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.webkit.WebView
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DrawerAndTabsTest {
    /**
     * The rule is empty: activities are launched by the tests through ActivityScenario, and the
     * rule only finds and drives the Compose content they show.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Set by launch. It stays null when a test launches nothing, and then tearDown has nothing to
     * close.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() = runDroppedUiDispatch()

    /** Closes the activity, so a failed test leaves no half-run screen to the next, and resets the theme. */
    @After
    fun tearDown() = runBlocking {
        scenario?.close()
        SettingsRepository(app).setThemeMode(ThemeMode.DEFAULT)
    }

    private fun str(id: Int) = app.getString(id)

    /**
     * With a url, the intent becomes an ACTION_VIEW link that carries it as data, as when another
     * app opens a link. Without one, the activity starts plainly.
     */
    private fun launch(url: String? = null): ActivityScenario<MainActivity> {
        val intent = Intent(app, MainActivity::class.java)
        if (url != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url))
        return ActivityScenario.launch<MainActivity>(intent).also { scenario = it }
    }

    private fun openTabs() = compose.onNodeWithContentDescription(str(R.string.cd_tabs)).performClick()

    /** The active tab's WebView, once the UI has caught up with the last action. */
    private fun shown(scenario: ActivityScenario<MainActivity>): WebView {
        // Waiting first lets an action such as a tab switch finish before the active WebView is
        // read. Otherwise the view read could still be the one from before that action.
        compose.waitForIdle()
        // onActivity runs the block on the main thread before it returns, so the view is passed
        // out through a lateinit local.
        lateinit var view: WebView
        scenario.onActivity { view = compose.shownWebView(it) }
        return view
    }

    /**
     * Polls condition for up to 10_000 ms through the shared waitRunningPosted helper.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitRunningPosted(10_000, condition)

    @Test
    fun drawerBookmarksAndUnbookmarksTheCurrentPage() {
        val scenario = launch()
        compose.openDrawerEntry(R.string.drawer_bookmark)
        // Before any page has started, bookmarking is refused with the need-page toast.
        assertEquals(str(R.string.bookmark_need_page), ShadowToast.getTextOfLatestToast())
        val view = shown(scenario)
        // Calling the shadow's client directly gives the tab a started page without any real load.
        shadowOf(view).webViewClient.onPageStarted(view, "http://127.0.0.1:1/page", null)
        compose.onNodeWithText(str(R.string.drawer_bookmark)).performClick()
        assertEquals(str(R.string.bookmark_added_toast), ShadowToast.getTextOfLatestToast())
        // Once the page is added, the drawer entry shows the bookmarked label. Tapping it removes
        // the bookmark, and the entry goes back to the plain bookmark label.
        compose.onNodeWithText(str(R.string.drawer_bookmarked)).performClick()
        assertEquals(str(R.string.bookmark_removed_toast), ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText(str(R.string.drawer_bookmark)).assertExists()
    }

    @Test
    fun nightSwitchTurnsTheThemeDark() {
        val scenario = onAppRecomposer { launch() }
        // The default theme reports light status bars. After the night switch this must read
        // false, which is polled because the theme change lands later.
        assertTrue(scenario.lightStatusBars())
        compose.openDrawerEntry(R.string.drawer_night)
        waitFor { !scenario.lightStatusBars() }
    }

    @Test
    fun switcherOpensSwitchesAndClosesTabs() {
        val scenario = launch()
        val first = shown(scenario)
        // Titles are set through the chrome client so the switcher can list the tabs by text.
        shadowOf(first).webChromeClient.onReceivedTitle(first, "First")
        openTabs()
        compose.onNodeWithText(str(R.string.tab_new)).performClick()
        val second = shown(scenario)
        // A new tab has its own WebView object, so the tabs are told apart by identity, not by
        // equality.
        assertNotSame(first, second)
        shadowOf(second).webChromeClient.onReceivedTitle(second, "Second")
        val tabsButton = compose.onNodeWithContentDescription(str(R.string.cd_tabs))
        // The tabs button's text is the number of open tabs.
        tabsButton.assert(hasText("2"))

        openTabs()
        compose.onNodeWithText("First").performClick()
        // Picking a tab by its title makes the same WebView object active again.
        assertSame(first, shown(scenario))

        openTabs()
        // Each row has its own close button, so this one is picked as the close button whose
        // parent holds the Second title.
        compose.onNode(hasContentDescription(str(R.string.tab_close)) and hasParent(hasText("Second"))).performClick()
        tabsButton.assert(hasText("1"))
        // Swiping the only remaining tab left closes it too. Yet the count stays at 1 and the
        // shown WebView is a different object, so closing the last tab leaves a fresh one open.
        compose.onNodeWithText("First").performTouchInput { swipeLeft() }
        compose.onNodeWithText("First").assertDoesNotExist()
        tabsButton.assert(hasText("1"))
        assertNotSame(first, shown(scenario))
    }

    @Test
    fun incognitoTabLeavesNoStoredHistory() {
        val scenario = launch()
        // visit reads the shown tab again on each call, so it works whether or not toggling
        // incognito changes the active tab.
        val visit = { url: String -> shown(scenario).let { shadowOf(it).webViewClient.onPageFinished(it, url) } }
        compose.openDrawerEntry(R.string.drawer_incognito)
        assertEquals(str(R.string.drawer_incognito_on), ShadowToast.getTextOfLatestToast())
        visit("http://127.0.0.1:1/secret")
        compose.onNodeWithText(str(R.string.drawer_incognito)).performClick()
        assertEquals(str(R.string.drawer_incognito_off), ShadowToast.getTextOfLatestToast())
        visit("http://127.0.0.1:1/open")
        val file = File(app.filesDir, "history.json")
        // The history file is written later. The check waits for the visit made after incognito
        // ended, and only then looks for the incognito URL.
        waitFor { file.exists() && file.readText().contains("/open") }
        assertFalse(file.readText().contains("/secret"))
    }

    @Test
    fun addToHomeRequestsAPinAndFallsBackWithoutOne() {
        // Port 1 on loopback refuses at once, so the icon falls back to a letter avatar.
        launch("http://127.0.0.1:1/page")
        compose.openDrawerEntry(R.string.drawer_add_home)
        // The preparing toast shows at once. The done and requested toasts come after the icon
        // fetch, so done is awaited first and requested is then looked for among all toasts shown.
        assertEquals(str(R.string.add_home_preparing), ShadowToast.getTextOfLatestToast())
        waitFor { ShadowToast.showedToast(str(R.string.add_home_done)) }
        assertTrue(ShadowToast.showedToast(str(R.string.add_home_requested)))
        // With pinning supported, no help dialog opens.
        compose.onNodeWithText(str(R.string.add_home_help_title)).assertDoesNotExist()

        // Turning off pin support in the ShortcutManager shadow sends the flow down its other
        // path. That path gives the dynamic-shortcut toast and a help dialog with an App info
        // button.
        shadowOf(app.getSystemService(ShortcutManager::class.java)).setIsRequestPinShortcutSupported(false)
        compose.openDrawerEntry(R.string.drawer_add_home)
        waitFor { ShadowToast.showedToast(str(R.string.add_home_dynamic_toast)) }
        compose.onNodeWithText(str(R.string.add_home_help_app_info)).performClick()
        // That button opens the system app-details screen for this package.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        assertEquals("package:com.alsavan.app", started.dataString)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun addToHomeSkipsAnIconTooSmallForTheLauncher() {
        // A 16 by 16 bitmap filled with red. A red pixel in the pinned icon would show that this
        // tiny image was used.
        val tiny = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val png = ByteArrayOutputStream().also { tiny.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // The site's root declares only a 16 px icon.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // One handler serves every path. /tiny.png gets the PNG bytes, and any other path gets
            // the page whose link declares that icon.
            createContext("/") { ex ->
                val body = if (ex.requestURI.path == "/tiny.png") png else "<link rel=\"icon\" href=\"/tiny.png\">".toByteArray()
                // Sends the exact byte length, so the body is sent with a fixed length rather than
                // chunked.
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            // The server was bound to port 0, so the OS picked a free port, read back here through
            // server.address.port.
            launch("http://127.0.0.1:${server.address.port}/page")
            compose.openDrawerEntry(R.string.drawer_add_home)
            waitFor { ShadowToast.showedToast(str(R.string.add_home_done)) }
            // single fails unless exactly one shortcut was pinned.
            val icon = app.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts.single().icon!!.bitmap
            // Samples the pixel a quarter of the way into each side. If it is not red, the 16 px
            // icon was not used as it stands.
            assertNotEquals(Color.RED, icon.getPixel(icon.width / 4, icon.height / 4))
        } finally {
            // stop(0) closes the server without waiting, and finally makes this run even when the
            // test fails.
            server.stop(0)
        }
    }
}
