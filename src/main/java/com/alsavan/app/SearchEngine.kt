/*
 * Each engine pairs a stable id, used for lookup, with a query prefix that gets the encoded
 * keyword appended.
 */
package com.alsavan.app

import android.net.Uri

enum class SearchEngine(val id: String, val labelRes: Int, private val queryPrefix: String) {
    BAIDU("baidu", R.string.engine_baidu, "https://www.baidu.com/s?wd="),
    BING("bing", R.string.engine_bing, "https://www.bing.com/search?q="),
    GOOGLE("google", R.string.engine_google, "https://www.google.com/search?q="),
    YANDEX("yandex", R.string.engine_yandex, "https://yandex.com/search/?text=");

    /**
     * Uri.encode escapes spaces and reserved characters, so "a b" becomes "...wd=a%20b" for BAIDU.
     */
    fun searchUrl(keyword: String): String =
        queryPrefix + Uri.encode(keyword)

    companion object {
        val DEFAULT = BAIDU

        // A null or unmatched id falls back to DEFAULT instead of throwing.
        fun fromId(id: String?): SearchEngine =
            entries.find { it.id == id } ?: DEFAULT
    }
}
