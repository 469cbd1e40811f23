/*
 * Provides two row-scoped composable lambdas, each showing one localized string resource as text,
 * for the new-tab and done labels.
 */
package com.alsavan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

object TabSwitcherLabels {
    val newTabLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(stringResource(R.string.tab_new))
    }
    val doneLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(stringResource(R.string.tab_done))
    }
}
