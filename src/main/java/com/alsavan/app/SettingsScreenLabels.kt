/*
 * Supplies UI text as composable lambdas, each drawing one Text from a string resource. As object
 * vals, each lambda is built once and the same instance is handed out on every use, while
 * stringResource still resolves the text at each composition.
 */
package com.alsavan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object SettingsScreenLabels {
    /**
     * The RowScope receiver matches row-based content slots, such as a Material 3 Button's
     * content, so these labels can be passed there directly.
     */
    val downloadsLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.nav_download))
    }

    val doneLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.tab_done))
    }

    val resetTextZoomLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.settings_font_reset))
    }

    /**
     * This lambda has no receiver, unlike the button labels, so it fits plain composable slots
     * such as a text field label.
     */
    val homePageFieldLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings_home_label))
    }

    val homePagePlaceholder: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings_home_placeholder))
    }

    val saveLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_save))
    }

    val defaultHomePageLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.settings_home_reset))
    }

    val clearDataLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.settings_clear_action))
    }

    val confirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_confirm))
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_cancel))
    }

    /**
     * This lambda also has no receiver, which suits dialog title and body slots.
     */
    val clearDataTitleText: @Composable (() -> Unit) = {
        Text(text = stringResource(R.string.settings_clear_confirm_title))
    }

    val clearDataMessageText: @Composable (() -> Unit) = {
        Text(text = stringResource(R.string.settings_clear_confirm_msg))
    }

}
