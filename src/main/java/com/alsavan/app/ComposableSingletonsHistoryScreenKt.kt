package com.alsavan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared text slots for the history screen's buttons and confirmation dialogs.
 */
object ComposableSingletonsHistoryScreenKt {
    /**
     * RowScope receivers fit button content slots; each label is read from resources at
     * composition, so it follows the current locale.
     */
    internal val lambda99839347: @Composable (RowScope.() -> Unit) = { Text(androidx.compose.ui.res.stringResource(R.string.history_clear)) }
    internal val lambda1525815912: @Composable (RowScope.() -> Unit) = { Text(androidx.compose.ui.res.stringResource(R.string.tab_done)) }
    internal val lambda2011660616: @Composable (RowScope.() -> Unit) = { Text(androidx.compose.ui.res.stringResource(R.string.bookmark_delete)) }
    internal val lambda1538424966: @Composable (RowScope.() -> Unit) = { Text(androidx.compose.ui.res.stringResource(R.string.action_cancel)) }
    /**
     * Title and message slots take no receiver, so these cannot be passed where button content is
     * expected.
     */
    internal val lambda1412570591: @Composable (() -> Unit) = { Text(androidx.compose.ui.res.stringResource(R.string.history_delete_confirm_title)) }
    internal val lambda1303592250: @Composable (RowScope.() -> Unit) = { Text(androidx.compose.ui.res.stringResource(R.string.action_confirm)) }
    /**
     * Same text as the cancel slot above, but kept as its own value.
     */
    internal val lambda1459572792: @Composable (RowScope.() -> Unit) = { Text(androidx.compose.ui.res.stringResource(R.string.action_cancel)) }
    internal val lambda630402253: @Composable (() -> Unit) = { Text(androidx.compose.ui.res.stringResource(R.string.history_clear_confirm_title)) }
    internal val lambda552411982: @Composable (() -> Unit) = { Text(androidx.compose.ui.res.stringResource(R.string.history_clear_confirm_msg)) }
}
