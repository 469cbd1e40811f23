package com.alsavan.app

import androidx.compose.runtime.Composable

/** Overlay.TABS: every open tab; switch, close, open new ones. */
@Composable
fun TabSwitcher(tabManager: TabManager, onDismiss: () -> Unit) {
}
