/*
 * Saves the mode's id under the theme key of the given preferences, replacing any earlier mode.
 */
package com.alsavan.app

import androidx.datastore.preferences.core.MutablePreferences

class SetThemeModeAction(private val mode: ThemeMode) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsRepository.KEY_THEME_MODE] = mode.id
    }
}
