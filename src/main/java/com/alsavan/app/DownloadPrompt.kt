/*
 * Shows a bottom pill over the browser that reports download events and offers Pause, Cancel,
 * Resume, Open and dismiss actions. DownloadPromptHost hands the event flow to a collector that
 * fills three shared states: a pending event queue, a paused record and a tracked record. From
 * these it picks one event to show: the queue head first, then the paused record, then the tracked
 * or running download. A timer keyed on the shown event removes a completed or failed head after a
 * dwell, and dismiss clears the queue head or the paused record. DownloadPromptCard draws the
 * chosen event, and the smaller composables below supply its badge, buttons and progress bar.
 */
package com.alsavan.app

import androidx.annotation.StringRes
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

// How long a terminal "completed" pill lingers before dismissing itself.
private const val COMPLETE_LINGER_MS = 6_000L
/**
 * How long a terminal "failed" pill lingers before dismissing itself, a second shorter than a
 * completed one.
 */
private const val FAIL_LINGER_MS = 5_000L

// Drag past this on the X axis to fling the pill off-screen to dismiss it.
private val SwipeThreshold = 96.dp

/**
 * The download prompt pill shown over the browser.
 *
 * Collects [events] through [DownloadPromptHostCollector], which queues the
 * latest completed or failed event per download. While [visible], the first queued
 * event is shown; with nothing queued, a paused download is shown so the user
 * can resume it, otherwise the tracked download (or [running]) is shown as a
 * started download. Completed and failed pills dismiss themselves after a short
 * delay.
 */
@Composable
fun DownloadPromptHost(
    events: SharedFlow<DownloadEvent>,
    running: DownloadRecord?,
    onOpen: (DownloadRecord) -> Unit,
    onPause: (DownloadRecord) -> Unit,
    onCancel: (DownloadRecord) -> Unit,
    onResume: (DownloadRecord) -> Unit,
    modifier: Modifier = Modifier,
    visible: Boolean = true,
) {
    // Queue of events waiting to be shown; only the head is ever displayed. The head leaves either
    // through the dwell timer or through dismiss, and both check identity so only that exact
    // instance is removed.
    val pending = remember { mutableStateListOf<DownloadEvent>() }
    // The download of the latest Started event until a later event for it arrives;
    // [running] is the fallback while none is tracked.
    val tracked = remember { mutableStateOf<DownloadRecord?>(null) }
    // The most recently paused download, shown when no queued event is active so
    // a paused transfer still prompts the user to resume.
    val paused = remember { mutableStateOf<DownloadRecord?>(null) }
    // Keyed on the flow instance, so collection restarts only when a different flow is passed and
    // otherwise runs as long as this host stays composed.
    LaunchedEffect(events) {
        events.collect(DownloadPromptHostCollector(pending, paused, tracked))
    }
    // A tracked download wins over [running], even if [running] is newer.
    val base = tracked.value ?: running
    val pausedRecord = paused.value
    // Priority order: queue head, then paused record, then base. While not visible the result is
    // null, so the pill animates out and the timer effect below exits at once; queued events are
    // not drained while hidden, and a completed event gets its full 6 s again once the host
    // becomes visible.
    val shown = if (!visible) null else when {
        pending.isNotEmpty() -> pending.first()
        pausedRecord != null -> DownloadEvent.Paused(pausedRecord)
        base != null -> DownloadEvent.Started(base)
        else -> null
    }

    // Keying the timer on the shown event gives each shown event its own dwell.
    LaunchedEffect(shown) {
        // A null key means nothing is shown, so there is no timer to run.
        val current = shown ?: return@LaunchedEffect
        val dwell = when (current) {
            is DownloadEvent.Completed -> COMPLETE_LINGER_MS
            is DownloadEvent.Failed -> FAIL_LINGER_MS
            // Canceled, Started and Paused pills have no timer.
            is DownloadEvent.Canceled,
            is DownloadEvent.Started,
            is DownloadEvent.Paused,
            -> return@LaunchedEffect
        }
        // If the shown event changes during the delay, the effect is cancelled and this line is
        // never reached.
        delay(dwell)
        // Removes only if the same instance is still at the head, so an event that was dismissed
        // or replaced in the meantime is left in place.
        if (pending.firstOrNull() === current) pending.removeAt(0)
    }

    // Entering content slides up from its own full height while fading in, and the outgoing pill
    // only fades. Going to null does the reverse: the old pill slides down and fades while the
    // empty content fades in.
    AnimatedContent(
        targetState = shown,
        modifier = modifier,
        transitionSpec = {
            if (targetState != null) {
                (slideInVertically(tween(260)) { it } +
                    fadeIn(tween(200))) togetherWith fadeOut(tween(120))
            } else {
                fadeIn(tween(120)) togetherWith
                    (slideOutVertically(tween(220)) { it } +
                        fadeOut(tween(180)))
            }
        },
        contentAlignment = Alignment.BottomCenter,
        label = "download-prompt",
    ) { active ->
        if (active == null) {
            // Empty content for the null state gives AnimatedContent something to transition to,
            // so the exit animation can play.
            Spacer(Modifier)
        } else {
            // A started pill has no dismiss action; the running transfer is
            // paused or canceled explicitly.
            val onDismiss = when (active) {
                is DownloadEvent.Started -> null
                else -> ({ dismiss(pending, paused, active) })
            }
            // Every kind except Started receives a dismiss action here, so Completed, Failed,
            // Canceled and Paused pills all show the ✕.
            DownloadPromptCard(
                event = active,
                onOpen = onOpen,
                onPause = onPause,
                onCancel = onCancel,
                onResume = onResume,
                onDismiss = onDismiss,
            )
        }
    }
}

