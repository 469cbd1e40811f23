package com.alsavan.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val settings = SettingsRepository(context)
    private val history = HistoryStore(context)
    private lateinit var tabManager: TabManager
    private var opened: Overlay? = null
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** Closes the activities too: one left open with a dialog breaks the dialogs of later tests. */
    @Before
    fun setUp() = runDroppedUiDispatch()

    @After
    fun reset() = runBlocking {
        scenarios.forEach { it.close() }
        settings.setSearchEngine(SearchEngine.DEFAULT)
        settings.clearHomePage()
        settings.setThemeMode(ThemeMode.DEFAULT)
        settings.setTextZoom(SettingsRepository.DEFAULT_TEXT_ZOOM)
        settings.setReaderEnabled(true)
        settings.setLanguage(AppLanguage.DEFAULT)
        AppLocale.apply(AppLanguage.DEFAULT)
    }

    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent).also { scenarios += it }

    /** Starts the app, then shows SettingsScreen in its window with a TabManager of its own. */
    private fun openSettings(intent: Intent = Intent(context, MainActivity::class.java)): ActivityScenario<MainActivity> =
        launch(intent).onActivity { activity ->
            tabManager = TabManager(activity, history)
            activity.setContent {
                AubTheme(darkTheme = false) {
                    SettingsScreen(settings, tabManager, history, onOpen = { opened = it }, onDismiss = { opened = Overlay.NONE })
                }
            }
        }

    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(TIMEOUT) { condition() }

    private fun click(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    private fun waitFor(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun chosenEngineIsUsedByTheAddressBar() {
        val scenario = openSettings()
        click("Search engine")
        click("Bing")
        waitUntil { runBlocking { settings.searchEngine.first() } == SearchEngine.BING }
        scenario.recreate()
        val field = compose.onNode(hasSetTextAction())
        // Searched again until the new BrowserScreen has collected the stored engine.
        waitUntil {
            field.performTextReplacement("hello")
            field.performImeAction()
            var url: String? = null
            scenario.onActivity { url = loadedUrl(it) }
            url == "https://www.bing.com/search?q=hello"
        }
    }

    @Test
    fun homePageIsSavedRejectedWhenInvalidAndReset() {
        openSettings()
        val field = compose.onNode(hasSetTextAction())
        field.performTextReplacement("not a url")
        click("Save")
        waitFor("Enter a valid http or https address")
        field.performTextReplacement("example.org/start")
        click("Save")
        waitFor("Current: https://example.org/start")
        assertTrue(tabManager.isHome("https://example.org/start"))
        assertEquals("Home page saved", ShadowToast.getTextOfLatestToast())
        click("Use default")
        waitFor("Current: built-in home page")
        assertTrue(tabManager.isHome(SettingsRepository.DEFAULT_HOME_PAGE))
    }

    @Test
    fun languageSwitchesTheAppLocaleAndKeepsTheTabs() {
        val scenario = openSettings()
        scenario.onActivity { tabManager.newTab(url = "https://127.0.0.1/kept") }
        click("Language")
        click("Français")
        waitUntil { AppCompatDelegate.getApplicationLocales().toLanguageTags() == "fr" }
        assertEquals(AppLanguage.FRENCH, runBlocking { settings.language.first() })
        scenario.close()
        launch().onActivity {
            assertEquals("https://127.0.0.1/kept", loadedUrl(it))
        }
    }

    @Test
    fun themeFollowsTheChosenMode() {
        val scenario = openSettings()
        click("Theme")
        click("Dark")
        scenario.recreate()
        waitUntil {
            var light = true
            scenario.onActivity { light = WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars }
            !light
        }
    }

    @Test
    fun textZoomReachesTheTabsWebViewAndResets() {
        val scenario = openSettings()
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(130f) }
        waitFor("130%")
        click("Reset")
        waitFor("100%")
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(130f) }
        waitFor("130%")
        scenario.recreate()
        waitUntil {
            var zoom = 0
            scenario.onActivity { zoom = shownWebView(it).settings.textZoom }
            zoom == 130
        }
    }

    @Test
    fun readerSwitchHidesTheReaderButton() {
        val scenario = openSettings(Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8080/a")).setClass(context, MainActivity::class.java))
        click("Reader view")
        waitUntil { !runBlocking { settings.readerEnabled.first() } }
        scenario.recreate()
        waitUntil { compose.onAllNodesWithContentDescription("Reader view").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun adBlockShowsItsListAndCount() {
        val scenario = openSettings()
        scenario.onActivity {
            tabManager.newTab(url = "https://127.0.0.1/")
            val view = tabManager.activeTab!!.webView
            shadowOf(view).webViewClient.shouldInterceptRequest(view, request("https://ads.doubleclick.net/a.js"))
        }
        waitFor("1 blocked so far")
        waitFor("Built-in list (12 hosts)")
    }

    @Test
    fun clearDataEmptiesHistoryAfterConfirmation() {
        openSettings()
        history.record("A", "https://127.0.0.1/a", ephemeral = false)
        click("Clear")
        compose.onNodeWithText("Confirm").performClick()
        waitUntil { history.entries.isEmpty() }
        assertEquals("Browsing data cleared", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aboutEntriesOpenTheirScreens() {
        openSettings()
        waitFor("Version ${BuildConfig.VERSION_NAME}")
        for ((label, overlay) in listOf(
            "Open-source licences" to Overlay.LICENSES, "Privacy policy" to Overlay.PRIVACY,
            "Downloads" to Overlay.DOWNLOADS, "Done" to Overlay.NONE,
        )) {
            click(label)
            assertEquals(overlay, opened)
        }
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private companion object {
        const val TIMEOUT = 5_000L
    }
}
