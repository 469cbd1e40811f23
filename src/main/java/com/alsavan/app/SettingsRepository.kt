/*
 * Exposes app settings stored in a Preferences DataStore as typed flows and changes them through
 * suspend setters. Each flow maps the same data stream to one key and substitutes a companion
 * default when the key is missing, while read errors go to a catch handler. Setters run DataStore
 * edits. The home page setters also write the value into HomeBootstrap, so cachedHomePage can
 * answer without suspending. The companion keys are internal, which makes them visible across the
 * module.
 */
package com.alsavan.app

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class SettingsRepository(private val context: Context) {

    /**
     * A read error (IOException) is caught as empty preferences, so each flow falls back to its
     * default; other errors propagate.
     */
    val searchEngine: Flow<SearchEngine> =
        context.settingsDataStore.data
            .catch { searchEngineCatch(this, it) }
            .map { prefs ->
                prefs[KEY_SEARCH_ENGINE]
                    ?.let { id -> SearchEngine.fromId(id) }
                    ?: SearchEngine.DEFAULT
            }

    /**
     * A blank stored value counts as unset, so "" or "  " yields DEFAULT_HOME_PAGE, the start page
     * in the app's assets.
     */
    val homePage: Flow<String> =
        context.settingsDataStore.data
            .catch { homePageCatch(this, it) }
            .map { prefs -> prefs[KEY_HOME_PAGE]?.takeIf { it.isNotBlank() } ?: DEFAULT_HOME_PAGE }

    /**
     * The raw, possibly null id goes straight to AppLanguage.fromId, so the missing-key case is
     * resolved there rather than by a default here.
     */
    val language: Flow<AppLanguage> =
        context.settingsDataStore.data
            .catch { languageCatch(this, it) }
            .map { prefs -> AppLanguage.fromId(prefs[KEY_LANGUAGE]) }

    /**
     * ThemeMode.fromId likewise receives a null id when nothing is stored. This catch handler
     * takes only the throwable, not the collector.
     */
    val themeMode: Flow<ThemeMode> =
        context.settingsDataStore.data
            .catch { themeModeFallback(it) }
            .map { prefs -> ThemeMode.fromId(prefs[KEY_THEME_MODE]) }

    /**
     * A missing key means enabled, so only an explicit false turns the home game off.
     */
    val homeGame: Flow<Boolean> =
        context.settingsDataStore.data
            .catch { homeGameCatch(this, it) }
            .map { prefs -> prefs[KEY_HOME_GAME] ?: true }

    val readerFontScale: Flow<Int> =
        context.settingsDataStore.data
            .catch { readerFontScaleCatch(this, it) }
            .map { prefs -> prefs[KEY_READER_FONT_SCALE] ?: DEFAULT_READER_FONT_SCALE }

    /**
     * No default is applied. Null means no choice was ever stored, which lets callers tell it
     * apart from an explicit false.
     */
    val readerDark: Flow<Boolean?> =
        context.settingsDataStore.data
            .catch { readerDarkCatch(this, it) }
            .map { prefs -> prefs[KEY_READER_DARK] }

    /**
     * As with homeGame, a missing key reads as true.
     */
    val readerEnabled: Flow<Boolean> =
        context.settingsDataStore.data
            .catch { readerEnabledCatch(this, it) }
            .map { prefs -> prefs[KEY_READER_ENABLED] ?: true }

    /**
     * Clamping happens on read, so any stored value comes out bounded: 200 reads as 150, 30 as 50,
     * and a missing key as 100.
     */
    val textZoom: Flow<Int> =
        context.settingsDataStore.data
            .catch { textZoomFallback(it) }
            .map { prefs ->
                (prefs[KEY_TEXT_ZOOM] ?: DEFAULT_TEXT_ZOOM).coerceIn(MIN_TEXT_ZOOM, MAX_TEXT_ZOOM)
            }

    suspend fun setSearchEngine(engine: SearchEngine) {
        context.settingsDataStore.edit(SetSearchEngineAction(engine))
    }

    /** Synchronous read of the cached home page from [HomeBootstrap]. */
    fun cachedHomePage(): String? = HomeBootstrap.read(context)

    /**
     * Writes only the synchronous cache and leaves DataStore untouched.
     */
    fun seedHomeCache(url: String) = HomeBootstrap.write(context, url)

    suspend fun setHomePage(url: String) {
        // DataStore is written first. If edit throws, the cache write below is skipped, so the
        // cache is not updated for a failed write.
        context.settingsDataStore.edit { setHomePageEdit(it, url) }
        HomeBootstrap.write(context, url)
    }

    suspend fun clearHomePage() {
        context.settingsDataStore.edit { clearHomePageEdit(it) }
        // Caches DEFAULT_HOME_PAGE, the value the homePage flow falls back to for a missing or
        // blank key.
        HomeBootstrap.write(context, DEFAULT_HOME_PAGE)
    }

    suspend fun setLanguage(appLanguage: AppLanguage) {
        context.settingsDataStore.edit(SetLanguageAction(appLanguage))
    }

    /** Записывает [effective], если он отличается от сохранённого языка. */
    suspend fun syncLanguageFromSystem(effective: AppLanguage) {
        // Takes a single snapshot with first() and normalizes the stored id through fromId, so
        // both sides are compared as AppLanguage values.
        val stored = AppLanguage.fromId(context.settingsDataStore.data.catch { syncLanguageFallback(it) }.map { it[KEY_LANGUAGE] }.first())
        // Equal values skip the edit, so nothing is written when the language is unchanged.
        if (stored == effective) return
        setLanguage(effective)
    }

    suspend fun setThemeMode(mode: ThemeMode) {
        context.settingsDataStore.edit(SetThemeModeAction(mode))
    }

    suspend fun setHomeGame(enabled: Boolean) {
        context.settingsDataStore.edit { setHomeGameEdit(it, enabled) }
    }

    suspend fun setReaderFontScale(scale: Int) {
        context.settingsDataStore.edit(SetReaderFontScaleAction(scale))
    }

    suspend fun setReaderDark(dark: Boolean) {
        context.settingsDataStore.edit(SetReaderDarkAction(dark))
    }

    suspend fun setReaderEnabled(enabled: Boolean) {
        context.settingsDataStore.edit(SetReaderEnabledAction(enabled))
    }

    suspend fun setTextZoom(percent: Int) {
        context.settingsDataStore.edit(SetTextZoomAction(percent))
    }

    /**
     * The key names are the entry names in the stored preferences. Renaming one would leave values
     * already saved under the old name unread.
     */
    companion object {
        internal val KEY_SEARCH_ENGINE = stringPreferencesKey("search_engine")
        internal val KEY_HOME_PAGE = stringPreferencesKey("home_page")
        internal val KEY_THEME_MODE = stringPreferencesKey("theme_mode")
        internal val KEY_TEXT_ZOOM = intPreferencesKey("text_zoom")
        internal val KEY_LANGUAGE = stringPreferencesKey("language")
        internal val KEY_HOME_GAME = booleanPreferencesKey("home_game")
        internal val KEY_READER_FONT_SCALE = intPreferencesKey("reader_font_scale")
        internal val KEY_READER_DARK = booleanPreferencesKey("reader_dark")
        internal val KEY_READER_ENABLED = booleanPreferencesKey("reader_enabled")
        /**
         * These bounds are applied only by the textZoom read. DEFAULT_TEXT_ZOOM, at 100, lies
         * within them.
         */
        const val MIN_TEXT_ZOOM = 50
        const val MAX_TEXT_ZOOM = 150
        const val DEFAULT_TEXT_ZOOM = 100
        const val DEFAULT_READER_FONT_SCALE = 1
        const val DEFAULT_HOME_PAGE = "file:///android_asset/start.html"
    }
}
