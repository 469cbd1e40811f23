/*
 * Removes the saved home page from settings; call it from a coroutine.
 */
package com.alsavan.app

internal suspend fun clearHomePage(settings: SettingsRepository) {
    settings.clearHomePage()
}
