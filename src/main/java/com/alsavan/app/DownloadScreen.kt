/*
 * Renders a full-screen list of download records with per-row actions, and sends every bulk or
 * single delete through a confirmation dialog before calling the caller's callback. DownloadScreen
 * keeps two pieces of local state: confirmState for the two bulk actions and pendingDelete for one
 * record, which is handed to downloadItemContent and shown as the single-delete dialog at the end.
 * DownloadRow chooses its buttons, size text and progress bar from the record's status, and
 * statusText and formatBytes build its small meta line. The screen holds no download data of its
 * own: records arrive from the caller and every action goes back out through the callbacks.
 */
package com.alsavan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.Locale

@Composable
fun DownloadScreen(
    records: List<DownloadRecord>,
    onOpenRecord: (DownloadRecord) -> Unit,
    onShareRecord: (DownloadRecord) -> Unit,
    onPauseRecord: (DownloadRecord) -> Unit,
    onResumeRecord: (DownloadRecord) -> Unit,
    onRestartRecord: (DownloadRecord) -> Unit,
    onCancelRecord: (DownloadRecord) -> Unit,
    onDeleteRecord: (DownloadRecord) -> Unit,
    onClearFinished: () -> Unit,
    onDeleteAll: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Picks which bulk dialog is shown, and null shows none. The buttons only set this value, so
    // onClearFinished and onDeleteAll run only when the dialog is confirmed.
    var confirmState by remember { mutableStateOf<DeleteConfirm?>(null) }
    // Kept as a State holder rather than only a delegated var, so the same object can be passed to
    // downloadItemContent and any record written into it opens the dialog below.
    val pendingDelete = remember { mutableStateOf<DownloadRecord?>(null) }
    // Delegated view of the same holder, so reading it here makes this composable recompose when
    // the holder changes.
    var deleteRecord by pendingDelete
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.download_title),
                    style = MaterialTheme.typography.titleLarge
                )
                Spacer(Modifier.weight(1f))
                // Done calls onDismiss directly, with no confirmation.
                TextButton(onClick = onDismiss, content = DownloadScreenLabels.doneLabel)
            }
            // Bulk actions are hidden for an empty list. Clear finished appears only when at least
            // one record reports isFinished, while Delete all appears whenever any record exists.
            if (records.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (records.any { it.isFinished }) {
                        TextButton(onClick = { confirmState = DeleteConfirm.CLEAR_LIST }) {
                            Text(stringResource(R.string.download_clear_finished))
                        }
                    }
                    TextButton(onClick = { confirmState = DeleteConfirm.DELETE_ALL }) {
                        Text(stringResource(R.string.download_delete_all))
                    }
                }
            }
            Text(
                text = stringResource(R.string.download_storage_hint),
                modifier = Modifier.padding(bottom = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            // weight(1f) gives the box all the height left under the header, so the empty message
            // is centred in that space and not at the top.
            if (records.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(R.string.download_empty),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            } else {
                // Example of the sort below: a PAUSED record created at 100 comes before a DONE
                // record created at 200, because its group key 0 is lower than 1.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    // Active rows (running or paused) sort ahead of all others, newest createdAt
                    // first within each group, and id breaks ties so equal timestamps keep a fixed
                    // order.
                    downloadItemContent(
                        records = records.sortedWith(
                            compareBy<DownloadRecord>(
                                { if (it.status == DownloadStatus.RUNNING || it.status == DownloadStatus.PAUSED) 0 else 1 }
                            ).thenByDescending { it.createdAt }.thenByDescending { it.id }
                        ),
                        onOpenRecord = onOpenRecord,
                        onShareRecord = onShareRecord,
                        onPauseRecord = onPauseRecord,
                        onResumeRecord = onResumeRecord,
                        onRestartRecord = onRestartRecord,
                        onCancelRecord = onCancelRecord,
                        onDeleteRecord = onDeleteRecord,
                        pendingDelete = pendingDelete
                    )
                }
            }
        }
    }
    // The dialogs are drawn after the Surface, on top of the list. Dismissing or pressing Cancel
    // only clears the state. Confirming clears it before calling the callback, so the dialog is
    // gone on the next recomposition whatever the callback does.
    when (confirmState) {
        DeleteConfirm.CLEAR_LIST -> AlertDialog(
            onDismissRequest = { confirmState = null },
            confirmButton = {
                TextButton(onClick = { confirmState = null; onClearFinished() }, content = DownloadScreenLabels.clearFinishedConfirmLabel)
            },
            dismissButton = {
                TextButton(onClick = { confirmState = null }) { Text(stringResource(R.string.download_cancel)) }
            },
            title = DownloadScreenLabels.clearFinishedText,
            text = DownloadScreenLabels.clearConfirmText
        )
        DeleteConfirm.DELETE_ALL -> AlertDialog(
            onDismissRequest = { confirmState = null },
            confirmButton = {
                TextButton(onClick = { confirmState = null; onDeleteAll() }, content = DownloadScreenLabels.deleteAllConfirmLabel)
            },
            dismissButton = {
                TextButton(onClick = { confirmState = null }) { Text(stringResource(R.string.download_cancel)) }
            },
            title = DownloadScreenLabels.deleteAllText,
            text = DownloadScreenLabels.deleteAllConfirmText
        )
        null -> {}
    }
    // This dialog does not depend on confirmState, so it can appear alongside a bulk dialog if
    // both are set. The record is captured by let, so onDeleteRecord still gets the record that
    // opened the dialog after deleteRecord is reset to null.
    deleteRecord?.let { record ->
        AlertDialog(
            onDismissRequest = { deleteRecord = null },
            confirmButton = {
                TextButton(onClick = { deleteRecord = null; onDeleteRecord(record) }, content = DownloadScreenLabels.deleteOneConfirmLabel)
            },
            dismissButton = {
                TextButton(onClick = { deleteRecord = null }) { Text(stringResource(R.string.download_cancel)) }
            },
            title = DownloadScreenLabels.actionDeleteText,
            text = DownloadScreenLabels.deleteOneConfirmText
        )
    }
}

