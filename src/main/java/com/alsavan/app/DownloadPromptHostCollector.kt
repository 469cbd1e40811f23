/*
 * Routes download events into shared Compose state. A Started event makes its record the tracked
 * one and clears any paused record. A Paused event is kept only for the tracked download, and a
 * Canceled event clears the paused record. Every other event clears it too and replaces any
 * pending entry with the same id.
 */
package com.alsavan.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.flow.FlowCollector

class DownloadPromptHostCollector(
    private val pending: SnapshotStateList<DownloadEvent>,
    private val pausedRecord: MutableState<DownloadRecord?>,
    private val tracked: MutableState<DownloadRecord?>
) : FlowCollector<DownloadEvent> {
    override suspend fun emit(event: DownloadEvent) {
        if (event is DownloadEvent.Started) {
            pausedRecord.value = null
            tracked.value = event.record
            return
        }

        // Any non-Started event for the tracked id ends tracking, so a Paused event for another
        // download leaves pausedRecord unchanged.
        val isTracked = tracked.value?.id == event.record.id
        if (isTracked) tracked.value = null

        if (event is DownloadEvent.Paused) {
            if (isTracked) pausedRecord.value = event.record
            return
        }
        if (event is DownloadEvent.Canceled) {
            pausedRecord.value = null
            return
        }

        // Keep only the latest event per download in the pending list
        pausedRecord.value = null
        pending.removeAll { it.record.id == event.record.id }
        pending.add(event)
    }
}
