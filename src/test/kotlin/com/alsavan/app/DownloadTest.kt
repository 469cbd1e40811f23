package com.alsavan.app

import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val body = ByteArray(256 * 1024) { (it * 7 % 251).toByte() }
    private val released = CountDownLatch(1)
    private val ranges = Collections.synchronizedList(mutableListOf<String>())
    private val pool = Executors.newCachedThreadPool()

    /**
     * Serves [body]; a fresh GET of /slow/... sends half, then a byte every 20 ms until [released].
     * Paths with "/whole" ignore Range and send the whole file, paths with "/denied" refuse it with 403;
     * an .apk is sent as binary/octet-stream.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = pool
        createContext("/") { ex ->
            val range = ex.requestHeaders.getFirst("Range")?.also { ranges.add(it) }
            if (range != null && "/denied" in ex.requestURI.path) {
                ex.sendResponseHeaders(403, -1)
                ex.close()
                return@createContext
            }
            val from = range?.takeUnless { "/whole" in ex.requestURI.path }?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
            ex.responseHeaders.add("Content-Type", if (ex.requestURI.path.endsWith(".apk")) "binary/octet-stream" else "application/octet-stream")
            // Without keep-alive the JVM's HttpURLConnection closes at once, not after draining.
            ex.responseHeaders.add("Connection", "close")
            ex.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
            val cut = if (from == 0 && ex.requestURI.path.startsWith("/slow/")) body.size / 2 else body.size
            runCatching {
                ex.responseBody.use { out ->
                    out.write(body, from, cut - from)
                    out.flush()
                    var at = cut
                    while (at < body.size && !released.await(20, TimeUnit.MILLISECONDS)) {
                        out.write(body, at++, 1)
                        out.flush()
                    }
                    out.write(body, at, body.size - at)
                }
            }
        }
        start()
    }

    private val dir get() = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!

    @Before
    fun setUp() {
        runDroppedUiDispatch()
        forgetFileProviderRoots()
    }

    @After
    fun stopServer() {
        released.countDown()
        server.stop(0)
        pool.shutdownNow()
    }

    /** Opens a page of the test server, so the home page's game is not on screen. */
    private fun launch() = ActivityScenario.launch<MainActivity>(
        Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:${server.address.port}/page"))
            .setClass(app, MainActivity::class.java),
    )

    /** Plays the page: it offers [path] for download, and the user confirms. */
    private fun download(scenario: ActivityScenario<MainActivity>, path: String, scheme: String = "http", mime: String? = "application/octet-stream") {
        val url = "$scheme://127.0.0.1:${server.address.port}$path"
        scenario.onActivity {
            shadowOf(compose.shownWebView(it)).downloadListener
                .onDownloadStart(url, "test-agent", null, mime, body.size.toLong())
        }
        compose.onNodeWithText("Download file").assertExists()
        compose.onNodeWithText("Download").performClick()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun awaitFile(file: File) = compose.waitUntil(10_000) { file.length() == body.size.toLong() }

    /** Once the finished record is stored, starts the app's process again and opens Downloads from the drawer. */
    private fun restartAndShowDownloads(scenario: ActivityScenario<MainActivity>) {
        compose.waitUntil(10_000) { FileDownloader(app).records.any { it.status == DownloadStatus.DONE } }
        scenario.close()
        processDownloader = null
        launch()
        compose.openDrawerEntry(R.string.drawer_downloads)
    }

    @Test
    fun aDownloadFromThePageIsSavedAndListedAsDone() {
        val scenario = launch()
        download(scenario, "/files/data.bin")
        val file = File(dir, "data.bin")
        awaitFile(file)
        assertArrayEquals(body, file.readBytes())
        restartAndShowDownloads(scenario)
        compose.onNodeWithText("data.bin").assertExists()
        compose.onNodeWithText("256 KB · Completed").assertExists()
    }

    @Test
    fun pauseThenResumeFinishesTheSameFile() {
        val scenario = launch()
        download(scenario, "/slow/data.bin")
        val file = File(dir, "data.bin")
        compose.waitUntil(10_000) { File(dir, "data.bin.part").length() > 0 }
        compose.onNodeWithText("Pause").performClick()
        // Resume is refused, with a toast, until the paused transfer has stopped.
        compose.waitUntil(10_000) {
            ShadowToast.reset()
            shown("Resume") && compose.onNodeWithText("Resume").performClick().let { ShadowToast.shownToastCount() == 0 }
        }
        compose.waitUntil(10_000) { shown("Completed · 256 KB") }
        assertArrayEquals(body, file.readBytes())
        assertEquals(1, ranges.size)
    }

    @Test
    fun resumeOnThePromptRestartsADownloadTheServerCantResume() {
        val scenario = launch()
        download(scenario, "/slow/whole.bin")
        val part = File(dir, "whole.bin.part")
        val record = processDownloader!!.records.first()
        compose.waitUntil(10_000) { part.length() > 0 }
        compose.onNodeWithText("Pause").performClick()
        compose.waitUntil(10_000) { !record.workerActive.get() }
        // The ranged request gets the whole file: the download starts again and can't resume from now on.
        compose.onNodeWithText("Resume").performClick()
        compose.waitUntil(10_000) { !record.resumeSupported && part.length() > 0 }
        compose.onNodeWithText("Pause").performClick()
        released.countDown()
        compose.waitUntil(10_000) { !record.workerActive.get() }
        compose.onNodeWithText("Resume").performClick()
        compose.waitUntil(10_000) { shown("Completed · 256 KB") }
        assertArrayEquals(body, File(dir, "whole.bin").readBytes())
    }

    @Test
    fun aResumeTheServerRefusesLeavesTheDownloadPausedOnThePrompt() {
        val scenario = launch()
        download(scenario, "/slow/denied.bin")
        val record = processDownloader!!.records.first()
        compose.waitUntil(10_000) { File(dir, "denied.bin.part").length() > 0 }
        compose.onNodeWithText("Pause").performClick()
        compose.waitUntil(10_000) { !record.workerActive.get() }
        compose.onNodeWithText("Resume").performClick()
        compose.waitUntil(10_000) { !record.resumeSupported && !record.workerActive.get() }
        compose.waitUntil(10_000) { shown("Resume") }
        compose.onNodeWithText("Pause").assertDoesNotExist()
    }

    @Test
    fun deletedDownloadsLeaveThePrompt() {
        val scenario = launch()
        download(scenario, "/slow/paused.bin")
        compose.waitUntil(10_000) { File(dir, "paused.bin.part").length() > 0 }
        compose.onNodeWithText("Pause").performClick()
        compose.openDrawerEntry(R.string.drawer_downloads)
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Confirm").performClick()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Resume").assertDoesNotExist()

        download(scenario, "/slow/running.bin")
        compose.waitUntil(10_000) { File(dir, "running.bin.part").length() > 0 }
        compose.openDrawerEntry(R.string.drawer_downloads)
        compose.onNodeWithText("Delete all").performClick()
        compose.onNodeWithText("Confirm").performClick()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Pause").assertDoesNotExist()
    }

    @Test
    fun cancelAndDeleteRemoveTheFiles() {
        val scenario = launch()
        download(scenario, "/slow/big.bin")
        val part = File(dir, "big.bin.part")
        compose.waitUntil(10_000) { part.length() > 0 }
        // The running download stays on the prompt of the recreated activity.
        scenario.recreate()
        compose.onNodeWithText("Cancel").performClick()
        compose.waitUntil(10_000) { !part.exists() }
        assertFalse(File(dir, "big.bin").exists())

        download(scenario, "/files/data.bin")
        val file = File(dir, "data.bin")
        awaitFile(file)
        restartAndShowDownloads(scenario)
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Confirm").performClick()
        assertFalse(file.exists())
        compose.onNodeWithText("No downloads yet").assertExists()
    }

    @Test
    fun anUnsupportedSchemeIsRefused() {
        val scenario = launch()
        download(scenario, "/files/data.bin", scheme = "ftp")
        assertEquals("This link can't be downloaded", ShadowToast.getTextOfLatestToast())
        assertEquals(0, dir.list()!!.size)
    }

    @Test
    fun openingAFinishedFileStartsAViewIntentThroughTheFileProvider() {
        val scenario = launch()
        download(scenario, "/files/data.bin")
        compose.waitUntil(10_000) { shown("Open") }
        compose.onNodeWithText("Open").performClick()
        scenario.onActivity {
            val intent = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("content://com.alsavan.app.fileprovider/downloads/data.bin", intent.dataString)
        }
        // An apk that the server sends with a generic type still goes to the package installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        download(scenario, "/files/app.apk", mime = null)
        compose.waitUntil(10_000) { shown("app.apk") && shown("Open") }
        compose.onNodeWithText("Open").performClick()
        scenario.onActivity {
            assertEquals("application/vnd.android.package-archive", shadowOf(it).nextStartedActivity.type)
        }
    }
}
