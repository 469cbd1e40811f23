/*
 * Drops the home page key from a preferences edit; removing an absent key changes nothing.
 */
package com.alsavan.app

import androidx.datastore.preferences.core.MutablePreferences

suspend fun clearHomePageEdit(prefs: MutablePreferences) {
    prefs.remove(SettingsRepository.KEY_HOME_PAGE)
}
