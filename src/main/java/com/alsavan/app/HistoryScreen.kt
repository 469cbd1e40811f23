/*
 * Shows the visit history in one list split into Today, Yesterday and Earlier sections. A tap
 * opens an entry, and the screen asks for confirmation before deleting one entry or clearing all
 * of them. historyRows turns the store's entries into a flat list of header and item rows, and the
 * lazy list draws each row by its type. Two pieces of remembered state, the entry waiting to be
 * deleted and the clear-all flag, decide which confirmation dialog appears. Each dialog resets its
 * state before it calls into the store.
 */
package com.alsavan.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.Calendar

/** Overlay.HISTORY: visits grouped by day; tap opens, long press deletes, clear all. */
@Composable
fun HistoryScreen(history: HistoryStore, onOpenUrl: (String) -> Unit, onDismiss: () -> Unit) {
    // The entry whose delete dialog is open; null while none is.
    var deleteEntry by remember { mutableStateOf<HistoryEntry?>(null) }
    // True while the clear-all confirmation is showing.
    var confirmClear by remember { mutableStateOf(false) }
    val labels = HistoryScreenLabels
    // The empty-state text is passed only when the store has no entries; otherwise it is null.
    ListScreen(
        title = stringResource(R.string.history_title),
        empty = if (history.entries.isEmpty()) stringResource(R.string.history_empty) else null,
        hint = stringResource(R.string.history_long_press_hint),
        actions = {
            if (history.entries.isNotEmpty()) TextButton(onClick = { confirmClear = true }, content = labels.clearAllLabel)
            TextButton(onClick = onDismiss, content = labels.doneLabel)
        },
    ) {
        // Keys stay Bundle-saveable: the bucket enum for headers, the entry id for items.
        items(historyRows(history.entries), key = { if (it is HistoryRow.Item) it.entry.id else (it as HistoryRow.Header).bucket }) { row ->
            when (row) {
                is HistoryRow.Header -> Text(
                    text = stringResource(row.bucket.labelRes),
                    modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                )
                is HistoryRow.Item -> row.entry.let { entry ->
                    LinkRow(entry.title.ifBlank { entry.url }, entry.url, { onOpenUrl(entry.url) }, { deleteEntry = entry })
                }
            }
        }
    }
    // The message falls back to the URL when the title is blank, the same as the row label.
    // Confirm clears the state first and then removes the entry by its id.
    deleteEntry?.let { entry ->
        AlertDialog(
            onDismissRequest = { deleteEntry = null },
            title = labels.deleteTitleText,
            text = { Text(stringResource(R.string.history_delete_confirm_msg, entry.title.ifBlank { entry.url })) },
            confirmButton = {
                TextButton(onClick = { deleteEntry = null; history.remove(entry.id) }, content = labels.deleteLabel)
            },
            dismissButton = { TextButton(onClick = { deleteEntry = null }, content = labels.deleteCancelLabel) },
        )
    }
    // Confirm hides the dialog and then empties the whole store through history.clear().
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = labels.clearTitleText,
            text = labels.clearMessageText,
            confirmButton = {
                TextButton(onClick = { confirmClear = false; history.clear() }, content = labels.clearConfirmLabel)
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }, content = labels.clearCancelLabel) },
        )
    }
}

/** Each bucket's header followed by its entries, buckets newest first; days follow the local calendar. */
private fun historyRows(entries: List<HistoryEntry>): List<HistoryRow> {
    // Builds local midnight of today by zeroing the time fields of the current Calendar.
    val day = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    val today = day.timeInMillis
    // Calendar.add carries across month and year boundaries, so on 1 March this gives midnight of
    // the last day of February.
    day.add(Calendar.DAY_OF_MONTH, -1)
    val yesterday = day.timeInMillis
    // Example: with today's midnight as T, a visit at T + 5 h goes to TODAY, one at T − 3 h to
    // YESTERDAY and one at T − 30 h to EARLIER. toSortedMap orders the buckets by enum ordinal,
    // groupBy keeps the store's order inside each bucket, and an empty bucket gets no header.
    return entries.groupBy {
        when {
            it.visitTime >= today -> HistoryBucket.TODAY
            it.visitTime >= yesterday -> HistoryBucket.YESTERDAY
            else -> HistoryBucket.EARLIER
        }
    }.toSortedMap().flatMap { (bucket, items) -> listOf(HistoryRow.Header(bucket)) + items.map { HistoryRow.Item(it) } }
}
