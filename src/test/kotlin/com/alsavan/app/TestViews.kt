package com.alsavan.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The WebView shown in [activity] (only the active tab's is attached). */
fun shownWebView(activity: Activity): WebView {
    ShadowLooper.idleMainLooper()
    fun find(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(activity.window.decorView) ?: error("no WebView on screen")
}

fun loadedUrl(activity: Activity): String? = shadowOf(shownWebView(activity)).lastLoadedUrl
