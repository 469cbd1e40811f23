package com.alsavan.app

/** Recency buckets for history entries. */
internal enum class HistoryBucket(val labelRes: Int) {
    /**
     * Declared newest first, so ordinal order runs from most to least recent.
     */
    TODAY(R.string.history_today),
    YESTERDAY(R.string.history_yesterday),
    EARLIER(R.string.history_earlier),
}
