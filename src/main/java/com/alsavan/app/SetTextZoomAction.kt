/*
 * Stores a text zoom percentage in the given preferences.
 */
package com.alsavan.app

import androidx.datastore.preferences.core.MutablePreferences

class SetTextZoomAction(private val percent: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Values below MIN_TEXT_ZOOM are stored as MIN_TEXT_ZOOM, and values above MAX_TEXT_ZOOM
        // are stored as MAX_TEXT_ZOOM.
        prefs[SettingsRepository.KEY_TEXT_ZOOM] = percent.coerceIn(SettingsRepository.MIN_TEXT_ZOOM, SettingsRepository.MAX_TEXT_ZOOM)
    }
}
