/*
 * Writes the home game on/off flag into settings as given.
 */
package com.alsavan.app

internal suspend fun setHomeGameSetting(settings: SettingsRepository, on: Boolean) {
    settings.setHomeGame(on)
}
