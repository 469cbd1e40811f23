/*
 * Draws the menu drawer as one scrolling column. It holds the app name and version, a bookmark
 * toggle for the active tab's page, entries that open other overlays through onOpen, and three
 * switches. Entries are NavigationDrawerItems, and switch rows put a Switch in the badge slot and
 * also toggle when tapped anywhere on the row. Settings writes run in a remembered coroutine
 * scope, while bookmark and incognito changes happen at once and are confirmed with a toast.
 */
package com.alsavan.app

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** The menu drawer: the current page's bookmark, the screens, add to home and the switches. */
@Composable
fun SideDrawer(
    tabManager: TabManager,
    settings: SettingsRepository,
    bookmarks: BookmarkStore,
    downloadBadge: Int,
    onOpen: (Overlay) -> Unit,
    onAddToHome: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val homeGame by settings.homeGame.collectAsState(initial = true)
    val tab = tabManager.activeTab
    val url = tab?.url.orEmpty()
    // Recomputed from the store on every composition.
    val marked = bookmarks.contains(url)
    val tint = MaterialTheme.colorScheme.onSurfaceVariant
    // A short-toast helper that takes a string resource id, shared by the bookmark and incognito
    // handlers.
    val toast = { res: Int -> Toast.makeText(context, res, Toast.LENGTH_SHORT).show() }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 16.dp)) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.drawer_subtitle), color = tint, style = MaterialTheme.typography.bodyMedium)
            Text(stringResource(R.string.drawer_version, BuildConfig.VERSION_NAME), color = tint, style = MaterialTheme.typography.labelSmall)
        }
        HorizontalDivider(Modifier.padding(vertical = 12.dp))
        // The label and the star show whether the current URL is bookmarked; only then is the star
        // filled and drawn in the accent color.
        DrawerEntry(
            stringResource(if (marked) R.string.drawer_bookmarked else R.string.drawer_bookmark),
            { StarGlyph(if (marked) LocalAubPalette.current.accent else tint, filled = marked) },
        ) {
            // A page that cannot be bookmarked only gets a toast. Otherwise toggle adds or removes
            // the bookmark, and its Boolean result picks the toast, where true means added.
            when {
                !bookmarks.isBookmarkable(url) -> toast(R.string.bookmark_need_page)
                bookmarks.toggle(tab?.title.orEmpty(), url) -> toast(R.string.bookmark_added_toast)
                else -> toast(R.string.bookmark_removed_toast)
            }
        }
        DrawerEntry(stringResource(R.string.drawer_bookmarks), SideDrawerIcons.bookmarksIcon) { onOpen(Overlay.BOOKMARKS) }
        DrawerEntry(stringResource(R.string.drawer_history), SideDrawerIcons.historyIcon) { onOpen(Overlay.HISTORY) }
        // The badge appears only for a positive count; zero shows none.
        DrawerEntry(
            stringResource(R.string.drawer_downloads),
            SideDrawerIcons.downloadsIcon,
            badge = if (downloadBadge > 0) { { Text(downloadBadge.toString()) } } else null,
        ) { onOpen(Overlay.DOWNLOADS) }
        DrawerEntry(stringResource(R.string.drawer_settings), SideDrawerIcons.settingsIcon) { onOpen(Overlay.SETTINGS) }
        DrawerEntry(stringResource(R.string.drawer_add_home), SideDrawerIcons.addHomeIcon, onClick = onAddToHome)
        DrawerEntry(stringResource(R.string.drawer_game), SideDrawerIcons.gameIcon) { onOpen(Overlay.RUNNER) }
        // Writes the home-game setting in the background; the switch follows once the flow emits
        // the new value.
        SwitchEntry(stringResource(R.string.drawer_game_toggle), SideDrawerIcons.homeGameIcon, homeGame) {
            scope.launch { setHomeGameSetting(settings, it) }
        }
        // The checked state comes from the current palette's isDark, not from a stored value, so
        // it matches the theme in effect.
        SwitchEntry(stringResource(R.string.drawer_night), SideDrawerIcons.nightModeIcon, LocalAubPalette.current.isDark) {
            scope.launch { applyDarkThemeToggle(settings, it) }
        }
        // Turning incognito on or off opens a new tab of that kind; the switch shows the active tab's.
        SwitchEntry(stringResource(R.string.drawer_incognito), SideDrawerIcons.incognitoIcon, tab?.incognito == true) {
            // The new tab becomes active, so on the next composition the switch reflects it.
            tabManager.newTab(incognito = it)
            toast(if (it) R.string.drawer_incognito_on else R.string.drawer_incognito_off)
        }
        HorizontalDivider(Modifier.padding(vertical = 12.dp))
        // Shows the running count of blocked requests from TabManager.
        Text(
            stringResource(R.string.drawer_blocked, tabManager.blockedCount),
            Modifier.padding(horizontal = 16.dp),
            color = tint,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Wraps NavigationDrawerItem with selected fixed to false, so no entry is ever highlighted.
 */
@Composable
private fun DrawerEntry(
    label: String,
    icon: @Composable () -> Unit,
    badge: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    NavigationDrawerItem(label = { Text(label) }, selected = false, onClick = onClick, icon = icon, badge = badge)
}

/**
 * Tapping the switch or the row both call onChange with the flipped value.
 */
@Composable
private fun SwitchEntry(label: String, icon: @Composable () -> Unit, checked: Boolean, onChange: (Boolean) -> Unit) {
    DrawerEntry(label, icon, badge = { Switch(checked = checked, onCheckedChange = onChange) }) { onChange(!checked) }
}
