/*
 * Uses the Settings screen as a user would, opening it from the drawer. Each test checks that one
 * choice reaches the rest of the app: the search engine, home page, language, theme, text zoom,
 * reader switch, ad block, clearing data and the about entries. Controls are found mostly by their
 * English labels. Results are read back from SettingsRepository, from the UI or from the shown
 * WebView, polling up to TIMEOUT because the stores and the screen update later. Every launched
 * activity is kept in scenarios, so reset can close them all and then write defaults back for each
 * setting the tests change, including the app locale.
 */
package com.alsavan.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val settings = SettingsRepository(context)
    /**
     * Holds every scenario a test starts, including ones launched after a close, so reset can
     * close them all.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @Before
    fun setUp() = runDroppedUiDispatch()

    /** Closes the activities too: one left open with a dialog breaks the dialogs of later tests. */
    @After
    fun reset() = runBlocking {
        scenarios.forEach { it.close() }
        settings.setSearchEngine(SearchEngine.DEFAULT)
        settings.clearHomePage()
        settings.setThemeMode(ThemeMode.DEFAULT)
        settings.setTextZoom(SettingsRepository.DEFAULT_TEXT_ZOOM)
        settings.setReaderEnabled(true)
        settings.setLanguage(AppLanguage.DEFAULT)
        // The locale itself is applied as well, so the running app returns to the default language
        // and not just the stored choice.
        AppLocale.apply(AppLanguage.DEFAULT)
    }

    /** Starts the app, opening [url] as a link from another app when given. */
    private fun launch(url: String? = null) = ActivityScenario.launch<MainActivity>(
        Intent(Intent.ACTION_VIEW, url?.let(Uri::parse), context, MainActivity::class.java)).also { scenarios += it }

    /** Starts the app and opens Settings as the user does: the menu button, then the drawer's entry. */
    private fun openSettings(url: String? = null) = launch(url).also { showSettings() }

    private fun showSettings() = compose.openDrawerEntry(R.string.drawer_settings)

    /** The app's own TabManager or store: a private field of its MainActivity. */
    private inline fun <reified T> ActivityScenario<MainActivity>.field(name: String): T {
        // onActivity runs the block before it returns, so value is set by then. The !! fails if
        // the field held null.
        var value: T? = null
        onActivity { value = it.field<T>(name) }
        return value!!
    }

    /** [text] outside the side drawer, which stays composed (off screen) while closed, and outside dialogs. */
    private fun onScreen(text: String) =
        compose.onNode(hasText(text) and !hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.PaneTitle)))

    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(TIMEOUT) { condition() }

    private fun click(text: String) {
        // performScrollTo brings the node into view before the click, for entries lower down the
        // list.
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    /**
     * Waits until at least one node with this text exists, wherever it is on screen.
     */
    private fun waitFor(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun chosenEngineIsUsedByTheAddressBar() {
        val scenario = openSettings()
        click("Search engine")
        click("Bing")
        // The store is polled for BING before the dialog closes, so the search below runs with the
        // new engine already saved.
        waitUntil { runBlocking { settings.searchEngine.first() } == SearchEngine.BING }
        click("Done")
        // onNode needs exactly one match, and with Settings closed the address bar is the only
        // node that accepts text.
        val field = compose.onNode(hasSetTextAction())
        field.performTextReplacement("hello")
        field.performImeAction()
        scenario.onActivity { assertEquals("https://www.bing.com/search?q=hello", compose.loadedUrl(it)) }
    }

    @Test
    fun homePageIsSavedRejectedWhenInvalidAndReset() {
        val scenario = openSettings()
        val field = compose.onNodeWithText("Home page address")
        // An invalid address shows the error, and nothing is saved.
        field.performTextReplacement("not a url")
        click("Save")
        waitFor("Enter a valid http or https address")
        // An address without a scheme is accepted and saved with https added, as the Current line
        // shows.
        field.performTextReplacement("example.org/start")
        click("Save")
        waitFor("Current: https://example.org/start")
        // The toast follows the write's return on the main thread, which the text's frame may come before.
        compose.waitRunningPosted(TIMEOUT) { ShadowToast.getTextOfLatestToast() == "Home page saved" }
        // The activity that a configuration change recreates keeps the saved home page.
        scenario.recreate()
        // Read from the recreated activity, whose TabManager must treat the saved address as home.
        val tabManager = scenario.field<TabManager>("tabManager")
        assertTrue(tabManager.isHome("https://example.org/start"))
        showSettings()
        click("Use default")
        waitFor("Current: built-in home page")
        // The same TabManager instance picks up Use default without another recreate.
        assertTrue(tabManager.isHome(SettingsRepository.DEFAULT_HOME_PAGE))
    }

    @Test
    fun languageSwitchesTheAppLocaleAndKeepsTheTabs() {
        // Opened with a link, so the tab has a URL that must survive the language change.
        val scenario = openSettings("https://127.0.0.1/kept")
        click("Language")
        click("Français")
        // AppCompat's application locales must become fr, and the stored language must become
        // FRENCH.
        waitUntil { AppCompatDelegate.getApplicationLocales().toLanguageTags() == "fr" }
        assertEquals(AppLanguage.FRENCH, runBlocking { settings.language.first() })
        scenario.close()
        // The second launch carries no URL, so the address shown must come from the tabs kept from
        // before.
        launch().onActivity { assertEquals("https://127.0.0.1/kept", compose.loadedUrl(it)) }
    }

    @Test
    fun chosenLanguageShowsTheAppInIt() {
        val scenario = openSettings()
        click("Language")
        click("Deutsch")
        waitUntil { AppCompatDelegate.getApplicationLocales().toLanguageTags() == "de" }
        // As the system does when the app's locale changes.
        RuntimeEnvironment.setQualifiers("de")
        // After recreation under the German qualifiers, the Settings title must show in German.
        // onScreen leaves out the copies inside the drawer.
        scenario.recreate()
        showSettings()
        onScreen("Einstellungen").assertExists()
    }

    @Test
    fun themeFollowsTheChosenMode() {
        val scenario = onAppRecomposer { launch() }
        showSettings()
        // The drawer's night switch and the status bar's icons show the theme the app resolved.
        val nightSwitch = compose.onNode(isToggleable() and hasParent(hasAnyChild(hasText("Night mode"))), useUnmergedTree = true)
        nightSwitch.assertIsOff()
        assertTrue(scenario.lightStatusBars())
        click("Theme")
        click("Dark")
        waitUntil {
            // Each poll also runs 16 ms of the main looper, so posted theme work moves forward
            // while the test waits.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            // runCatching turns the assertion into a boolean, so the poll keeps retrying until the
            // switch reads on.
            !scenario.lightStatusBars() && runCatching { nightSwitch.assertIsOn() }.isSuccess
        }
    }

    @Test
    fun textZoomReachesTheTabsWebViewAndResets() {
        val scenario = openSettings()
        // The text zoom slider is the only node with a SetProgress action.
        val slider = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        slider.performSemanticsAction(SemanticsActions.SetProgress) { it(130f) }
        waitFor("130%")
        click("Reset")
        waitFor("100%")
        // Set again after Reset, so the WebView check below can pass only if this later value
        // reaches the tab.
        slider.performSemanticsAction(SemanticsActions.SetProgress) { it(130f) }
        waitFor("130%")
        // The shown tab's textZoom is polled, since the setting reaches the WebView later.
        waitUntil {
            var zoom = 0
            scenario.onActivity { zoom = compose.shownWebView(it).settings.textZoom }
            zoom == 130
        }
    }

    @Test
    fun readerSwitchHidesTheReaderButton() {
        // Opens a page, so the toolbar's reader button is there to disappear.
        openSettings("http://127.0.0.1:8080/a")
        compose.onNodeWithContentDescription("Reader view").assertExists()
        // The Settings switch is found by its text and the toolbar button by its content
        // description, though both say Reader view.
        click("Reader view")
        waitUntil { !runBlocking { settings.readerEnabled.first() } }
        waitUntil { compose.onAllNodesWithContentDescription("Reader view").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun adBlockShowsItsListAndCount() {
        openSettings().onActivity {
            val view = compose.shownWebView(it)
            // One intercepted request to a listed ad host raises the blocked count shown in
            // Settings.
            shadowOf(view).webViewClient.shouldInterceptRequest(view, request("https://ads.doubleclick.net/a.js"))
        }
        waitFor("1 blocked so far")
        waitFor("Built-in list (12 hosts)")
    }

    @Test
    fun clearDataEmptiesHistoryAfterConfirmation() {
        // Uses the activity's own HistoryStore, so the entry recorded here is the one Clear must
        // remove.
        val history = openSettings().field<HistoryStore>("historyStore")
        history.record("A", "https://127.0.0.1/a", ephemeral = false)
        click("Clear")
        // Clear asks first, and only Confirm empties the history.
        compose.onNodeWithText("Confirm").performClick()
        waitUntil { history.entries.isEmpty() }
        assertEquals("Browsing data cleared", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aboutEntriesOpenTheirScreens() {
        openSettings()
        // The version line uses the build's VERSION_NAME.
        onScreen("Version ${BuildConfig.VERSION_NAME}").assertExists()
        // Each about entry opens its screen and Done leaves it. Settings is then reopened from the
        // drawer for the next entry.
        for ((label, shown) in listOf(
            "Open-source licences" to "Third-party components", "Privacy policy" to "Our approach", "Downloads" to "No downloads yet",
        )) {
            onScreen(label).performScrollTo().performClick()
            compose.onNodeWithText(shown).assertExists()
            compose.onNodeWithText("Done").performClick()
            showSettings()
        }
        // The last Done closes Settings itself, so its Search engine row is gone.
        click("Done")
        compose.onNodeWithText("Search engine").assertDoesNotExist()
    }

    private companion object {
        /**
         * Five seconds, in milliseconds, for every poll in this class.
         */
        const val TIMEOUT = 5_000L
    }
}
