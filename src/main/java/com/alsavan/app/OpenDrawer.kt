/*
 * Suspends until the Material3 drawer finishes opening; call it from a coroutine.
 */
package com.alsavan.app

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
