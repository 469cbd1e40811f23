package com.alsavan.app

import androidx.compose.runtime.Composable

/** Overlay.HISTORY: visits grouped by day; tap opens, long press deletes, clear all. */
@Composable
fun HistoryScreen(history: HistoryStore, onOpenUrl: (String) -> Unit, onDismiss: () -> Unit) {
}
