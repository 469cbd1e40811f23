/*
 * Turns each preferences snapshot from upstream into a SearchEngine and emits one engine per
 * snapshot, in upstream order.
 */
package com.alsavan.app

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SearchEngineFlow(private val upstream: Flow<Preferences>) : Flow<SearchEngine> {
    override suspend fun collect(collector: FlowCollector<SearchEngine>) {
        upstream.collect { prefs ->
            val id = prefs[SettingsRepository.KEY_SEARCH_ENGINE]
            collector.emit(SearchEngine.fromId(id))
        }
    }
}
