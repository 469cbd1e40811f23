/*
 * Lists the selectable UI languages, each with a stored id, a locale tag and a display-name
 * resource, and converts ids or locale tags back to an entry, falling back to SYSTEM whenever
 * nothing matches.
 */
package com.alsavan.app

import androidx.annotation.StringRes

/**
 * App UI languages. `null` means "follow the system locale" (clears the per-app
 * locale override).
 */
enum class AppLanguage(val id: String, val tag: String?, @StringRes val nameRes: Int) {
    SYSTEM("system", null, R.string.language_system),
    ENGLISH("en", "en", R.string.language_name_en),
    CHINESE("zh", "zh", R.string.language_name_zh),
    FRENCH("fr", "fr", R.string.language_name_fr),
    GERMAN("de", "de", R.string.language_name_de),
    JAPANESE("ja", "ja", R.string.language_name_ja),
    KOREAN("ko", "ko", R.string.language_name_ko),
    SPANISH("es", "es", R.string.language_name_es),
    PORTUGUESE("pt", "pt", R.string.language_name_pt),
    RUSSIAN("ru", "ru", R.string.language_name_ru);

    companion object {
        val DEFAULT: AppLanguage = SYSTEM

        /**
         * Matches the stored id exactly, so a null or unknown id gives SYSTEM.
         */
        fun fromId(id: String?): AppLanguage = values().firstOrNull { it.id == id } ?: DEFAULT

        fun fromTag(tag: String?): AppLanguage {
            if (tag.isNullOrBlank()) return DEFAULT
            // Only the primary subtag is compared, so "PT-br " becomes "pt" and resolves to
            // PORTUGUESE.
            val primary = tag.trim().lowercase().substringBefore('-').ifEmpty { return DEFAULT }
            return values().firstOrNull { it.tag == primary } ?: DEFAULT
        }
    }
}
