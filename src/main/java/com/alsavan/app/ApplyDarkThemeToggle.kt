/*
 * Turns a dark-theme switch into a mode: on is DARK, off is LIGHT.
 */
package com.alsavan.app

internal suspend fun applyDarkThemeToggle(settings: SettingsRepository, on: Boolean) {
    settings.setThemeMode(if (on) ThemeMode.DARK else ThemeMode.LIGHT)
}
