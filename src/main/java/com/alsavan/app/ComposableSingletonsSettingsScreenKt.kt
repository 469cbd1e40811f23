package com.alsavan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Each lambda captures no state, so one shared instance can be reused on every recomposition
 * instead of building a new lambda each time.
 */
internal object ComposableSingletonsSettingsScreenKt {
    /**
     * The RowScope receiver lets these fill Material3 button content slots. stringResource
     * resolves during composition, so the text follows the current locale.
     */
    val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.nav_download))
    }

    val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.tab_done))
    }

    val `lambda-3`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.settings_font_reset))
    }

    /**
     * These have no receiver, so they fit plain () -> Unit slots.
     */
    val `lambda-4`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings_home_label))
    }

    val `lambda-5`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings_home_placeholder))
    }

    val `lambda-6`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_save))
    }

    val `lambda-7`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.settings_home_reset))
    }

    val `lambda-8`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.settings_clear_action))
    }

    val `lambda-9`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_confirm))
    }

    val `lambda-10`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_cancel))
    }

    val `lambda-11`: @Composable (() -> Unit) = {
        Text(text = stringResource(R.string.settings_clear_confirm_title))
    }

    val `lambda-12`: @Composable (() -> Unit) = {
        Text(text = stringResource(R.string.settings_clear_confirm_msg))
    }

}
