/*
 * Label for the screenshot picker: it asks for up to three when none are attached, otherwise it
 * shows the count, e.g. "2 screenshot(s) · add more".
 */
package dev.cyvinex.salahtime.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.FeedbackScreenshotsLabel(feedbackScreenshots: MutableState<List<String>>) {
    Text(
        if (feedbackScreenshots.value.isEmpty()) "Attach screenshots (up to 3)" else "${feedbackScreenshots.value.size} screenshot(s) · add more",
    )
}
