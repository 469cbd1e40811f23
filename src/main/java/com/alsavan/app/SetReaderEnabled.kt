/*
 * Writes the reader on/off flag into settings as given.
 */
package com.alsavan.app

internal suspend fun setReaderEnabled(settings: SettingsRepository, enabled: Boolean) {
    settings.setReaderEnabled(enabled)
}
