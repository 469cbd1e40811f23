/*
 * Adds one list row per download record to a lazy list: each record's callbacks are bound into
 * no-argument actions and passed to DownloadRow, and a thin divider follows each row. Delete is
 * routed by status. For FAILED or CANCELED records it calls onDeleteRecord at once. For any other
 * status it only stores the record in pendingDelete, so whoever owns that state decides whether
 * the deletion happens.
 */
package com.alsavan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// One row per download record, each followed by a 1dp divider.
internal fun LazyListScope.downloadItemContent(
    records: List<DownloadRecord>,
    onOpenRecord: (DownloadRecord) -> Unit,
    onShareRecord: (DownloadRecord) -> Unit,
    onPauseRecord: (DownloadRecord) -> Unit,
    onResumeRecord: (DownloadRecord) -> Unit,
    onRestartRecord: (DownloadRecord) -> Unit,
    onCancelRecord: (DownloadRecord) -> Unit,
    onDeleteRecord: (DownloadRecord) -> Unit,
    pendingDelete: MutableState<DownloadRecord?>,
) {
    // items gets no key here, so rows are matched by position; each lambda below captures this
    // row's record r, not a shared variable.
    items(records) { r ->
        val onOpen: () -> Unit = { onOpenRecord(r) }
        val onShare: () -> Unit = { onShareRecord(r) }
        val onPause: () -> Unit = { onPauseRecord(r) }
        val onResume: () -> Unit = { onResumeRecord(r) }
        val onRestart: () -> Unit = { onRestartRecord(r) }
        val onCancel: () -> Unit = { onCancelRecord(r) }
        val onDelete: () -> Unit = {
            // Only failed or canceled downloads are deleted without confirmation.
            val needsConfirm = r.status != DownloadStatus.FAILED && r.status != DownloadStatus.CANCELED
            if (needsConfirm) {
                // This path never calls onDeleteRecord itself; the deletion waits until the owner
                // of pendingDelete acts on the stored record.
                pendingDelete.value = r
            } else {
                onDeleteRecord(r)
            }
        }
        DownloadRow(
            r,
            onOpen,
            onShare,
            onPause,
            onResume,
            onRestart,
            onCancel,
            onDelete,
        )
        // Drawn after every row, including the last one, using the theme's surfaceVariant color.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant)
        )
    }
}
