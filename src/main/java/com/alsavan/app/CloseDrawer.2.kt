package com.alsavan.app

import androidx.compose.material3.DrawerState

/** Closes the navigation drawer. */
internal suspend fun closeDrawer(drawerState: DrawerState) {
    // Suspends until the drawer finishes closing or the animation is cancelled.
    drawerState.close()
}
