package com.alsavan.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: the start command. Surefire's default patterns skip this name; run it with
 *   mvn -B test -Dtest=Start [-Durl=http://127.0.0.1:8080/]
 * It launches MainActivity (with the URL as a VIEW intent), prints the visible texts and the
 * active tab's loaded URL, and saves the window as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val url = System.getProperty("url")?.takeIf { it.isNotBlank() }
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        if (url != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url))
        val scenario = ActivityScenario.launch<MainActivity>(intent)
        compose.waitForIdle()
        // The closed drawer stays composed off screen; only nodes inside the window are printed.
        compose.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes().filter { it.boundsInWindow.right > 0f }.forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.let { println("START text: " + it.joinToString()) }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("START field: $it") }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { println("START button: " + it.joinToString()) }
        }
        scenario.onActivity { activity ->
            println("START loaded url: " + compose.loadedUrl(activity))
            val decor = activity.window.decorView
            val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bmp))
            val out = File(System.getProperty("shot") ?: "target/start.png")
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("START screenshot: ${out.absolutePath} ${bmp.width}x${bmp.height}")
        }
    }
}
