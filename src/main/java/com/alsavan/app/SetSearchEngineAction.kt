/*
 * Saves the engine's id, not the engine itself, under the search-engine key of the given
 * preferences.
 */
package com.alsavan.app

import androidx.datastore.preferences.core.MutablePreferences

class SetSearchEngineAction(private val engine: SearchEngine) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsRepository.KEY_SEARCH_ENGINE] = engine.id
    }
}
