/*
 * Replaces an IOException from a preferences flow with a single empty emission.
 */
package com.alsavan.app

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import java.io.IOException

import kotlinx.coroutines.flow.FlowCollector

suspend fun readerFontScaleCatch(
    collector: FlowCollector<in Preferences>,
    e: Throwable
) {
    if (e is IOException) {
        // Downstream reads of any key then find no stored value.
        collector.emit(emptyPreferences())
    } else throw e
}
