/*
 * Lists the bundled languages as radio rows, putting the ones suggested for the device's country
 * first. Tapping a row or its radio button updates the selection and passes the tag to
 * LocalePreferences.setLocale.
 */
package dev.cyvinex.salahtime.ui.account

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import dev.cyvinex.salahtime.i18n.LocalePreferences
import dev.cyvinex.salahtime.i18n.RegionalLanguages
import java.util.Locale

/**
 * App language picker: the bundled languages, those suggested for the device's country first.
 * Picking one stores it and applies it to the app.
 */
@Composable
fun LanguagePrivacySection() {
    val context = LocalContext.current
    // Starts from the stored tag, or else the device's language code. Because the value is
    // remembered once, it changes afterwards only through select.
    val current = remember { mutableStateOf(LocalePreferences.readTag(context) ?: Locale.getDefault().language) }
    val suggested = RegionalLanguages.forCountry(Locale.getDefault().country)
    // sortedBy is stable. Suggested tags sort by their position in the suggested list, and every
    // other tag gets the key suggested.size, so the others keep their supported order after the
    // suggestions. For example, with suggestions [b, a], b sorts as 0, a as 1, and the rest as 2.
    val ordered = RegionalLanguages.supported.sortedBy { (tag, _) ->
        suggested.indexOf(tag).let { if (it < 0) suggested.size else it }
    }
    Text("Choose the app language.", style = MaterialTheme.typography.bodySmall)
    ordered.forEach { (tag, label) ->
        val select = {
            current.value = tag
            LocalePreferences.setLocale(context, tag)
        }
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = select),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = current.value == tag, onClick = select)
            Text(label)
        }
    }
}
