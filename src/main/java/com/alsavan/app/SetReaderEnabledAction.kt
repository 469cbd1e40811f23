/*
 * Stores the enabled flag under the reader-enabled key of the given preferences, replacing any
 * earlier value.
 */
package com.alsavan.app

import androidx.datastore.preferences.core.MutablePreferences

class SetReaderEnabledAction(private val enabled: Boolean) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsRepository.KEY_READER_ENABLED] = enabled
    }
}
