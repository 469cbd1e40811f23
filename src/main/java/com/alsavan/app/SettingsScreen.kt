/*
 * Draws the settings page as one scrolling column of titled items. Each item reads its current
 * value from the repository's flows, and changes are written back by suspend helpers launched in
 * the screen's coroutine scope. The three choice settings (search engine, language and theme)
 * share one picker dialog, which maps the chosen row index back to the matching enum entry. The
 * home-page input is checked locally before the tab manager and the repository are updated, and
 * clearing data asks for confirmation first. The header links to downloads, and the about entries
 * open the licenses and privacy overlays through onOpen.
 */
package com.alsavan.app

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.alsavan.app.SettingsScreenLabels as Labels

/** Overlay.SETTINGS: every setting of the app, and the about entries. */
@Composable
fun SettingsScreen(
    settings: SettingsRepository,
    tabManager: TabManager,
    history: HistoryStore,
    onOpen: (Overlay) -> Unit,
    onDismiss: () -> Unit,
) {
    // Used for the clear-data toast, the home-page save and the ad-block engine's display name.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each value shows its default until its flow emits, so the first frame can show defaults
    // before the stored values arrive.
    val engine by settings.searchEngine.collectAsState(initial = SearchEngine.DEFAULT)
    val homePage by settings.homePage.collectAsState(initial = SettingsRepository.DEFAULT_HOME_PAGE)
    val language by settings.language.collectAsState(initial = AppLanguage.DEFAULT)
    val themeMode by settings.themeMode.collectAsState(initial = ThemeMode.DEFAULT)
    val textZoom by settings.textZoom.collectAsState(initial = SettingsRepository.DEFAULT_TEXT_ZOOM)
    val readerEnabled by settings.readerEnabled.collectAsState(initial = true)
    // Which choice dialog is open; null when none is.
    var picker by remember { mutableStateOf<SettingsPicker?>(null) }
    // Draft text of the home-page field. It is not bound to the stored value and is emptied after
    // a successful save.
    var homeInput by remember { mutableStateOf("") }
    // Set only by a failed save and reset on any edit, so the error stays visible until the user
    // types again.
    var homeInvalid by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.settings_title), style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { onOpen(Overlay.DOWNLOADS) }, content = Labels.downloadsLabel)
                TextButton(onClick = onDismiss, content = Labels.doneLabel)
            }
            // Tapping the item opens the engine picker; the value line shows the current engine's
            // label.
            SettingItem(R.string.settings_engine_title, stringResource(engine.labelRes)) { picker = SettingsPicker.ENGINE }

            // Shows the default-home text when the stored page equals the default, and the stored
            // URL otherwise.
            SettingItem(
                R.string.settings_home_title,
                stringResource(R.string.settings_home_hint),
                if (homePage == SettingsRepository.DEFAULT_HOME_PAGE) stringResource(R.string.settings_home_current_default)
                else stringResource(R.string.settings_home_current, homePage),
            )
            OutlinedTextField(
                value = homeInput,
                onValueChange = { homeInput = it; homeInvalid = false },
                modifier = Modifier.fillMaxWidth(),
                label = Labels.homePageFieldLabel,
                placeholder = Labels.homePagePlaceholder,
                supportingText = if (homeInvalid) {
                    { Text(stringResource(R.string.settings_home_invalid)) }
                } else {
                    // A null slot draws no supporting text at all, rather than empty text.
                    null
                },
                isError = homeInvalid,
                singleLine = true,
            )
            Row {
                // normalizeHomeUrl returns null for input it rejects, and that sets the error
                // flag. On success the tab manager gets the URL at once, so new tabs use it even
                // before the stored write finishes.
                TextButton(
                    onClick = {
                        val url = normalizeHomeUrl(homeInput)
                        homeInvalid = url == null
                        if (url != null) {
                            homeInput = ""
                            tabManager.updateHomeUrl(url)
                            // On the main thread, where saveHomePage shows its toast after the write.
                            scope.launch(Dispatchers.Main) { saveHomePage(settings, url, context) }
                        }
                    },
                    content = Labels.saveLabel,
                )
                // Sets the tab manager back to the default page right away and clears the stored
                // value in the background; the field's draft text is left unchanged.
                TextButton(
                    onClick = {
                        tabManager.updateHomeUrl(SettingsRepository.DEFAULT_HOME_PAGE)
                        scope.launch { clearHomePage(settings) }
                    },
                    content = Labels.defaultHomePageLabel,
                )
            }

            // Opens the language picker; the value line shows the current language's name.
            SettingItem(R.string.settings_language_title, stringResource(R.string.settings_language_hint), stringResource(language.nameRes)) {
                picker = SettingsPicker.LANGUAGE
            }
            SettingItem(R.string.settings_theme_title, stringResource(R.string.settings_theme_hint), stringResource(themeMode.labelRes)) {
                picker = SettingsPicker.THEME
            }

            // textZoom is a percent, formatted into the font-size value line.
            SettingItem(
                R.string.settings_font_title,
                stringResource(R.string.settings_font_hint),
                stringResource(R.string.settings_font_value, textZoom),
            )
            // steps counts the stops between the two ends, hence the − 1. For a range of, say, 50
            // to 200, that gives 150 / 10 − 1 = 14 inner stops, or 16 positions 10 apart. Each
            // drag change launches a write of the rounded value, and the slider shows the stored
            // value, so it moves as the writes arrive.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // One step per 10 percent.
                Slider(
                    value = textZoom.toFloat(),
                    onValueChange = { scope.launch { applyTextZoom(settings, it.roundToInt()) } },
                    modifier = Modifier.weight(1f),
                    valueRange = SettingsRepository.MIN_TEXT_ZOOM.toFloat()..SettingsRepository.MAX_TEXT_ZOOM.toFloat(),
                    steps = (SettingsRepository.MAX_TEXT_ZOOM - SettingsRepository.MIN_TEXT_ZOOM) / 10 - 1,
                )
                // Reset writes the default percent, and the slider follows once the flow emits it.
                TextButton(
                    onClick = { scope.launch { applyTextZoom(settings, SettingsRepository.DEFAULT_TEXT_ZOOM) } },
                    content = Labels.resetTextZoomLabel,
                )
            }

            // The whole row is toggleable with the switch role, so tapping the text flips the
            // setting too. The Switch gets a null onCheckedChange, so it only shows the state and
            // the row handles input.
            Row(
                Modifier.toggleable(
                    value = readerEnabled,
                    role = Role.Switch,
                    onValueChange = { scope.launch { setReaderEnabled(settings, it) } },
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    SettingItem(R.string.settings_reader_title, stringResource(R.string.settings_reader_desc))
                }
                Switch(checked = readerEnabled, onCheckedChange = null)
            }

            // blockedCount is Compose state in TabManager, so this line updates as requests are
            // blocked while the screen is open.
            SettingItem(
                R.string.settings_adblock_title,
                stringResource(R.string.settings_adblock_hint),
                stringResource(R.string.settings_blocked_count, tabManager.blockedCount),
            )
            SettingItem(R.string.settings_adblock_engine, tabManager.adBlock.displayName(context))

            SettingItem(R.string.settings_clear_title, stringResource(R.string.settings_clear_desc))
            // Only opens the confirmation; the clearing itself happens in the dialog's confirm
            // handler.
            TextButton(onClick = { confirmClear = true }, content = Labels.clearDataLabel)

            // The version line comes from BuildConfig.VERSION_NAME.
            SettingItem(
                R.string.settings_about_title,
                stringResource(R.string.settings_about_desc),
                stringResource(R.string.settings_about_version, BuildConfig.VERSION_NAME),
            )
            TextButton(onClick = { onOpen(Overlay.LICENSES) }) { Text(stringResource(R.string.settings_about_licenses)) }
            TextButton(onClick = { onOpen(Overlay.PRIVACY) }) { Text(stringResource(R.string.settings_about_privacy)) }
        }
    }

    // Each picker kind supplies its title, the label resources of all enum entries in declared
    // order, and the ordinal of the current value, which marks the selected radio button.
    picker?.let { kind ->
        val (title, labels, selected) = when (kind) {
            SettingsPicker.ENGINE -> Triple(R.string.settings_engine_title, SearchEngine.entries.map { it.labelRes }, engine.ordinal)
            SettingsPicker.LANGUAGE -> Triple(R.string.settings_language_title, AppLanguage.entries.map { it.nameRes }, language.ordinal)
            SettingsPicker.THEME -> Triple(R.string.settings_theme_title, ThemeMode.entries.map { it.labelRes }, themeMode.ordinal)
        }
        AlertDialog(
            onDismissRequest = { picker = null },
            confirmButton = { TextButton(onClick = { picker = null }, content = Labels.cancelLabel) },
            title = { Text(stringResource(title)) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Row index i equals the entry's ordinal because labels were built from
                    // entries in the same order, so entries[i] below is the chosen value.
                    labels.forEachIndexed { i, label ->
                        val choose = {
                            picker = null
                            scope.launch {
                                // The dialog closes first, and then the write runs in the scope.
                                // kind was captured by the let, so it stays valid after picker
                                // becomes null.
                                when (kind) {
                                    SettingsPicker.ENGINE -> applySearchEngine(settings, SearchEngine.entries[i])
                                    // Only the language change also receives the tab manager.
                                    SettingsPicker.LANGUAGE -> applyLanguage(settings, AppLanguage.entries[i], tabManager)
                                    SettingsPicker.THEME -> applyThemeMode(settings, ThemeMode.entries[i])
                                }
                            }
                            Unit
                        }
                        // RadioButton has a null onClick, so the whole row is the single tap
                        // target.
                        Row(Modifier.fillMaxWidth().clickable(onClick = choose), verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = i == selected, onClick = null, modifier = Modifier.padding(12.dp))
                            Text(stringResource(label))
                        }
                    }
                }
            },
        )
    }

    // Confirm hides the dialog, calls history.clear() and shows the toast right after that call
    // returns.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmClear = false
                        history.clear()
                        Toast.makeText(context, R.string.settings_cleared_toast, Toast.LENGTH_SHORT).show()
                    },
                    content = Labels.confirmLabel,
                )
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }, content = Labels.cancelLabel) },
            title = Labels.clearDataTitleText,
            text = Labels.clearDataMessageText,
        )
    }
}

/** A setting's title over its lines (hint, current value); clickable when [onClick] is given. */
@Composable
private fun SettingItem(title: Int, vararg lines: String, onClick: (() -> Unit)? = null) {
    // clickable is added only when onClick is given, and it comes before padding, so the tap area
    // covers the padded bounds.
    Column(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 10.dp),
    ) {
        // Every item starts with a divider, so items are separated and the first item has a line
        // under the header row.
        HorizontalDivider(Modifier.padding(bottom = 10.dp))
        Text(stringResource(title), style = MaterialTheme.typography.titleSmall)
        // Lines appear in argument order, so callers pass the hint before the value; with no
        // lines, only the title shows.
        lines.forEach {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
