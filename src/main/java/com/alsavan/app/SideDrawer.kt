package com.alsavan.app

import androidx.compose.runtime.Composable

/** The menu drawer: the current page's bookmark, the screens, add to home and the switches. */
@Composable
fun SideDrawer(
    tabManager: TabManager,
    settings: SettingsRepository,
    bookmarks: BookmarkStore,
    downloadBadge: Int,
    onOpen: (Overlay) -> Unit,
    onAddToHome: () -> Unit,
) {
}
