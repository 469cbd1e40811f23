package com.alsavan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * One shared lambda instance; the label is looked up from resources each time it is composed.
 */
private val aboutDoneText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.tab_done)) }
