/*
 * Bare constants with no data or behaviour that tell the three setting kinds apart.
 */
package com.alsavan.app

enum class SettingsPicker {
    ENGINE,
    LANGUAGE,
    THEME
}
