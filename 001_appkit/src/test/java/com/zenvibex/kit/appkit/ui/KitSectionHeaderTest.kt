/*
 * Renders KitSectionHeader inside a MaterialTheme and reads the text style that the laid-out node
 * really used. It checks that the style is bold and takes its font size and line height from the
 * theme's titleMedium.
 */
package com.zenvibex.kit.appkit.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class KitSectionHeaderTest {

    @Test
    fun `header shows its title bold in the theme's titleMedium`() = runComposeUiTest {
        var titleMedium: TextStyle? = null
        setContent {
            MaterialTheme {
                // The style is captured during composition, so the asserts compare against the
                // theme's own values rather than fixed numbers.
                titleMedium = MaterialTheme.typography.titleMedium
                KitSectionHeader("Licence")
            }
        }
        val node = onNodeWithText("Licence").assertExists().fetchSemanticsNode()
        val layouts = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult semantics action fills the list with the node's layout, and
        // single() then requires exactly one result.
        node.config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        val style = layouts.single().layoutInput.style
        assertEquals(FontWeight.Bold, style.fontWeight)
        assertEquals(titleMedium!!.fontSize, style.fontSize)
        assertEquals(titleMedium!!.lineHeight, style.lineHeight)
    }
}
