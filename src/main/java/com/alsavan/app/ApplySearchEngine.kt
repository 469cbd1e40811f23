/*
 * Stores the chosen search engine in settings; call it from a coroutine.
 */
package com.alsavan.app

internal suspend fun applySearchEngine(settings: SettingsRepository, engine: SearchEngine) {
    settings.setSearchEngine(engine)
}