// 列表项：文件名、小字状态和文字按钮操作，点击主区域打开已完成文件。
@Composable
internal fun DownloadRow(
    record: DownloadRecord,
    onOpen: () -> Unit,
    onShare: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onRestart: () -> Unit,
    onCancel: () -> Unit,
    onDelete: () -> Unit
) {
    // Only completed rows can be tapped as a whole to open the file. Rows in other states respond
    // only to their buttons.
    val clickableModifier = if (record.status == DownloadStatus.DONE) {
        Modifier.clickable(onClick = onOpen)
    } else {
        Modifier
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(clickableModifier)
            .padding(horizontal = 4.dp, vertical = 10.dp)
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = record.fileName,
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge
            )
            Spacer(Modifier.height(2.dp))
            // A known total wins. A DONE record with an unknown total shows its downloaded bytes
            // instead, so totalBytes 0 and downloadedBytes 2048 show "2 KB". Anything else shows
            // the unknown-size text.
            val sizeText = when {
                record.totalBytes > 0 -> formatBytes(record.totalBytes)
                record.status == DownloadStatus.DONE -> formatBytes(record.downloadedBytes)
                else -> stringResource(R.string.download_size_unknown)
            }
            Text(
                text = stringResource(R.string.download_row_meta, sizeText, statusText(record)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each of the five statuses gets a fixed set of buttons. A running row can pause or
            // cancel but has no delete. A paused row offers resume only when resumeSupported, and
            // otherwise offers retry, which calls onRestart. Failed and canceled rows can only be
            // deleted.
            when (record.status) {
                DownloadStatus.RUNNING -> {
                    ActionButton(R.string.download_action_pause, onPause)
                    ActionButton(R.string.download_cancel, onCancel)
                }
                DownloadStatus.PAUSED -> {
                    if (record.resumeSupported) ActionButton(R.string.download_action_resume, onResume)
                    else ActionButton(R.string.download_action_retry, onRestart)
                    ActionButton(R.string.download_action_delete, onDelete)
                }
                DownloadStatus.FAILED,
                DownloadStatus.CANCELED -> {
                    ActionButton(R.string.download_action_delete, onDelete)
                }
                DownloadStatus.DONE -> {
                    ActionButton(R.string.download_prompt_open, onOpen)
                    // Share is left out for APK files, as judged by isApkFile.
                    if (!isApkFile(record)) ActionButton(R.string.download_action_share, onShare)
                    ActionButton(R.string.download_action_delete, onDelete)
                }
            }
        }
        // The track appears for running and paused rows. The coloured fill is drawn only when the
        // total is known, with record.progress used as its width fraction, so a download of
        // unknown size shows an empty track.
        if (record.status == DownloadStatus.RUNNING || record.status == DownloadStatus.PAUSED) {
            Spacer(Modifier.height(6.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.TopStart
            ) {
                if (record.totalBytes > 0) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(record.progress)
                            .height(3.dp)
                            .background(MaterialTheme.colorScheme.primary)
                    )
                }
            }
        }
        // Any non-null error text is shown under the row whatever its status, cut to two lines.
        record.errorText?.let { error ->
            Spacer(Modifier.height(2.dp))
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
                maxLines = 2,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Shared single-line text button used for every row action, so all actions use the same style.
 */
@Composable
private fun ActionButton(labelRes: Int, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(
            text = stringResource(labelRes),
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge
        )
    }
}

/**
 * The file extension is checked first, case-insensitively. Otherwise MIME parameters after ';' are
 * dropped and the type is compared in lower case, so "Application/Vnd.Android.Package-Archive;
 * charset=binary" also matches. Locale.US keeps the lowercasing independent of the device
 * language.
 */
private fun isApkFile(record: DownloadRecord): Boolean {
    if (record.fileName.endsWith(".apk", ignoreCase = true)) return true
    val mime = record.mimeType.substringBefore(';').trim()
    return mime.lowercase(Locale.US) == "application/vnd.android.package-archive"
}

@Composable
private fun statusText(record: DownloadRecord): String = when (record.status) {
    DownloadStatus.RUNNING ->
        if (record.totalBytes > 0) {
            // The percentage is truncated, not rounded, so a progress of 0.996 shows 99 until the
            // value reaches 1.
            stringResource(R.string.download_running_pct, (record.progress * 100f).toInt())
        } else {
            // With no known total, a running download shows the bytes received so far instead of a
            // percentage.
            stringResource(R.string.download_running, formatBytes(record.downloadedBytes))
        }
    DownloadStatus.PAUSED -> stringResource(R.string.download_paused)
    DownloadStatus.DONE -> stringResource(R.string.download_done)
    DownloadStatus.FAILED -> stringResource(R.string.download_failed)
    DownloadStatus.CANCELED -> stringResource(R.string.download_canceled)
}

/**
 * Uses binary 1024 steps. Zero or negative input gives a dash. KB has no decimals, while MB and GB
 * have one, so 1023 gives "1023 B", 1536 gives "2 KB" and 1572864 gives "1.5 MB". Locale.US keeps
 * the decimal point a dot on every device.
 */
fun formatBytes(bytes: Long): String {
    if (bytes <= 0L) return "—"
    val b = bytes.toDouble()
    return when {
        b >= 1024.0 * 1024.0 * 1024.0 -> String.format(Locale.US, "%.1f GB", b / (1024.0 * 1024.0 * 1024.0))
        b >= 1024.0 * 1024.0 -> String.format(Locale.US, "%.1f MB", b / (1024.0 * 1024.0))
        b >= 1024.0 -> String.format(Locale.US, "%.0f KB", b / 1024.0)
        else -> "$bytes B"
    }
}
