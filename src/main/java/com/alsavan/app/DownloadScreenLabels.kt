/*
 * Holds every text slot the download screen passes to its buttons and dialogs as a shared
 * composable lambda that captures no state, so the same instance is passed on every recomposition.
 * Each slot resolves its string during composition. Slots with a RowScope receiver fit button
 * content, and slots without one fit dialog title and text parameters.
 */
package com.alsavan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// Shared text slots for the download screen's buttons and dialogs.
internal object DownloadScreenLabels {
    @JvmField
    public val doneLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.tab_done)) };
    
    @JvmField
    public val clearFinishedLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.download_clear_finished)) };
    
    @JvmField
    public val deleteAllLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.download_delete_all)) };
    
    /**
     * Slots without a RowScope receiver suit parameters such as a dialog's title or text. The
     * RowScope ones suit button content.
     */
    @JvmField
    public val clearFinishedText: @Composable () -> Unit = { Text(stringResource(R.string.download_clear_finished)) };
    
    @JvmField
    public val clearConfirmText: @Composable () -> Unit = { Text(stringResource(R.string.download_clear_confirm)) };
    
    /**
     * Reads the same download_confirm string as deleteAllConfirmLabel and deleteOneConfirmLabel;
     * the three are separate fields with equal content.
     */
    @JvmField
    public val clearFinishedConfirmLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.download_confirm)) };
    
    /**
     * The three cancel labels likewise all read download_cancel.
     */
    @JvmField
    public val clearFinishedCancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.download_cancel)) };
    
    /**
     * Same string as deleteAllLabel, but without the RowScope receiver, so it can fill a dialog
     * title or text slot.
     */
    @JvmField
    public val deleteAllText: @Composable () -> Unit = { Text(stringResource(R.string.download_delete_all)) };
    
    @JvmField
    public val deleteAllConfirmText: @Composable () -> Unit = { Text(stringResource(R.string.download_delete_all_confirm)) };
    
    @JvmField
    public val deleteAllConfirmLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.download_confirm)) };
    
    @JvmField
    public val deleteAllCancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.download_cancel)) };
    
    @JvmField
    public val actionDeleteText: @Composable () -> Unit = { Text(stringResource(R.string.download_action_delete)) };
    
    @JvmField
    public val deleteOneConfirmText: @Composable () -> Unit = { Text(stringResource(R.string.download_delete_one_confirm)) };
    
    @JvmField
    public val deleteOneConfirmLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.download_confirm)) };
    
    @JvmField
    public val deleteOneCancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.download_cancel)) };
}