/** Remove [event] from the queue, or clear the paused record it stands for. */
private fun dismiss(
    list: SnapshotStateList<DownloadEvent>,
    paused: MutableState<DownloadRecord?>,
    event: DownloadEvent,
) {
    // A queued event is matched by reference at the head. A Paused pill is built fresh from the
    // paused state and is never that reference, so it is matched by record id instead. If neither
    // matches, nothing changes.
    if (list.firstOrNull() === event) {
        list.removeAt(0)
    } else if (event is DownloadEvent.Paused && paused.value?.id == event.record.id) {
        paused.value = null
    }
}

/**
 * The compact pill card: file badge, name and status line, and the actions for
 * the event. Horizontally swipeable to dismiss when it has a dismiss action and
 * is not paused; the explicit ✕ stays as well.
 */
@Composable
private fun DownloadPromptCard(
    event: DownloadEvent,
    onOpen: (DownloadRecord) -> Unit,
    onPause: (DownloadRecord) -> Unit,
    onCancel: (DownloadRecord) -> Unit,
    onResume: (DownloadRecord) -> Unit,
    onDismiss: (() -> Unit)?,
) {
    // The event kind decides the swipe behaviour, the progress bar, the action buttons and the
    // colors below.
    val record = event.record
    val isFailed = event is DownloadEvent.Failed
    val isComplete = event is DownloadEvent.Completed
    val isPaused = event is DownloadEvent.Paused
    val isStarted = event is DownloadEvent.Started
    val palette = LocalAubPalette.current
    val scope = rememberCoroutineScope()
    val shape = RoundedCornerShape(18.dp)
    // Reset the drag offset when the record or the event kind changes.
    val offsetX = remember(record.id, event::class) { Animatable(0f) }
    val density = LocalDensity.current
    // Both distances are converted to pixels once per composition. At density 2, the 96 dp
    // threshold is 192 px and the 440 dp fling is 880 px.
    val thresholdPx = with(density) { SwipeThreshold.toPx() }
    // The fling target is a fixed distance, not the screen width.
    val flingDistance = with(density) { 440.dp.toPx() }

    // Swipe is only enabled for dismissable, non-paused pills. A started pill has no dismiss
    // action and a paused pill can only be closed with the ✕, so neither one drags.
    val swipeModifier = if (onDismiss != null && !isPaused) {
        // Each drag delta snaps the offset from a new coroutine. The offset is unbounded while the
        // finger moves and is only settled when the drag stops.
        val dragState = rememberDraggableState { delta ->
            scope.launch { offsetX.snapTo(offsetX.value + delta) }
        }
        Modifier.draggable(
            state = dragState,
            orientation = Orientation.Horizontal,
            onDragStopped = {
                scope.launch {
                    // At density 2, a 100 dp drag gives 200 px, which exceeds 192, so the pill
                    // flies to +880 px and is then dismissed. A −50 dp drag gives −100 px and
                    // springs back to 0.
                    if (abs(offsetX.value) > thresholdPx) {
                        offsetX.animateTo(if (offsetX.value > 0f) flingDistance else -flingDistance)
                        // Dismissal runs only after the fling animation finishes, so the pill
                        // visibly leaves before the queue changes.
                        onDismiss()
                    } else {
                        offsetX.animateTo(0f)
                    }
                }
            },
        )
    } else {
        Modifier
    }

    // In dark palettes the card uses the focused-field token and drops its shadow elevation to 0.
    // Light palettes get a white card with a 12 dp shadow.
    val cardColor = if (palette.isDark) AubTokens.darkFieldFocused else Color.White
    val primaryTextColor = MaterialTheme.colorScheme.onSurface
    val secondaryTextColor = MaterialTheme.colorScheme.onSurfaceVariant

    // Full-width card inset from the screen edges.
    val cardModifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 12.dp, vertical = 8.dp)
        .offset { IntOffset(offsetX.value.roundToInt(), 0) }
        .then(swipeModifier)
        .shadow(
            elevation = if (palette.isDark) 0.dp else 12.dp,
            shape = shape,
        )
        .clip(shape)
        .background(cardColor)
        .padding(start = 14.dp, top = 12.dp, end = 8.dp, bottom = 12.dp)

    // Badge, text column and actions sit in one row, vertically centred.
    Row(modifier = cardModifier, verticalAlignment = Alignment.CenterVertically) {
        FileBadge(record = record, isFailed = isFailed)
        Spacer(Modifier.width(12.dp))
        // The weight makes the text column take the width left over after the badge and buttons,
        // so long names and status lines ellipsize instead of pushing the actions out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = record.fileName.ifBlank { stringResource(R.string.download_size_unknown) },
                color = primaryTextColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
            Spacer(Modifier.height(3.dp))
            // Failed events turn the status line to the theme's error color.
            Text(
                text = subtitleFor(event),
                color = if (isFailed) MaterialTheme.colorScheme.error else secondaryTextColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 12.sp),
            )
            // Only live transfers get a progress bar. Completed, failed and canceled pills show
            // text alone.
            if (isStarted || isPaused) {
                Spacer(Modifier.height(7.dp))
                // A known total uses the record's progress. With an unknown total, a paused pill
                // shows an empty static bar (0f), while a started pill passes null and gets the
                // moving indeterminate segment.
                val progress = if (record.totalBytes > 0) record.progress else if (isPaused) 0f else null
                MiniProgressBar(
                    progress = progress,
                    accent = MaterialTheme.colorScheme.primary,
                    track = palette.hairline,
                )
            }
        }
        // Actions depend on the kind. Failed and canceled pills have no action here and rely on
        // the ✕ alone.
        if (isStarted) {
            // A running transfer: pause + cancel.
            Spacer(Modifier.width(4.dp))
            CardTextButton(
                labelRes = R.string.download_action_pause,
                onClick = { onPause(record) },
                emphasized = true,
            )
            Spacer(Modifier.width(2.dp))
            CardTextButton(
                labelRes = R.string.download_cancel,
                onClick = { onCancel(record) },
                emphasized = false,
            )
        } else if (isPaused) {
            // A paused transfer: one-tap resume.
            Spacer(Modifier.width(4.dp))
            CardTextButton(
                labelRes = R.string.download_action_resume,
                onClick = { onResume(record) },
                emphasized = true,
            )
        } else if (isComplete) {
            // Terminal success: open the file.
            Spacer(Modifier.width(8.dp))
            OpenButton(onClick = { onOpen(record) })
        }
        // Present for every pill except started ones, including paused pills, which cannot be
        // swiped.
        if (onDismiss != null) {
            Spacer(Modifier.width(2.dp))
            DismissButton(onClick = onDismiss)
        }
    }
}

