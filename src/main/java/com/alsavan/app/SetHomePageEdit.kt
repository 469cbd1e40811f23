/*
 * Stores the URL under the home page key, replacing any earlier value.
 */
package com.alsavan.app

import androidx.datastore.preferences.core.MutablePreferences

suspend fun setHomePageEdit(prefs: MutablePreferences, url: String) {
    prefs[SettingsRepository.KEY_HOME_PAGE] = url
}
