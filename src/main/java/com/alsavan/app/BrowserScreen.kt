package com.alsavan.app

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.launch
import com.journeyapps.barcodescanner.ScanContract
import com.google.zxing.client.android.Intents

/**
 * Top-level vals give one lambda instance per label, so the same reference is passed on every
 * recomposition.
 */
private val downloadConfirmTitleText: @Composable () -> Unit = { Text(stringResource(R.string.download_confirm_title)) }

/**
 * The RowScope receiver matches the content slot of Material 3 buttons; the receiverless labels
 * fit plain slots instead.
 */
private val downloadConfirmStartText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.download_confirm_start)) }

private val downloadCancelText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.download_cancel)) }

private val addHomeHelpTitleText: @Composable () -> Unit = { Text(stringResource(R.string.add_home_help_title)) }

private val addHomeHelpBodyText: @Composable () -> Unit = { Text(stringResource(R.string.add_home_help_body)) }

private val addHomeHelpCloseText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.add_home_help_close)) }

private val addHomeHelpAppInfoText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.add_home_help_app_info)) }

/** Close (×) glyph tinted with the surface-variant content colour. */
private val closeGlyphIcon: @Composable () -> Unit = { CloseGlyph(MaterialTheme.colorScheme.onSurfaceVariant) }

/** QR-scan glyph tinted with the surface-variant content colour. */
private val scanGlyphIcon: @Composable () -> Unit = { ScanGlyph(MaterialTheme.colorScheme.onSurfaceVariant, side = 19.dp) }

/** The app's one FileDownloader (its ids are per process), shared by every activity instance. */
internal var processDownloader: FileDownloader? = null

/**
 * The browser: address bar, the active tab's WebView with its progress and error text, and at
 * most one [Overlay] above it. System back closes the overlay first, then goes back in the tab.
 */
