/*
 * Saves the home page URL, then confirms the save with a short toast.
 */
package com.alsavan.app

import android.content.Context
import android.widget.Toast

internal suspend fun saveHomePage(
    settings: SettingsRepository,
    url: String,
    context: Context,
) {
    settings.setHomePage(url)
    // Skipped if the save before it throws.
    Toast.makeText(context, R.string.settings_home_saved, Toast.LENGTH_SHORT).show()
}
