/*
 * Turns each preferences snapshot from the upstream flow into its stored language value, emitting
 * null whenever that key is absent.
 */
package com.alsavan.app

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LanguageFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect { prefs -> collector.emit(prefs[SettingsRepository.KEY_LANGUAGE]) }
    }
}