/** The status line under the file name, keyed off which event arrived. */
@Composable
private fun subtitleFor(event: DownloadEvent): String {
    val record = event.record
    // A failed event prefers the record's own error text and falls back to the generic string when
    // it is null or blank. A completed event shows the downloaded byte count, or the total when
    // nothing was counted.
    return when (event) {
        is DownloadEvent.Failed -> record.errorText?.takeIf { it.isNotBlank() }
            ?: stringResource(R.string.download_prompt_failed)
        is DownloadEvent.Completed -> stringResource(
            R.string.download_prompt_completed,
            formatBytes(record.downloadedBytes.takeIf { it > 0 } ?: record.totalBytes),
        )
        is DownloadEvent.Started ->
            // Percentage when the total size is known, otherwise the bytes
            // transferred so far.
            if (record.totalBytes > 0) {
                // The percentage is truncated, not rounded: a progress of 0.999 shows 99.
                stringResource(
                    R.string.download_prompt_running_pct,
                    (record.progress * 100f).toInt(),
                )
            } else {
                stringResource(
                    R.string.download_prompt_running_size,
                    formatBytes(record.downloadedBytes),
                )
            }
        is DownloadEvent.Canceled -> stringResource(R.string.download_canceled)
        is DownloadEvent.Paused -> stringResource(R.string.download_paused)
    }
}

