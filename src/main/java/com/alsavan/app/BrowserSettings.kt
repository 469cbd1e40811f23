package com.alsavan.app

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Longest home URL that [normalizeHomeUrl] accepts. */
const val MAX_HOME_URL_LENGTH = 2048

/**
 * Top-level delegate keeps a single DataStore for "aub_settings"; two active instances on one file
 * make DataStore throw.
 */
internal val Context.settingsDataStore by preferencesDataStore(name = "aub_settings")

/**
 * Turns address-bar [raw] input into a URL to load. Returned verbatim:
 *  - explicit `http(s)://` and `file://` URLs.
 * Prefixed with `https://`:
 *  - bare hostnames (`example.com`, `example.com/path`, `localhost:8080`).
 *
 * Anything else (whitespace, single words without a dot, phrases, …) is
 * a search query and gets routed through [engine]. Blank input yields "".
 */
fun resolveInput(
    raw: String,
    engine: SearchEngine,
): String {
    val s = raw.trim()
    if (s.isEmpty()) return ""
    val lower = s.lowercase()
    if (lower.startsWith("file://") ||
        lower.startsWith("https://") ||
        lower.startsWith("http://")
    ) {
        return s
    }
    // Any whitespace means a search, so "example.com foo" is searched, not opened.
    if (s.any { it.isWhitespace() }) return engine.searchUrl(s)
    return if (looksLikeHost(s)) "https://$s" else engine.searchUrl(s)
}

/**
 * Validate and normalize a user-supplied "Enter URL" home-page string.
 *
 * Only `http(s)://` and bare-hostname inputs are accepted; `file://`,
 * `intent://`, `javascript:`, `data:` and every other scheme are rejected.
 * Returns `null` when [raw] is rejected or unrecognized.
 */
fun normalizeHomeUrl(raw: String): String? {
    val s = raw.trim()
    if (s.isEmpty()) return null
    if (s.length > MAX_HOME_URL_LENGTH) return null
    if (s.any { it.isWhitespace() }) return null
    val lower = s.lowercase()
    val withScheme =
        when {
            lower.startsWith("https://") || lower.startsWith("http://") -> s
            // Any other absolute scheme (file:, javascript:, data:, …) is
            // rejected up-front so it can't be coerced into
            // "https://file:/..." by the bare-hostname prefixer below.
            SCHEME_PREFIX.containsMatchIn(s) -> return null
            else -> "https://$s"
        }
    val afterScheme = withScheme.substringAfter("://")
    if (afterScheme.isEmpty()) return null
    if (!looksLikeHost(afterScheme)) return null
    return withScheme
}

/**
 * The (?!\d) lookahead keeps "localhost:8080" from counting as a scheme, while "mailto:x" matches.
 */
private val SCHEME_PREFIX = Regex("^([A-Za-z][A-Za-z0-9+.\\-]*):(?!\\d)")

private val IPV4_WITH_PORT = Regex("^\\d{1,3}(\\.\\d{1,3}){3}(:\\d{1,5})?$")

private fun looksLikeHost(input: String): Boolean {
    // Host part only: "example.com/a?b#c" gives "example.com".
    val head = input.substringBefore('/').substringBefore('?').substringBefore('#')
    if (head.isEmpty()) return false
    val host = head.substringBefore(':')
    if (host.equals("localhost", ignoreCase = true)) return true
    if (IPV4_WITH_PORT.matches(head)) return true
    if ('.' !in host) return false
    val labels = host.split('.')
    if (labels.any { it.isEmpty() }) return false
    val tld = labels.last()
    // Last label must be 2+ letters, so "foo.c" and "foo.123" are rejected.
    return tld.length >= 2 && tld.all { it.isLetter() }
}
