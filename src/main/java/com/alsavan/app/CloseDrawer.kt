/*
 * Suspends until the Material3 drawer finishes closing; call it from a coroutine.
 */
package com.alsavan.app

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
