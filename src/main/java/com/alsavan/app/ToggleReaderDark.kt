/*
 * Saves the opposite of the given flag, so passing true stores false.
 */
package com.alsavan.app

suspend fun toggleReaderDark(settings: SettingsRepository, dark: Boolean) {
    settings.setReaderDark(!dark)
}
