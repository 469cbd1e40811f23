package com.alsavan.app

import androidx.compose.runtime.Composable

/** Overlay.SETTINGS: every setting of the app, and the about entries. */
@Composable
fun SettingsScreen(
    settings: SettingsRepository,
    tabManager: TabManager,
    history: HistoryStore,
    onOpen: (Overlay) -> Unit,
    onDismiss: () -> Unit,
) {
}
