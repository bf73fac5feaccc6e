/*
 * Shows a label, the current ends as whole numbers, and a RangeSlider with a Save button. Dragging
 * changes only local state; nothing is reported until Save is pressed.
 */
package com.example.oriondating.components.reusables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Like NumberSelector, for a range: the slider's two ends are passed to onRangeChange when Save is
 * pressed.
 */
@Composable
fun NumberRangeSelector(
    label: String,
    range: IntRange,
    valueRange: ClosedFloatingPointRange<Float>,
    onRangeChange: (IntRange) -> Unit
) {
    // Seeded once, like NumberSelector, so later changes to range are ignored after the first
    // composition.
    val sliderRange = remember { mutableStateOf(range.first.toFloat()..range.last.toFloat()) }
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = label, style = MaterialTheme.typography.titleMedium)
            // The ends are truncated by toInt, not rounded; e.g. 25.8 shows as 25.
            Text(
                text = "${sliderRange.value.start.toInt()} - ${sliderRange.value.endInclusive.toInt()}",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The slider has no steps, so its ends move in fractions within valueRange, and the
            // text above shows them truncated.
            RangeSlider(
                value = sliderRange.value,
                onValueChange = { sliderRange.value = it },
                valueRange = valueRange,
                modifier = Modifier.weight(1f)
            )
            // Save sends the truncated ends as an IntRange; e.g. 18.6..40.2 gives 18..40. Each
            // press sends the current range again, even if nothing has moved.
            TextButton(onClick = {
                onRangeChange(sliderRange.value.start.toInt()..sliderRange.value.endInclusive.toInt())
            }) { Text("Save") }
        }
    }
}
