/*
 * Supplies the icon slots of the drawer entries. Each lambda reads its tint from MaterialTheme
 * when it composes, so a theme change recolors the icons without creating new instances.
 */
package com.alsavan.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Each drawer icon lambda is created once and kept here, so every recomposition passes the same
 * instance. All of them use the onSurfaceVariant tint.
 */
object SideDrawerIcons {
    val bookmarksIcon: @Composable (() -> Unit) = @Composable {
        BookmarkGlyph(
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    val historyIcon: @Composable (() -> Unit) = @Composable {
        HistoryGlyph(
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    val downloadsIcon: @Composable (() -> Unit) = @Composable {
        DownloadGlyph(
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    val addHomeIcon: @Composable (() -> Unit) = @Composable {
        AddHomeGlyph(
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    val settingsIcon: @Composable (() -> Unit) = @Composable {
        SettingsGlyph(
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    val gameIcon: @Composable (() -> Unit) = @Composable {
        GameGlyph(
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    /**
     * The night-mode switch uses the moon glyph.
     */
    val nightModeIcon: @Composable (() -> Unit) = @Composable {
        MoonGlyph(
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    val incognitoIcon: @Composable (() -> Unit) = @Composable {
        IncognitoGlyph(
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    /**
     * Draws the same GameGlyph as gameIcon, so the game entry and the home-game switch show one
     * image.
     */
    val homeGameIcon: @Composable (() -> Unit) = @Composable {
        GameGlyph(
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