@Composable
fun BrowserScreen(
    tabManager: TabManager,
    settings: SettingsRepository,
    bookmarks: BookmarkStore,
    history: HistoryStore,
) {
    val context = LocalContext.current
    val engine by settings.searchEngine.collectAsState(initial = SearchEngine.DEFAULT)
    val textZoom by settings.textZoom.collectAsState(initial = SettingsRepository.DEFAULT_TEXT_ZOOM)
    val readerEnabled by settings.readerEnabled.collectAsState(initial = true)
    val homeGame by settings.homeGame.collectAsState(initial = true)
    val dark = LocalAubPalette.current.isDark
    val downloader = remember { processDownloader ?: FileDownloader(context.applicationContext).also { processDownloader = it } }
    val shortcuts = remember { ShortcutHelper(context) }
    val opener = remember { DownloadOpener(context) }
    var overlay by remember { mutableStateOf(Overlay.NONE) }
    var readerResult by remember { mutableStateOf<ReaderResult?>(null) }
    var addHomeHelp by remember { mutableStateOf(false) }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val tab = tabManager.activeTab
    val toast = { res: Int -> Toast.makeText(context, res, Toast.LENGTH_SHORT).show() }
    val open = { target: Overlay ->
        if (target == Overlay.DOWNLOADS) downloader.markAllSeen()
        overlay = target
    }
    val close = { overlay = Overlay.NONE }
    val openFromDrawer = { target: Overlay ->
        open(target)
        scope.launch { closeDrawer(drawerState) }
        Unit
    }
    val addToHome = {
        scope.launch { closeDrawer(drawerState) }
        toast(R.string.add_home_preparing)
        shortcuts.requestPin(tab?.url.orEmpty(), tab?.title.orEmpty()) { result ->
            toast(
                when (result) {
                    AddToHomeResult.REQUESTED -> R.string.add_home_requested
                    AddToHomeResult.LEGACY_REQUESTED -> R.string.add_home_legacy_requested
                    AddToHomeResult.DYNAMIC_ONLY -> R.string.add_home_dynamic_toast
                    AddToHomeResult.UNSUPPORTED -> R.string.add_home_unsupported
                    AddToHomeResult.NO_URL -> R.string.add_home_no_url
                    AddToHomeResult.FAILED -> R.string.add_home_failed
                },
            )
            // Without a pin request the launcher may drop the shortcut silently.
            addHomeHelp = result != AddToHomeResult.REQUESTED && result != AddToHomeResult.NO_URL
        }
        Unit
    }
    val resume = { record: DownloadRecord ->
        if (!downloader.resume(record.id)) toast(R.string.download_resume_busy)
    }

    LaunchedEffect(textZoom) { tabManager.applyTextZoom(textZoom) }
    DisposableEffect(Unit) {
        PerfTrace.startFrameMonitor()
        FrameMonitorDisposable()
    }
    BackHandler(enabled = drawerState.isOpen || overlay != Overlay.NONE || tab?.canGoBack == true) {
        when {
            drawerState.isOpen -> scope.launch { closeDrawer(drawerState) }
            overlay != Overlay.NONE -> close()
            else -> tabManager.goBack()
        }
    }
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val answer = result.originalIntent
        when {
            // Backing out of the scanner returns no intent at all.
            answer == null -> Unit
            answer.hasExtra(Intents.Scan.MISSING_CAMERA_PERMISSION) -> toast(R.string.scan_permission_denied)
            else -> QrScanner.resolveScanned(result.contents, engine)?.let { tabManager.loadInActive(it) }
                ?: toast(R.string.scan_empty)
        }
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = drawerState.isOpen,
        drawerContent = {
            ModalDrawerSheet {
                SideDrawer(
                    tabManager = tabManager,
                    settings = settings,
                    bookmarks = bookmarks,
                    downloadBadge = downloader.badgeCount,
                    onOpen = openFromDrawer,
                    onAddToHome = addToHome,
                )
            }
        },
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Box(Modifier.fillMaxSize().safeDrawingPadding()) {
                Column(Modifier.fillMaxSize()) {
                    AddressBar(
                        tab = tab,
                        tabCount = tabManager.tabs.size,
                        isHome = tabManager.isHome(tab?.url),
                        onMenu = { scope.launch { openDrawer(drawerState) } },
                        onTabs = { open(Overlay.TABS) },
                        onGo = { tabManager.loadInActive(resolveInput(it, engine)) },
                        onScan = { scanLauncher.launch(QrScanner.options(context.getString(R.string.scan_prompt))) },
                        onReader = if (readerEnabled && tab != null && ReaderMode.isReadableUrl(tab.url)) {
                            {
                                ReaderMode.extract(tab.webView) { result ->
                                    if (result == null) {
                                        toast(R.string.reader_unsupported_toast)
                                    } else {
                                        readerResult = result
                                        overlay = Overlay.READER
                                    }
                                }
                            }
                        } else {
                            null
                        },
                    )
                    if (tab != null && tab.progress < 100) {
                        LinearProgressIndicator(progress = { tab.progress / 100f }, modifier = Modifier.fillMaxWidth())
                    }
                    tab?.errorText?.let {
                        Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
                    }
                    Box(Modifier.fillMaxWidth().weight(1f)) {
                        if (tab != null) {
                            key(tab.id) {
                                AndroidView(
                                    factory = { tab.webView.also { (it.parent as? ViewGroup)?.removeView(it) } },
                                    modifier = Modifier.fillMaxSize(),
                                )
                            }
                            if (homeGame && tabManager.isHome(tab.url) && overlay != Overlay.RUNNER) {
                                HomeRunnerLayer(Modifier.fillMaxSize(), topInset = 0.dp, paused = overlay != Overlay.NONE)
                            }
                        }
                    }
                }
                DownloadPromptHost(
                    events = downloader.events,
                    running = downloader.records.firstOrNull { it.status == DownloadStatus.RUNNING },
                    onOpen = opener::open,
                    onPause = { downloader.pause(it.id) },
                    onCancel = { downloader.cancel(it.id) },
                    onResume = { if (it.resumeSupported) resume(it) else downloader.restart(it.id) },
                    modifier = Modifier.align(Alignment.BottomCenter),
                    visible = overlay == Overlay.NONE,
                )
            }
            val openUrl = { url: String ->
                tabManager.loadInActive(url)
                close()
            }
            when (overlay) {
                Overlay.TABS -> TabSwitcher(tabManager, onDismiss = close)
                Overlay.BOOKMARKS -> BookmarkScreen(bookmarks, onOpenUrl = openUrl, onDismiss = close)
                Overlay.HISTORY -> HistoryScreen(history, onOpenUrl = openUrl, onDismiss = close)
                Overlay.SETTINGS -> SettingsScreen(settings, tabManager, history, onOpen = open, onDismiss = close)
                Overlay.DOWNLOADS -> DownloadScreen(
                    records = downloader.records,
                    onOpenRecord = opener::open,
                    onShareRecord = opener::share,
                    onPauseRecord = { downloader.pause(it.id) },
                    onResumeRecord = resume,
                    onRestartRecord = { downloader.restart(it.id) },
                    onCancelRecord = { downloader.cancel(it.id) },
                    onDeleteRecord = { downloader.delete(it.id) },
                    onClearFinished = downloader::clearFinished,
                    onDeleteAll = downloader::deleteAll,
                    onDismiss = close,
                )
                Overlay.LICENSES -> LicensesScreen(BuildConfig.VERSION_NAME, onDismiss = close)
                Overlay.PRIVACY -> PrivacyScreen(onDismiss = close)
                Overlay.RUNNER -> Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    HomeRunnerLayer(Modifier.fillMaxSize().safeDrawingPadding(), topInset = 0.dp, paused = false, onClose = close)
                }
                Overlay.READER -> readerResult?.let {
                    ReaderScreen(it, appDark = dark, onClose = { close(); readerResult = null })
                }
                Overlay.NONE -> Unit
            }
        }
    }

    if (addHomeHelp) {
        AlertDialog(
            onDismissRequest = { addHomeHelp = false },
            title = addHomeHelpTitleText,
            text = addHomeHelpBodyText,
            confirmButton = { TextButton(onClick = { addHomeHelp = false }, content = addHomeHelpCloseText) },
            dismissButton = {
                TextButton(
                    onClick = {
                        addHomeHelp = false
                        context.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName)),
                        )
                    },
                    content = addHomeHelpAppInfoText,
                )
            },
        )
    }

    tabManager.pendingDownload?.let { pending ->
        val size = if (pending.contentLength > 0) formatBytes(pending.contentLength)
            else stringResource(R.string.download_size_unknown)
        AlertDialog(
            onDismissRequest = { tabManager.pendingDownload = null },
            title = downloadConfirmTitleText,
            text = { Text(stringResource(R.string.download_confirm_message, pending.fileName, size)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        tabManager.pendingDownload = null
                        val started = downloader.enqueue(
                            url = pending.url,
                            userAgent = pending.userAgent,
                            contentDisposition = pending.contentDisposition,
                            mimeType = pending.mimeType,
                            contentLength = pending.contentLength,
                            fallbackUa = tab?.webView?.settings?.userAgentString.orEmpty(),
                            referer = pending.referer,
                            cookie = pending.cookie,
                        )
                        if (!started) toast(R.string.download_unsupported_toast)
                    },
                    content = downloadConfirmStartText,
                )
            },
            dismissButton = { TextButton(onClick = { tabManager.pendingDownload = null }, content = downloadCancelText) },
        )
    }
}

