package com.alsavan.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Each drawer icon lambda is created once and kept here, so every recomposition passes the same
 * instance. All of them use the onSurfaceVariant tint.
 */
object ComposableSingletonsSideDrawer {
    val `lambda-1`: @Composable (() -> Unit) = @Composable {
        BookmarkGlyph(
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    val `lambda-2`: @Composable (() -> Unit) = @Composable {
        HistoryGlyph(
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    val `lambda-3`: @Composable (() -> Unit) = @Composable {
        DownloadGlyph(
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    val `lambda-4`: @Composable (() -> Unit) = @Composable {
        AddHomeGlyph(
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    val `lambda-5`: @Composable (() -> Unit) = @Composable {
        SettingsGlyph(
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    val `lambda-6`: @Composable (() -> Unit) = @Composable {
        GameGlyph(
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    val `lambda-7`: @Composable (() -> Unit) = @Composable {
        MoonGlyph(
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    val `lambda-8`: @Composable (() -> Unit) = @Composable {
        IncognitoGlyph(
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    /**
     * Draws GameGlyph, the same as lambda-6; both are kept as separate values.
     */
    val `lambda-9`: @Composable (() -> Unit) = @Composable {
        GameGlyph(
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
