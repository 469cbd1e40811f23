/*
 * Builds two full-screen legal pages, one for licences and one for privacy. Each page turns string
 * resources into heading and body pairs and hands them to one shared private layout. LegalPage
 * draws a title row with a dismiss button, then every section in list order, all inside a single
 * vertically scrolling column. The only state is the scroll position the layout remembers; closing
 * is left entirely to the caller's onDismiss.
 */
package com.alsavan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Сторінка про ліцензії — ліцензія застосунку, сторонні залежності, шрифт Solipsism
 * та повний текст ліцензії.
 */
@Composable
fun LicensesScreen(versionName: String, onDismiss: () -> Unit) {
    // versionName is passed as a format argument to about_license_app_body, so it appears inside
    // the app's own licence text; the four sections render in the order listed.
    LegalPage(
        title = stringResource(R.string.about_licenses_title),
        sections = listOf(
            LegalSection(
                stringResource(R.string.app_name),
                stringResource(R.string.about_license_app_body, versionName),
            ),
            LegalSection(
                stringResource(R.string.about_license_third_party_heading),
                stringResource(R.string.about_license_third_party_body),
            ),
            LegalSection(
                stringResource(R.string.about_license_solipsism_heading),
                stringResource(R.string.about_license_solipsism_body),
            ),
            LegalSection(
                stringResource(R.string.about_license_full_text_heading),
                stringResource(R.string.about_license_full_text_body),
            ),
        ),
        onDismiss = onDismiss,
    )
}

/** Сторінка «Політика приватності» з розділами про зобов'язання, інкогніто, локальні дані, дозволи та мережу. */
@Composable
fun PrivacyScreen(onDismiss: () -> Unit) {
    // Five sections render in the order listed, and unlike the licences page, no value is
    // formatted into any string.
    LegalPage(
        title = stringResource(R.string.about_privacy_title),
        sections = listOf(
            LegalSection(
                stringResource(R.string.about_privacy_commitment_heading),
                stringResource(R.string.about_privacy_commitment_body),
            ),
            LegalSection(
                stringResource(R.string.about_privacy_incognito_heading),
                stringResource(R.string.about_privacy_incognito_body),
            ),
            LegalSection(
                stringResource(R.string.about_privacy_local_data_heading),
                stringResource(R.string.about_privacy_local_data_body),
            ),
            LegalSection(
                stringResource(R.string.about_privacy_permissions_heading),
                stringResource(R.string.about_privacy_permissions_body),
            ),
            LegalSection(
                stringResource(R.string.about_privacy_network_heading),
                stringResource(R.string.about_privacy_network_body),
            ),
        ),
        onDismiss = onDismiss,
    )
}

/** Спільна сторінка: прокручуваний текст назва-плюс-розділи, із кнопкою «Закрити» вгорі справа. */
@Composable
private fun LegalPage(
    title: String,
    sections: List<LegalSection>,
    onDismiss: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // verticalScroll is applied before padding, so the padding sits inside the scrolled
        // content and moves with it instead of staying fixed at the screen edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = title, style = MaterialTheme.typography.titleLarge)
                // The weighted spacer takes all leftover row width, which pushes the button to the
                // right edge; weight is available here because Row supplies RowScope.
                Spacer(Modifier.weight(1f))
                // A click only calls onDismiss, since the page holds no shown or hidden state of
                // its own; the caller must remove it from composition.
                TextButton(onClick = onDismiss, content = aboutDoneText)
            }
            for (section in sections) {
                // A divider comes before every section, including the first, so it also separates
                // the title row from the content; an empty list leaves only the title row and the
                // bottom spacer.
                HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 10.dp))
                Text(
                    text = section.heading,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(6.dp))
                // fillMaxWidth lets long body text wrap across the whole column width.
                Text(
                    text = section.body,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Trailing space keeps the last body from sitting flush against the bottom edge when
            // scrolled to the end.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Typed as a RowScope content lambda so it can be passed straight to TextButton's content;
 * stringResource is resolved each time the lambda composes, not once at startup.
 */
private val aboutDoneText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.tab_done)) }
