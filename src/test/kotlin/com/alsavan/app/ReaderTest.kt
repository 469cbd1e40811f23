/*
 * Tests reader mode and the share card built from it, under Robolectric, where no page script
 * really runs. openReader launches the app on PAGE and taps the reader button. playPage then
 * answers each JavaScript call ReaderMode makes, giving the Readability pass a prepared JSON
 * result and every other script an empty object. The reader's own WebView is found as the one that
 * received data through loadDataWithBaseURL. For the share card, the CardPageWebView shadow keeps
 * the card page's WebView, and the tests call its AubCard bridge methods by reflection, as the
 * page's script would.
 */
package com.alsavan.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/**
 * The URL the tests open, which is also the pageUrl the extracted article reports.
 */
private const val PAGE = "http://127.0.0.1:8080/article"
/**
 * The body text, one sentence repeated twelve times. The tests look for it word for word in the
 * reader and card pages.
 */
private val BODY = "The harbour was quiet that morning. ".repeat(12)
/**
 * A successful extraction result. Its title, byline, date and body are the values the reader and
 * card pages are checked for, and textLength matches BODY.
 */
private val ARTICLE = JSONObject(
    mapOf(
        "ok" to true, "readyState" to "complete", "pageUrl" to PAGE, "title" to "Quiet Harbour",
        "contentHTML" to "<p>$BODY</p>", "textLength" to BODY.length, "paragraphs" to 3, "published" to "2026-03-01", "byline" to "Ottilie Brandvold",
        "linkRatio" to 0.0, "density" to 0.9,
    ),
).toString()

/** WebView shadow that keeps ShareCard's card page (the one given the AubCard bridge), so a test can play it. */
@Implements(WebView::class)
class CardPageWebView : ShadowWebView() {
    @Implementation
    override fun addJavascriptInterface(obj: Any, name: String) {
        super.addJavascriptInterface(obj, name)
        // Only the WebView given an interface named AubCard is kept. Every WebView still goes
        // through the normal shadow behaviour first.
        if (name == "AubCard") page = this
    }

