/*
 * Reads and sets the per-app locale via AppCompatDelegate, mapping its locale list to AppLanguage.
 */
package com.alsavan.app

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

object AppLocale {
    fun effectiveLanguage(): AppLanguage {
        val locales = AppCompatDelegate.getApplicationLocales()
        // An empty list means no per-app override.
        return if (locales.isEmpty) {
            AppLanguage.SYSTEM
        } else {
            AppLanguage.fromTag(locales.toLanguageTags())
        }
    }

    fun apply(language: AppLanguage) {
        // SYSTEM has no tag, so an empty list clears the override.
        val locales = language.tag?.let { LocaleListCompat.forLanguageTags(it) }
            ?: LocaleListCompat.getEmptyLocaleList()
        AppCompatDelegate.setApplicationLocales(locales)
    }
}
