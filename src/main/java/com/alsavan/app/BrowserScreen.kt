package com.alsavan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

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
private val scanGlyphIcon: @Composable () -> Unit = { ScanGlyph(MaterialTheme.colorScheme.onSurfaceVariant, size = 19.dp) }
