/*
 * Converts between 24-hour "HH:mm" strings and 12-hour hour, minute and AM/PM values, and draws a
 * three-column picker for them. TimeWheelPicker parses the incoming string, shows hours, minutes
 * and period as WheelColumns, and on a tap calls emit. emit swaps in the tapped field, rebuilds an
 * "HH:mm" string and passes it to onChange. The picker keeps no selection of its own, so the
 * highlight moves only once the caller passes the new string back in as value24.
 */
package dev.cyvinex.salahtime.ui.mosque

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.Locale

private val HOURS = (1..12).toList()
private val MINUTES = (0..59).toList()
private val PERIODS = listOf("AM", "PM")

internal fun parseHhMm(value: String, defaultPeriod: String = "PM"): Triple<Int, Int, String> {
    // Input that is not "HH:mm" falls back to 5 AM or 1 PM, depending on the default period.
    if (!Regex("^\\d{2}:\\d{2}$").matches(value)) return Triple(if (defaultPeriod == "AM") 5 else 1, 0, defaultPeriod)
    // Traces: "13:05" gives (1, 5, "PM"), and "00:30" gives (12, 30, "AM") because hour 0 maps to
    // 12.
    val h24 = value.substring(0, 2).toInt()
    val minute = value.substring(3, 5).toInt()
    val period = if (h24 >= 12) "PM" else "AM"
    val h12 = (h24 % 12).let { if (it == 0) 12 else it }
    return Triple(h12, minute, period)
}

internal fun toHhMm(hour12: Int, minute: Int, period: String): String {
    // Traces: (7, "PM") gives 19, (12, "PM") gives 12 because 12 % 12 is 0, and (12, "AM") gives
    // 00. Locale.US keeps the digits ASCII whatever the device locale is.
    val h24 = if (period == "PM") (hour12 % 12) + 12 else hour12 % 12
    val h = if (period == "AM" && hour12 == 12) 0 else h24
    return "%02d:%02d".format(Locale.US, h, minute)
}

/**
 * Only "fajr", in any letter case, gets AM; every other prayer name gets PM.
 */
internal fun defaultPeriodForPrayer(prayer: String): String =
    if (prayer.equals("fajr", ignoreCase = true)) "AM" else "PM"

@Composable
fun TimeWheelPicker(
    label: String,
    value24: String,
    onChange: (String) -> Unit,
    defaultPeriod: String,
) {
    // Keyed on both inputs, so the string is parsed again only when the value or the fallback
    // period changes, not on every recomposition.
    val parsed = remember(value24, defaultPeriod) { parseHhMm(value24, defaultPeriod) }
    val (hour, minute, period) = parsed

    Column(modifier = Modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(bottom = 4.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(132.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            WheelColumn(
                list = HOURS.map { it.toString() },
                selected = hour.toString(),
                onSelect = { emit(hour, minute, period, onChange, hour12 = it.toInt()) },
                modifier = Modifier.weight(1f),
            )
            WheelColumn(
                list = MINUTES.map { "%02d".format(it) },
                selected = "%02d".format(minute),
                onSelect = { emit(hour, minute, period, onChange, newMinute = it.toInt()) },
                modifier = Modifier.weight(1f),
            )
            WheelColumn(
                list = PERIODS,
                selected = period,
                onSelect = { emit(hour, minute, period, onChange, newPeriod = it) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * The defaults fall back to the current values, so a caller names just the field that changed.
 */
private fun emit(
    hour: Int,
    minute: Int,
    period: String,
    onChange: (String) -> Unit,
    hour12: Int = hour,
    newMinute: Int = minute,
    newPeriod: String = period,
) {
    onChange(toHhMm(hour12, newMinute, newPeriod))
}

@Composable
private fun WheelColumn(
    list: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val state = rememberLazyListState()
    // Keyed on selected and list, so the column scrolls again whenever the selection changes.
    // indexOf returns -1 when there is no match, and coerceAtLeast turns that into a scroll to the
    // first item.
    LaunchedEffect(selected, list) {
        val idx = list.indexOf(selected).coerceAtLeast(0)
        state.scrollToItem(idx)
    }
    LazyColumn(
        modifier = modifier.padding(vertical = 4.dp),
        state = state,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        items(list) { item ->
            val isSelected = item == selected
            Text(
                text = item,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelect(item) }
                    .padding(vertical = 6.dp),
                textAlign = TextAlign.Center,
                color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