    companion object {
        /**
         * Volatile, so a write from any thread is seen by shareCardPage's polling loop. reset
         * clears it so each test waits for its own card page.
         */
        @Volatile var page: CardPageWebView? = null
    }
}

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val settings = SettingsRepository(app)
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        runDroppedUiDispatch()
        forgetFileProviderRoots()
    }

    /** The activity goes first, so the reset below reaches no live reader. */
    @After
    fun reset() {
        scenario?.close()
        CardPageWebView.page = null
        runBlocking {
            // Removing the keys, rather than writing default values, leaves them as if they had
            // never been set.
            app.settingsDataStore.edit {
                it.remove(SettingsRepository.KEY_READER_FONT_SCALE)
                it.remove(SettingsRepository.KEY_READER_DARK)
            }
        }
    }

    @Test
    fun readerButtonOpensTheExtractedArticle() {
        openReader(ARTICLE).onActivity {
            // The reader page is loaded with PAGE as its base URL, so relative links in the
            // article resolve against the source page.
            val page = shadowOf(readerView(it)).lastLoadDataWithBaseURL
            assertEquals(PAGE, page.baseUrl)
            assertTrue(page.data.contains("<h1 class=\"rd-title\">Quiet Harbour</h1>"))
            assertTrue(page.data.contains(BODY))
            assertTrue(page.data.contains("<div class=\"rd-meta\">Ottilie Brandvold · 2026-03-01</div>"))
            // The reader WebView never allows http content inside its page.
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, readerView(it).settings.mixedContentMode)
        }
    }

    @Test
    fun pageWithoutArticleShowsToast() {
        // A failed extraction (ok false) ends with the unsupported toast and no share-card button.
        openReader("""{"ok":false,"reason":"no-article","readyState":"complete"}""")
        assertEquals(app.getString(R.string.reader_unsupported_toast), ShadowToast.getTextOfLatestToast())
        compose.onNodeWithContentDescription(app.getString(R.string.cd_share_card)).assertDoesNotExist()
    }

    @Test
    fun fontSizeAndDarkSwitchAreStoredAndApplied() {
        lateinit var reader: WebView
        openReader(ARTICLE).onActivity { reader = readerView(it) }
        // The reader view is reported as loaded before the style controls are used.
        shadowOf(reader).webViewClient.onPageFinished(reader, PAGE)
        compose.onNodeWithContentDescription(app.getString(R.string.reader_theme_dark)).performClick()
        // Tapping A and then the large-font button changes the size.
        compose.onNodeWithText("A").performClick()
        compose.onNodeWithContentDescription(app.getString(R.string.reader_font_large)).performClick()
        // Polled because each tap's script runs later. The last script must carry both the new
        // size and the dark theme in its arguments, and the stored values must then read 2 and
        // true.
        compose.waitUntil(5_000) { shadowOf(reader).lastEvaluatedJavascript.endsWith("})(21,'dark')") }
        runBlocking {
            assertEquals(2, settings.readerFontScale.first())
            assertEquals(true, settings.readerDark.first())
        }
    }

    @Test
    @Config(shadows = [CardPageWebView::class])
    fun cardPageRunWritesJpegAndOpensChooser() {
        // Fixed bytes, base64-encoded as the page would send them, so the file written can be
        // compared byte for byte.
        val jpeg = byteArrayOf(-1, -40, -1, -32, 0, 16, -1, -39)
        val b64 = Base64.encodeToString(jpeg, Base64.NO_WRAP)
        val card = shareCardPage()
        val doc = CardPageWebView.page!!.lastLoadDataWithBaseURL.data
        val note = app.getString(R.string.card_truncated)
        // The card page's HTML must hold the title, the date, the body, the source URL, the
        // truncation note and the height limit, all filled in by ShareCard.
        for (filled in listOf("Quiet Harbour", "2026-03-01", BODY, PAGE, note, "${ShareCard.cardHeightLimit(app)}")) {
            assertTrue(filled, filled in doc)
        }
        // The base64 text is split across two pageChunk calls numbered 0 and then 1 of 2, after
        // which pageDone and done end the run. ShareCard must join the pieces back into the
        // original bytes.
        card.call("pageChunk", 0, 0, 2, b64.substring(0, 4))
        card.call("pageChunk", 0, 1, 2, b64.substring(4))
        card.call("pageDone", 0, ShareCard.CARD_WIDTH, 600)
        card.call("done", 1, false)
        // The chooser starts from a later main-thread post, so the test waits for it before it
        // reads the file.
        compose.waitRunningPosted(5_000) { shadowOf(app).peekNextStartedActivity() != null }
        // Exactly one file must exist in cache/share_cards, with a .jpg name, holding the original
        // bytes.
        val file = File(app.cacheDir, "share_cards").listFiles()!!.single()
        assertTrue(file.name.endsWith(".jpg"))
        assertArrayEquals(jpeg, file.readBytes())
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/jpeg", send.type)
    }

    @Test
    @Config(shadows = [CardPageWebView::class])
    fun failedCardPageShowsCardFailed() {
        // A failure reported by the page ends with the card-failed toast and starts no chooser.
        shareCardPage().call("fail", "canvas export failed")
        compose.waitForIdle()
        assertEquals(app.getString(R.string.card_failed), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /** Opens PAGE, taps the reader button and plays the page, answering Readability's pass with [extracted]. */
    private fun openReader(extracted: String): ActivityScenario<MainActivity> {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(PAGE)).setClass(app, MainActivity::class.java)
        val launched = ActivityScenario.launch<MainActivity>(intent).also { scenario = it }
        compose.onNodeWithContentDescription(app.getString(R.string.cd_reader)).performClick()
        launched.onActivity { playPage(compose.shownWebView(it), extracted) }
        compose.waitForIdle()
        return launched
    }

    /** Answers every script ReaderMode evaluates (expand probe and overlay sweep get "{}") until it asks no more. */
    private fun playPage(view: WebView, extracted: String) {
        val shadow = shadowOf(view)
        var answered: ValueCallback<String>? = null
        // Runs at most 40 rounds of one simulated second each. The loop stops as soon as a round
        // finds no new callback.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val callback = shadow.lastEvaluatedJavascriptCallback
            // The identity check tells a new evaluate call apart from the one already answered.
            // Because repeat is inline, return leaves playPage, not just the current round.
            if (callback == null || callback === answered) return
            answered = callback
            // Only the Readability script gets the extraction JSON, and every other script gets an
            // empty object.
            callback.onReceiveValue(if ("new Readability(" in shadow.lastEvaluatedJavascript) extracted else "{}")
        }
    }

    /** Opens the reader, taps share and waits for ShareCard to load its card page; returns the page's bridge. */
    private fun shareCardPage(): Any {
        openReader(ARTICLE)
        compose.onNodeWithContentDescription(app.getString(R.string.cd_share_card)).performClick()
        // Polls up to 100 times, idling the main looper and then sleeping 20 ms, which waits about
        // two seconds in total.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            val page = CardPageWebView.page
            // A page counts only once data has been loaded into it, so the bridge returned belongs
            // to a page that already holds its HTML.
            if (page?.lastLoadDataWithBaseURL != null) return page.getJavascriptInterface("AubCard")
            Thread.sleep(20)
        }
        // Fails the test with this message when no card page appeared within the polling.
        error("ShareCard loaded no card page")
    }

    /** A call the card page makes on the bridge. */
    private fun Any.call(name: String, vararg args: Any) {
        // Finds the bridge method by name alone, so each name must be unique on the class.
        // isAccessible lets the method be called even when its class is not public to the test.
        javaClass.methods.single { it.name == name }.apply { isAccessible = true }.invoke(this, *args)
    }

    private fun readerView(activity: Activity): WebView {
        // Walks the whole view tree down from the decor view and collects every WebView in it.
        fun all(v: View): List<WebView> = listOfNotNull(v as? WebView) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        // The reader is the first WebView that was loaded through loadDataWithBaseURL.
        return all(activity.window.decorView).first { shadowOf(it).lastLoadDataWithBaseURL != null }
    }
}
