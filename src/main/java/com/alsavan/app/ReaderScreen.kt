/*
 * Shows a reader-mode article as a top bar over a WebView, with two overlays stacked above them in
 * one Box. Font scale and the day/night override come from SettingsRepository flows. Writing
 * through the repository comes back as new state, which recomposes and pushes CSS changes into the
 * loaded page through applyReaderStyle instead of rebuilding it. The WebView is created once,
 * configured and loaded in the AndroidView factory, and destroyed when the screen leaves
 * composition. One cardRendering flag disables the bar buttons, shows the cancel overlay and takes
 * over Back while a share card is being built.
 */
package com.alsavan.app

import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.sin

/**
 * The in-place reading-mode surface. Renders a [ReaderResult] as a page built by
 * [ReaderMode.buildPage] inside a dedicated `WebView`. The top bar holds Back
 * plus three icon buttons: the "A" entry opens the font-size panel, the
 * day/night button switches the reader theme, and share renders the quote card.
 *
 * The WebView has file and content access disabled; its navigation is handled
 * by [ReaderWebViewClient]. Day/night follows the app setting by default; the
 * toggle stores an explicit reader preference.
 *
 * Back order: while share rendering is active Android Back cancels the share
 * task; otherwise while the style panel is open it dismisses first, then the
 * reader closes. The top-bar Back control still closes directly.
 */
