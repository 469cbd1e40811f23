package com.alsavan.app

import androidx.annotation.StringRes

// AUB：深浅主题模式
// 三件套：SYSTEM 跟随系统 / LIGHT 手动亮 / DARK 手动暗。

enum class ThemeMode(val id: String, @StringRes val labelRes: Int) {
    /** 跟随系统（默认） */
    SYSTEM("system", R.string.theme_follow_system),
    /** 手动亮 */
    LIGHT("light", R.string.theme_light),
    /** 手动暗 */
    DARK("dark", R.string.theme_dark);

    companion object {
        val DEFAULT: ThemeMode = SYSTEM
        /**
         * Null or unknown ids fall back to SYSTEM; matching is exact, so "Dark" also gives SYSTEM.
         */
        fun fromId(id: String?): ThemeMode = entries.firstOrNull { it.id == id } ?: DEFAULT
    }
}
