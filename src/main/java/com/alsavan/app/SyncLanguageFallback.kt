package com.alsavan.app

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

// Replaces an I/O read failure with empty preferences; other errors are rethrown.
internal suspend fun FlowCollector<in Preferences>.syncLanguageFallback(e: Throwable) {
    // With empty preferences, downstream key lookups return null instead of failing; other
    // exceptions still propagate.
    if (e is IOException) emit(emptyPreferences()) else throw e
}