@Composable
fun ReaderScreen(
    result: ReaderResult,
    appDark: Boolean,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // remember keeps one repository instance across recompositions instead of building a new one
    // each frame.
    val repo = remember { SettingsRepository(context) }
    val scope = rememberCoroutineScope()

    // Scale values are 0, 1 and 2, matching the small, medium and large options in StylePanel. The
    // initial 1 means the first frame uses medium before the stored value arrives.
    val fontScale by repo.readerFontScale.collectAsState(initial = SettingsRepository.DEFAULT_READER_FONT_SCALE)
    // null -> follow the app setting; non-null -> explicit local reader override.
    val readerDark by repo.readerDark.collectAsState(initial = null)
    // Example: with appDark true and readerDark null, dark is true. Once setReaderDark(false) has
    // been stored, dark stays false whatever appDark becomes.
    val dark = readerDark ?: appDark
    val theme = if (dark) ReaderTheme.Dark else ReaderTheme.Light

    // The pixel size feeds both the first page build in the factory and every later
    // applyReaderStyle call.
    val fontPx = ReaderMode.fontPxOf(fontScale)
    // The same remembered instance goes to AndroidView, the style effect and the disposal effect,
    // so they all act on one page.
    val webView = remember { WebView(context) }
    // Only the callback handed to ReaderWebViewClient sets this true. Until then no style script
    // is sent to the page.
    var pageReady by remember { mutableStateOf(false) }
    val backDesc = stringResource(R.string.cd_back)
    var styleOpen by remember { mutableStateOf(false) }
    var cardRendering by remember { mutableStateOf(false) }
    // Holds the launched share coroutine so that both Back and a tap on the overlay can cancel it.
    var shareJob by remember { mutableStateOf<Job?>(null) }
    val shareDesc = stringResource(R.string.cd_share_card)
    // Labels the action rather than the current state: in dark mode the button offers the light
    // theme and draws the sun.
    val themeDesc = stringResource(
        if (dark) R.string.reader_theme_light else R.string.reader_theme_dark,
    )
    val cancelShareRendering = {
        shareJob?.cancel()
        shareJob = null
    }
    // The guard makes taps during a render do nothing, so at most one share job is launched at a
    // time. The flag is set before launch so the overlay and disabled buttons appear at once, and
    // requestShareCard reports later changes through onRenderingChange.
    val shareCard = {
        if (!cardRendering) {
            cardRendering = true
            // Started at once, up to its first suspension, so a cancel can't come before the
            // body that clears cardRendering again has begun.
            shareJob =
                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    // The coroutine body reads cardRendering as it starts, just after it was set
                    // to true above.
                    requestShareCard(
                        context = context,
                        result = result,
                        isRendering = cardRendering,
                        onRenderingChange = { cardRendering = it },
                    )
                }
        }
    }

    // While cover rendering runs, Back's only product meaning is dismissal of
    // the coroutine and overlay. Outside that state the style sheet keeps
    // priority over leaving the reader.
    BackHandler {
        // Example: with the style panel open and a card rendering, the first Back cancels the
        // share job, the next closes the panel, and a third calls onClose.
        if (cardRendering) {
            cancelShareRendering()
        } else if (styleOpen) {
            styleOpen = false
        } else {
            onClose()
        }
    }

    // Keyed on the remembered instance, so destroy runs once, when ReaderScreen leaves
    // composition.
    DisposableEffect(webView) {
        onDispose { webView.destroy() }
    }

    // Keep the WebView canvas matched to the reader background.
    LaunchedEffect(theme) {
        // Runs on first composition and on every theme switch. The factory also sets the colour,
        // so the view matches even before this effect first runs.
        webView.setBackgroundColor(theme.background.toArgb())
    }

    // Apply font-size / theme changes to the live page by swapping CSS
    // variables, without reloading it. The scroll guard restores the previous
    // scroll position if the change moved it.
    LaunchedEffect(pageReady, fontPx, dark) {
        // All three values are keys. The first run after pageReady turns true therefore re-sends
        // the current size and theme, covering a change made while the page was still loading from
        // HTML built with older values.
        if (pageReady) applyReaderStyle(webView, fontPx, dark)
    }

    // Children of this Box draw in order, so the style panel and share overlay declared later sit
    // above the bar and the page.
    Box(Modifier.fillMaxSize().background(theme.background)) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(ReaderBarHeight)
                    .padding(horizontal = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The bar's Back calls onClose directly and is not gated by cardRendering. While a
                // card renders, the overlay drawn above it takes the taps instead.
                Box(
                    Modifier.size(IconButtonSize).clip(CircleShape).clickable(onClick = onClose)
                        .semantics { contentDescription = backDesc },
                    contentAlignment = Alignment.Center,
                ) { BackGlyph(theme.foreground) }
                Spacer(Modifier.weight(1f))
                StyleEntryButton(
                    expanded = styleOpen,
                    enabled = !cardRendering,
                    theme = theme,
                    onClick = { styleOpen = !styleOpen },
                )
                // Storing !dark writes an explicit override, so after the first tap the reader
                // stops following appDark.
                ReaderIconButton(
                    enabled = !cardRendering,
                    description = themeDesc,
                    theme = theme,
                    onClick = { scope.launch { repo.setReaderDark(!dark) } },
                ) { tint ->
                    if (dark) SunGlyph(tint, 22.dp) else MoonGlyph(tint, Modifier, 22.dp)
                }
                ReaderIconButton(
                    enabled = !cardRendering,
                    description = shareDesc,
                    theme = theme,
                    onClick = shareCard,
                    glyph = ReaderScreenGlyphs.shareGlyph,
                )
            }
            // The factory runs once for the view, so the HTML is built with the font size and
            // theme of that moment; later changes reach the page only through applyReaderStyle.
            // The source URL serves as base so relative links and images resolve against the
            // article, and the callback flips pageReady.
            AndroidView(
                factory = {
                    webView.setBackgroundColor(theme.background.toArgb())
                    configureReaderWebView(webView, result.sourceUrl) { pageReady = true }
                    webView.loadDataWithBaseURL(
                        result.sourceUrl,
                        ReaderMode.buildPage(context, result, fontPx, dark),
                        "text/html",
                        "utf-8",
                        null,
                    )
                    webView
                },
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
        }

        // The scrim behind the sheet dismisses it.
        val panelMaxHeight = (LocalConfiguration.current.screenHeightDp * 0.30f).dp
        // The sheet, scrim included, fades and slides in from below by its own full height.
        // panelMaxHeight caps the sheet at 30% of screen height, for example 240dp on an
        // 800dp-tall screen.
        AnimatedVisibility(
            visible = styleOpen,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn() + slideInVertically { it },
            exit = fadeOut() + slideOutVertically { it },
        ) {
            StylePanel(
                fontScale = fontScale,
                theme = theme,
                maxHeight = panelMaxHeight,
                onFontScale = { scope.launch { repo.setReaderFontScale(it) } },
                onDismiss = { styleOpen = false },
            )
        }

        // Drawn last, so it covers the bar and the page. Its clickable without indication takes
        // every tap so nothing beneath reacts, and any tap cancels the share job.
        if (cardRendering) {
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.18f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = cancelShareRendering,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    stringResource(R.string.card_generating),
                    color = theme.foreground,
                    fontSize = 14.sp,
                    modifier =
                        Modifier
                            .clip(RoundedCornerShape(18.dp))
                            .background(theme.foreground.copy(alpha = 0.08f))
                            .padding(horizontal = 18.dp, vertical = 12.dp),
                )
            }
        }
    }
}

