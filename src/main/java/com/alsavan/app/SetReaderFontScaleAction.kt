/*
 * Saves a clamped reader font scale into the given preferences.
 */
package com.alsavan.app

import androidx.datastore.preferences.core.MutablePreferences

class SetReaderFontScaleAction(private val scale: Int) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Out-of-range scales are clamped, so 5 is stored as 2 and -1 as 0.
        prefs[SettingsRepository.KEY_READER_FONT_SCALE] = scale.coerceIn(0, 2)
    }
}
