package com.alsavan.app

/**
 * Applies a new app language: persist first, snapshot open tabs for relaunch, then switch the
 * per-app locale.
 */
internal suspend fun applyLanguage(
    settings: SettingsRepository,
    language: AppLanguage,
    tabManager: TabManager,
) {
    settings.setLanguage(language)
    tabManager.snapshotForRelaunch()
    // Runs last, so both earlier steps finish before the locale changes.
    AppLocale.apply(language)
}
