package com.alsavan.app

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards every preferences snapshot as one home page URL, repeats included.
 */
class HomePageCollector(private val collector: FlowCollector<String>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val url = value[SettingsRepository.KEY_HOME_PAGE]
        // Falls back to the bundled start page when no home page is stored
        collector.emit(url ?: SettingsRepository.DEFAULT_HOME_PAGE)
    }
}
