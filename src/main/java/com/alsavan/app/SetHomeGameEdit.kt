/*
 * Writes the enabled flag under the home game key in an edit.
 */
package com.alsavan.app

import androidx.datastore.preferences.core.MutablePreferences

suspend fun setHomeGameEdit(prefs: MutablePreferences, enabled: Boolean) {
    prefs[SettingsRepository.KEY_HOME_GAME] = enabled
}
