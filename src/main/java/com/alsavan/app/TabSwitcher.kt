package com.alsavan.app

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Overlay.TABS: every open tab; switch, close, open new ones. The two chips show the normal or
 * the incognito tabs, and New tab opens one of the kind shown.
 */
@Composable
fun TabSwitcher(tabManager: TabManager, onDismiss: () -> Unit) {
    var incognito by remember { mutableStateOf(tabManager.activeTab?.incognito == true) }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text(stringResource(R.string.tabs_title), style = MaterialTheme.typography.titleLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(!incognito, { incognito = false }, label = { Text(stringResource(R.string.tab_normal_label)) })
                FilterChip(incognito, { incognito = true }, label = { Text(stringResource(R.string.tab_incognito_label)) })
            }
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                items(tabManager.tabs.filter { it.incognito == incognito }, key = { it.id }) { tab ->
                    TabItem(tab, active = tab === tabManager.activeTab, onClose = { tabManager.closeTab(tab) }) {
                        tabManager.switchTo(tab)
                        onDismiss()
                    }
                }
            }
            Row {
                TextButton(onClick = { tabManager.newTab(incognito); onDismiss() }, content = TabSwitcherLabels.newTabLabel)
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onDismiss, content = TabSwitcherLabels.doneLabel)
            }
        }
    }
}

/** One tab: tap switches to it; the close button or a sideways swipe past a third of the screen closes it. */
@Composable
private fun TabItem(tab: BrowserTab, active: Boolean, onClose: () -> Unit, onClick: () -> Unit) {
    val scope = rememberCoroutineScope()
    val offsetX = remember { Animatable(0f) }
    val width = with(LocalDensity.current) { LocalConfiguration.current.screenWidthDp.dp.toPx() }
    Row(
        Modifier
            .fillMaxWidth()
            .offset { IntOffset(offsetX.value.roundToInt(), 0) }
            .draggable(
                rememberDraggableState { delta -> scope.launch { snapSwipeOffset(offsetX, delta) } },
                Orientation.Horizontal,
                onDragStopped = { settleSwipeOffset(offsetX, width / 3, width, onClose) },
            )
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            tab.title.ifEmpty { stringResource(R.string.tab_untitled) },
            Modifier.weight(1f),
            color = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        val closeLabel = stringResource(R.string.tab_close)
        IconButton(onClick = onClose, modifier = Modifier.semantics { contentDescription = closeLabel }) {
            CloseGlyph(MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
