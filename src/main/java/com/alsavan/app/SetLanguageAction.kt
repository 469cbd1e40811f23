/*
 * Stores the language's id under the language key of the preferences passed in, overwriting any
 * earlier choice.
 */
package com.alsavan.app

import androidx.datastore.preferences.core.MutablePreferences

class SetLanguageAction(private val language: AppLanguage) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsRepository.KEY_LANGUAGE] = language.id
    }
}