/**
 * Fixed bar height; the 44dp round buttons below fit inside it with room to spare.
 */
private val ReaderBarHeight = 56.dp
private val IconButtonSize = 44.dp

// The "A" entry toggles the style panel; it is highlighted while the panel is open.
@Composable
private fun StyleEntryButton(
    expanded: Boolean,
    enabled: Boolean,
    theme: ReaderTheme,
    onClick: () -> Unit,
) {
    val active = expanded
    Box(
        Modifier
            .size(IconButtonSize)
            .clip(CircleShape)
            .background(if (active) theme.accent.copy(alpha = 0.16f) else Color.Transparent)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Disabled dimming wins over the highlight: with the panel open while a card renders, the
        // letter is drawn at 32% foreground alpha, not in accent.
        Text(
            "A",
            color = if (!enabled) theme.foreground.copy(alpha = 0.32f) else if (active) theme.accent else theme.foreground,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Shared by the theme and share buttons. The glyph lambda receives the tint, so a disabled button
 * draws its icon at 32% foreground alpha without the glyph knowing about enabled state.
 */
@Composable
private fun ReaderIconButton(
    enabled: Boolean,
    description: String,
    theme: ReaderTheme,
    onClick: () -> Unit,
    glyph: @Composable (Color) -> Unit,
) {
    Box(
        Modifier
            .size(IconButtonSize)
            .clip(CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        glyph(if (enabled) theme.foreground else theme.foreground.copy(alpha = 0.32f))
    }
}

@Composable
private fun StylePanel(
    fontScale: Int,
    theme: ReaderTheme,
    maxHeight: Dp,
    onFontScale: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Full-screen scrim: a tap anywhere outside the sheet calls onDismiss. The sheet positions
    // itself with its own align, so the TopStart alignment does not place it.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.28f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The empty clickable swallows taps on the sheet, so touching its background or padding
        // does not fall through to the scrim and close it.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .heightIn(max = maxHeight)
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(theme.surface)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                )
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A small handle bar for looks only; no drag gesture is attached.
            Box(
                Modifier
                    .width(32.dp)
                    .height(4.dp)
                    .clip(CircleShape)
                    .background(theme.foreground.copy(alpha = 0.18f))
                    .align(Alignment.CenterHorizontally),
            )
            // Each option writes a fixed index 0, 1 or 2 and is shown as selected when it equals
            // the stored fontScale. A stored value outside that range highlights none of them.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                FontOption(
                    label = stringResource(R.string.reader_font_small),
                    sampleSize = 14.sp,
                    selected = fontScale == 0,
                    theme = theme,
                    onClick = { onFontScale(0) },
                )
                FontOption(
                    label = stringResource(R.string.reader_font_medium),
                    sampleSize = 17.sp,
                    selected = fontScale == 1,
                    theme = theme,
                    onClick = { onFontScale(1) },
                )
                FontOption(
                    label = stringResource(R.string.reader_font_large),
                    sampleSize = 20.sp,
                    selected = fontScale == 2,
                    theme = theme,
                    onClick = { onFontScale(2) },
                )
            }
        }
    }
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.OptionCell(
    selected: Boolean,
    theme: ReaderTheme,
    description: String,
    onClick: () -> Unit,
    content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
) {
    // weight(1f) gives the three cells equal shares of the row's width. The description carries
    // the accessible label because every cell shows the same letter.
    Row(
        Modifier
            .weight(1f)
            .height(40.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) theme.accent.copy(alpha = 0.16f) else Color.Transparent)
            .clickable(onClick = onClick)
            .semantics { contentDescription = description },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.FontOption(
    label: String,
    sampleSize: TextUnit,
    selected: Boolean,
    theme: ReaderTheme,
    onClick: () -> Unit,
) {
    OptionCell(
        selected = selected,
        theme = theme,
        description = label,
        onClick = onClick,
    ) {
        // The letter is drawn at the option's own sample size (14, 17 or 20sp), previewing the
        // relative scale rather than the exact page size.
        Text(
            "A",
            color = if (selected) theme.accent else theme.foreground.copy(alpha = 0.62f),
            fontSize = sampleSize,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

@Composable
private fun SunGlyph(tint: Color, side: Dp) {
    Canvas(Modifier.size(side)) {
        // Sizes are fractions of the half-side r. Example: a 22dp canvas gives r = 11dp, a core
        // radius of 3.74dp and a stroke of 1.65dp.
        val r = size.minDimension / 2f
        val core = r * 0.34f
        val stroke = r * 0.15f
        drawCircle(color = tint, radius = core, style = Stroke(width = stroke))
        val rayStart = core + r * 0.20f
        val rayEnd = r * 0.88f
        // Eight rays at 45° steps, starting at angle 0, which points right. Canvas y grows
        // downward, so angles run clockwise. With r = 11dp each ray runs from 5.94dp to 9.68dp
        // from the centre.
        for (i in 0 until 8) {
            val a = Math.PI / 4.0 * i
            val c = cos(a).toFloat()
            val s = sin(a).toFloat()
            drawLine(
                color = tint,
                start = Offset(center.x + rayStart * c, center.y + rayStart * s),
                end = Offset(center.x + rayEnd * c, center.y + rayEnd * s),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * Applies font size and theme to the loaded page by updating CSS variables in
 * place, and restores the scroll position if the change moved it.
 */
private fun applyReaderStyle(
    webView: WebView,
    fontPx: Int,
    dark: Boolean,
) {
    // theme is one of two fixed words and fontPx is an Int written as digits, so the pieces
    // spliced into the script need no quoting beyond the literal quotes around theme.
    val theme = if (dark) "dark" else "light"
    // The script records scrollY, sets the --fs variable and the data-theme attribute, then
    // scrolls back if the reflow moved the position. Example: fontPx 18 with dark gives a call
    // ending in (18,'dark'). The null callback means the script's result is ignored.
    webView.evaluateJavascript(
        "(function(fs,theme){var root=document.documentElement;" +
            "var y=(window.scrollY||0);" +
            "root.style.setProperty('--fs',fs+'px');" +
            "root.setAttribute('data-theme',theme);" +
            "if((window.scrollY||0)!==y){window.scrollTo(0,y);}" +
            "})(" + fontPx + ",'" + theme + "')",
        null,
    )
}

private fun configureReaderWebView(
    webView: WebView,
    refererUrl: String,
    onPageReady: () -> Unit,
) {
    val settings = webView.settings
    // JavaScript has to be on for the evaluateJavascript style script in applyReaderStyle to run
    // on the page.
    settings.javaScriptEnabled = true
    // DOM storage and geolocation are off for the reader page. Zoom is disabled so text size
    // changes only through the font-size panel.
    settings.domStorageEnabled = false
    settings.setGeolocationEnabled(false)
    settings.allowFileAccess = false
    settings.allowContentAccess = false
    settings.setSupportZoom(false)
    settings.builtInZoomControls = false
    settings.displayZoomControls = false
    // An https article loads no http subresources, as in the browser's own tabs.
    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    // The client receives the article URL and the page-ready callback that sets pageReady in
    // ReaderScreen.
    webView.webViewClient = ReaderWebViewClient(webView.context, refererUrl, onPageReady)
}
