/*
 * Passes the scale unchanged to the repository's font scale setter.
 */
package com.alsavan.app

suspend fun applyReaderFontScale(settings: SettingsRepository, scale: Int) {
    settings.setReaderFontScale(scale)
}
