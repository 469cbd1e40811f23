/*
 * A visited page: id, title, URL, visit time, ephemeral flag.
 */
package com.alsavan.app

data class HistoryEntry(
    val id: Long,
    val title: String,
    val url: String,
    val visitTime: Long,
    val ephemeral: Boolean = false,
)
