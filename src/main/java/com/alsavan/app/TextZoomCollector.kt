package com.alsavan.app

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each preferences snapshot to the stored text zoom, clamped like
 * [SettingsRepository.textZoom]; a value that is not preferences reads as the default.
 */
class TextZoomCollector<T>(private val collector: FlowCollector<Int>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val stored = (value as? Preferences)?.get(SettingsRepository.KEY_TEXT_ZOOM)
        collector.emit(
            (stored ?: SettingsRepository.DEFAULT_TEXT_ZOOM)
                .coerceIn(SettingsRepository.MIN_TEXT_ZOOM, SettingsRepository.MAX_TEXT_ZOOM),
        )
    }
}
