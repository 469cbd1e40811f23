/*
 * Keeps one best score in private shared preferences, reading it and overwriting it only when a
 * submitted score beats it.
 */
package com.alsavan.app

import android.content.Context

internal object RunnerStore {
    private const val FILE = "aub_runner"
    private const val KEY_BEST = "best_score"

    /**
     * Any failure while reading preferences yields 0.
     */
    fun best(context: Context): Int = runCatching {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt(KEY_BEST, 0)
    }.getOrDefault(0)

    /** Persists the run if it's a new best; returns the best after the run. */
    fun submit(context: Context, score: Int): Int = runCatching {
        val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val current = prefs.getInt(KEY_BEST, 0)
        // A tie keeps the stored value, so nothing is written.
        if (score > current) {
            prefs.edit().putInt(KEY_BEST, score).apply()
            score
        } else {
            current
        }
    }.getOrElse { score.coerceAtLeast(0) }
}
