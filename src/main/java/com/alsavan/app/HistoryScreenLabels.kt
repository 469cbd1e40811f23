package com.alsavan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Shared text slots for the history screen's buttons and confirmation dialogs.
 */
object HistoryScreenLabels {
    /**
     * RowScope receivers fit button content slots; each label is read from resources at
     * composition, so it follows the current locale.
     */
    internal val clearAllLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.history_clear)) }
    internal val doneLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.tab_done)) }
    internal val deleteLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.bookmark_delete)) }
    internal val deleteCancelLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.action_cancel)) }
    /**
     * Title and message slots take no receiver, so these cannot be passed where button content is
     * expected.
     */
    internal val deleteTitleText: @Composable (() -> Unit) = { Text(stringResource(R.string.history_delete_confirm_title)) }
    internal val clearConfirmLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.action_confirm)) }
    internal val clearCancelLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.action_cancel)) }
    internal val clearTitleText: @Composable (() -> Unit) = { Text(stringResource(R.string.history_clear_confirm_title)) }
    internal val clearMessageText: @Composable (() -> Unit) = { Text(stringResource(R.string.history_clear_confirm_msg)) }
}
