/*
 * Renders a title as bold Material 3 text in the theme's titleMedium style, passing the caller's
 * modifier through.
 */
package com.zenvibex.kit.appkit.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/**
 * Reusable bold section header.
 *
 * @param title Display label
 */
@Composable
fun KitSectionHeader(title: String, modifier: Modifier = Modifier) {
    // The explicit fontWeight replaces only the weight, so size and the rest still follow the
    // current theme typography.
    Text(
        text = title,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        modifier = modifier,
    )
}