/**
 * A compact badge with the file's extension (e.g. "PNG"/"PDF"). Falls back to
 * "FILE" when there's no extension.
 */
@Composable
private fun FileBadge(record: DownloadRecord, isFailed: Boolean) {
    val accent = if (isFailed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(accent.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = fileLabel(record),
            color = accent,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.3.sp,
            ),
        )
    }
}

/** Uppercased file extension (at most four letters), or "FILE" when the name has no extension. */
private fun fileLabel(record: DownloadRecord): String {
    // With no dot, substringAfterLast returns the empty default. For example, "report" gives
    // "FILE", "archive.tar.gz" gives "GZ", "data.parquet" is cut to "PARQ" and "notes." gives
    // "FILE". Locale.US keeps the uppercasing independent of the device language.
    val ext = record.fileName.substringAfterLast('.', "").uppercase(Locale.US)
    return when {
        ext.isEmpty() -> "FILE"
        ext.length > 4 -> ext.take(4)
        else -> ext
    }
}

/**
 * A 36 dp filled button in the primary color with the localized "open" label. The card uses it
 * only for completed events.
 */
@Composable
private fun OpenButton(onClick: () -> Unit) {
    // Filled accent pill.
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = Modifier
            .height(36.dp)
            .clip(shape)
            .background(MaterialTheme.colorScheme.primary)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.download_prompt_open),
            color = MaterialTheme.colorScheme.onPrimary,
            style = MaterialTheme.typography.labelLarge.copy(
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            ),
        )
    }
}

/**
 * A compact one-line text action (Pause / Resume / Cancel), 44dp tall.
 */
@Composable
private fun CardTextButton(
    @StringRes labelRes: Int,
    onClick: () -> Unit,
    emphasized: Boolean,
) {
    // An emphasized button gets primary text over a 12% primary tint, while a plain one has muted
    // text and no background. With softWrap off, a long translated label ellipsizes on one line
    // rather than growing the row.
    val corner = RoundedCornerShape(12.dp)
    val fg = if (emphasized) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Box(
        modifier = Modifier
            .height(44.dp)
            .clip(corner)
            .then(
                if (emphasized) {
                    Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f))
                } else {
                    Modifier
                },
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(labelRes),
            color = fg,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelLarge.copy(
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            ),
        )
    }
}

/**
 * A 32 dp circular tap target holding only a glyph. The semantics description gives screen readers
 * a spoken label for it.
 */
@Composable
private fun DismissButton(onClick: () -> Unit) {
    val dismissDescription = stringResource(R.string.download_prompt_close)
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .semantics { contentDescription = dismissDescription },
        contentAlignment = Alignment.Center,
    ) {
        CloseGlyph(
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            side = 13.dp,
        )
    }
}

/**
 * A 3 dp bar. A non-null progress draws a filled portion from the left edge, and null draws a
 * segment sliding back and forth.
 */
@Composable
private fun MiniProgressBar(
    progress: Float?,
    accent: Color,
    track: Color,
) {
    val shape = RoundedCornerShape(2.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(3.dp)
            .clip(shape)
            .background(track),
        contentAlignment = Alignment.TopStart,
    ) {
        if (progress != null) {
            // The fill eases toward each new value over 220 ms instead of jumping. Values outside
            // 0..1 are clamped, so 1.2 draws a full bar.
            val animated by animateFloatAsState(
                targetValue = progress.coerceIn(0f, 1f),
                animationSpec = tween(220),
                label = "download-progress",
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth(animated)
                    .height(3.dp)
                    .background(accent),
            )
        } else {
            // The constraints give the track width needed to size and move the segment.
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // The segment is 34% of the track. On a 200 dp track it is 68 dp wide and travels
                // between offsets 0 and 132 dp.
                val segmentWidth = maxWidth * 0.34f
                val transition = rememberInfiniteTransition(label = "download-indeterminate")
                // Phase runs 0 to 1 linearly over 1150 ms and then reverses, so the segment sweeps
                // left to right and back.
                val phase by transition.animateFloat(
                    initialValue = 0f,
                    targetValue = 1f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(1150, easing = LinearEasing),
                        repeatMode = RepeatMode.Reverse,
                    ),
                    label = "download-phase",
                )
                Box(
                    modifier = Modifier
                        .width(segmentWidth)
                        .height(3.dp)
                        .offset(x = (maxWidth - segmentWidth) * phase)
                        .background(accent),
                )
            }
        }
    }
}
