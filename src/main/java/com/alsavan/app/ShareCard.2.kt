package com.alsavan.app

import android.util.Log
import android.webkit.CookieManager
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI

/**
 * Separate connect and read limits, so one stalled image fails after about 10 s for each phase and
 * does not hang the share card.
 */
private const val FETCH_CONNECT_TIMEOUT_MS = 10_000
private const val FETCH_READ_TIMEOUT_MS = 10_000

/**
 * 带上该地址的 Cookie 与 referer 拉取一张图片。非 2xx、出错或超过 [maxBytes] 的响应都返回 null。
 */
fun fetchImageBytes(
    url: String,
    referer: String,
    userAgent: String,
    maxBytes: Int = 8 * 1024 * 1024,
    tag: String = "AubCard",
): FetchedImage? {
    var conn: HttpURLConnection? = null
    return try {
        conn = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = FETCH_CONNECT_TIMEOUT_MS
            readTimeout = FETCH_READ_TIMEOUT_MS
            instanceFollowRedirects = true
            setRequestProperty("Accept", "image/avif,image/webp,image/*,*/*;q=0.8")
            setRequestProperty("Referer", referer)
            setRequestProperty("User-Agent", userAgent)
            // A WebView cookie store that throws, or a blank cookie, just means the request goes
            // out without a Cookie header.
            runCatching { CookieManager.getInstance().getCookie(url) }
                .getOrNull()?.takeIf { it.isNotBlank() }
                ?.let { setRequestProperty("Cookie", it) }
        }
        val code = conn.responseCode
        if (code !in 200..299) {
            Log.d(tag, "图片 HTTP $code：$url"); return null
        }
        val bytes = conn.inputStream.readCapped(maxBytes) ?: return null
        FetchedImage(bytes, conn.contentType?.substringBefore(';')?.trim().orEmpty().ifEmpty { "image/*" })
    } catch (e: Throwable) {
        Log.d(tag, "图片取回失败：$url", e); null
    } finally {
        // Runs on every exit, including the early null returns.
        runCatching { conn?.disconnect() }
    }
}

/**
 * 读完此流（用 use 关闭）；累计超过 [maxBytes] 即返回 null——边读边计数，不依赖响应头的 Content-Length。
 */
private fun InputStream.readCapped(maxBytes: Int): ByteArray? = use { input ->
    val out = ByteArrayOutputStream()
    val buf = ByteArray(16 * 1024)
    while (true) {
        val n = input.read(buf)
        if (n < 0) break
        out.write(buf, 0, n)
        // Checked after each write, so exactly maxBytes is accepted and reading stops at the first
        // chunk that goes past it.
        if (out.size() > maxBytes) return null
    }
    out.toByteArray()
}
