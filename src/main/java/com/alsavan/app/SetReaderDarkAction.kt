/*
 * Records the dark flag under the reader-dark key of the given preferences, overwriting the
 * previous flag.
 */
package com.alsavan.app

import androidx.datastore.preferences.core.MutablePreferences

class SetReaderDarkAction(private val dark: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsRepository.KEY_READER_DARK] = dark
    }
}
