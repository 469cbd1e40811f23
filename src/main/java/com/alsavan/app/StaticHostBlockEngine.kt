/*
 * Implements AdBlockEngine with a fixed host set and a fixed list of CSS selectors for hiding page
 * elements. shouldBlock takes the lowercased host from an http or https URL and checks it, then
 * each parent domain, against the set, so subdomains of listed hosts are blocked too. URLs with
 * any other scheme, or with an empty host, are never blocked. The display name includes the number
 * of blocked hosts.
 */
package com.alsavan.app

import android.content.Context
import java.util.Locale

class StaticHostBlockEngine(
    private val blockedHosts: Set<String> = DEFAULT_BLOCKED_HOSTS,
) : AdBlockEngine {
    override val hideSelectors: List<String> = DEFAULT_HIDE_SELECTORS

    override fun displayName(context: Context): String =
        context.getString(R.string.settings_adblock_engine_name, blockedHosts.size)

    override fun shouldBlock(url: String): Boolean {
        var host = hostOf(url) ?: return false
        // 逐级去掉最左侧的标签，使子域名也能命中列表中的父域名
        while (host !in blockedHosts) {
            // For ads.pos.baidu.com the loop tries ads.pos.baidu.com, then pos.baidu.com, which
            // matches; for example.org it tries example.org, then org, and returns false once no
            // dot remains.
            val dot = host.indexOf('.')
            if (dot < 0) return false
            host = host.substring(dot + 1)
        }
        return true
    }

    private fun hostOf(url: String): String? {
        val start = when {
            url.startsWith("https://", ignoreCase = true) -> 8
            url.startsWith("http://", ignoreCase = true) -> 7
            else -> return null
        }
        val endCandidates = HOST_TERMINATORS.mapNotNull { char ->
            url.indexOf(char, startIndex = start).takeIf { it >= 0 }
        }
        val end = endCandidates.minOrNull() ?: url.length
        if (end <= start) return null
        return url.substring(start, end)
            .substringAfterLast('@')
            .substringBefore(':')
            .takeIf { it.isNotEmpty() }
            ?.lowercase(Locale.US)
    }

    companion object {
        private val HOST_TERMINATORS = arrayOf('/', '?', '#')

        val DEFAULT_HIDE_SELECTORS = listOf(
            ".adsbygoogle",
            "ins.adsbygoogle",
            "[data-ad-client]",
            "[data-ad-slot]",
            "[class*='ec_ad']",
            "[id^='BAIDU_SSP']",
            "[id^='cproIframe']",
            "[class^='ad-']",
            "[class^='ad_']",
            "[class*=' ad-']",
            "[class*=' ad_']",
            "[class*='-ad-']",
            "[id^='ad-']",
            "[id^='ad_']",
            "[class*='adsbygoogle']",
            "[class*='advert']",
            "iframe[src*='pos.baidu.com']",
            "iframe[src*='cpro.baidu.com']",
            "iframe[src*='gdt.qq.com']",
            "iframe[src*='googlesyndication.com']",
            "iframe[src*='doubleclick.net']",
            "iframe[src*='tanx.com']",
        )

        val DEFAULT_BLOCKED_HOSTS = setOf(
            "pos.baidu.com",
            "cpro.baidu.com",
            "cbjs.baidu.com",
            "tanx.com",
            "alimama.com",
            "mmstat.com",
            "gdt.qq.com",
            "e.qq.com",
            "googlesyndication.com",
            "doubleclick.net",
            "googleadservices.com",
            "criteo.com",
        )
    }
}
