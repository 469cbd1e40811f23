package com.alsavan.app

/**
 * Persists [percent] as the text zoom setting.
 */
internal suspend fun applyTextZoom(settings: SettingsRepository, percent: Int) {
    // Passed through unchanged; no range check on percent happens here.
    settings.setTextZoom(percent)
}
