package com.alsavan.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

private fun SemanticsNodeInteraction.textLayout() =
    mutableListOf<TextLayoutResult>().also { fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it) }.single()

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val settings = SettingsRepository(ApplicationProvider.getApplicationContext())

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @Before
    fun setUp() = runDroppedUiDispatch()

    @After
    fun reset() = runBlocking {
        scenarios.forEach { it.close() }
        settings.setSearchEngine(SearchEngine.DEFAULT)
    }

    @Test
    fun startsOnTheHomePage() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { assertEquals(SettingsRepository.DEFAULT_HOME_PAGE, compose.loadedUrl(it)) }
        }
    }

    @Test
    fun viewIntentOpensItsUrl() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8080/a"))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            scenario.onActivity { assertEquals("http://127.0.0.1:8080/a", compose.loadedUrl(it)) }
        }
    }

    /** At 360 dp, beside all four buttons, the field shows the address's first 12 characters and its hint on one line. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun addressBarOpensUrlsAndSearchesWithTheChosenEngine() {
        runBlocking { settings.setSearchEngine(SearchEngine.BING) }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        scenarios += scenario
        val field = compose.onNode(hasSetTextAction())
        field.performTextReplacement("127.0.0.1:8080/page")
        field.performImeAction()
        scenario.onActivity { assertEquals("https://127.0.0.1:8080/page", compose.loadedUrl(it)) }
        val twelve = field.textLayout().getHorizontalPosition(12, true)
        field.performTextClearance()
        val hint = compose.onNodeWithText(ApplicationProvider.getApplicationContext<Context>().getString(R.string.address_hint)).textLayout()
        assertTrue(hint.lineCount == 1 && twelve <= hint.layoutInput.constraints.maxWidth)
        field.performTextReplacement("hello world")
        field.performImeAction()
        scenario.onActivity { assertEquals("https://www.bing.com/search?q=hello%20world", compose.loadedUrl(it)) }
        field.performTextReplacement("  ")
        field.performImeAction()
        scenario.onActivity { assertEquals("https://www.bing.com/search?q=hello%20world", compose.loadedUrl(it)) }
    }

    @Test
    fun tabsSurviveRecreation() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/kept"))
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // A link followed inside the page: the tab comes back at the page it shows now.
        val view = compose.shownWebView(controller.get())
        shadowOf(view).webViewClient.run { onPageStarted(view, "https://127.0.0.1/kept/next", null); onPageFinished(view, "https://127.0.0.1/kept/next") }
        val saved = Bundle()
        controller.saveInstanceState(saved).pause().stop().destroy()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup(saved)
        assertEquals("https://127.0.0.1/kept/next", compose.loadedUrl(again.get()))
        again.pause().stop().destroy()
    }
}