/** The address field (shows the page URL, empty on the home page) and the buttons beside it. */
@Composable
private fun AddressBar(
    tab: BrowserTab?,
    tabCount: Int,
    isHome: Boolean,
    onMenu: () -> Unit,
    onTabs: () -> Unit,
    onGo: (String) -> Unit,
    onScan: () -> Unit,
    onReader: (() -> Unit)?,
) {
    val palette = LocalAubPalette.current
    val focusManager = LocalFocusManager.current
    val shown = if (tab == null || isHome) "" else tab.url
    var input by remember(shown) { mutableStateOf(shown) }
    var focused by remember { mutableStateOf(false) }
    val tint = MaterialTheme.colorScheme.onSurfaceVariant
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        BarButton(stringResource(R.string.cd_menu), onMenu) { MenuGlyph(tint) }
        TextField(
            value = input,
            onValueChange = { input = it },
            modifier = Modifier.weight(1f).onFocusChanged { focused = it.isFocused },
            textStyle = MaterialTheme.typography.bodyMedium,
            singleLine = true,
            placeholder = {
                Text(stringResource(R.string.address_hint), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            },
            leadingIcon = { SearchGlyph(tint) },
            // Only while editing, so that a narrow bar keeps its room for the address.
            trailingIcon = if (input.isEmpty() || !focused) null else {
                { BarButton(stringResource(R.string.cd_clear), { input = "" }, closeGlyphIcon) }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = {
                focusManager.clearFocus()
                onGo(input)
            }),
            shape = RoundedCornerShape(AubTokens.radius),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = palette.fieldFocused,
                unfocusedContainerColor = palette.field,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
        )
        BarButton(stringResource(R.string.cd_scan), onScan, scanGlyphIcon)
        if (onReader != null) {
            BarButton(stringResource(R.string.cd_reader), onReader) { ReaderGlyph(tint) }
        }
        BarButton(stringResource(R.string.cd_tabs), onTabs) {
            Box(
                Modifier.size(22.dp).border(1.5.dp, tint, RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text(tabCount.toString(), color = tint, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
private fun BarButton(description: String, onClick: () -> Unit, icon: @Composable () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.semantics { contentDescription = description }, content = icon)
}
