/*
 * Stores the given theme mode in settings exactly as passed in.
 */
package com.alsavan.app

internal suspend fun applyThemeMode(settings: SettingsRepository, mode: ThemeMode) {
    settings.setThemeMode(mode)
}
