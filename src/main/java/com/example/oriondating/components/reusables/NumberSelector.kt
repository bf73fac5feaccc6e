/*
 * Shows a titled slider for picking a number, with the current value printed as a whole number
 * beside the title and a Save button below. The slider's position lives in local state that each
 * drag updates. Nothing leaves the composable until Save is pressed, which hands the current value
 * to onSave.
 */
package com.example.oriondating.components.reusables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.ClosedFloatingPointRange

/**
 * onSave receives the unrounded Float, so it can differ from the figure on screen: a slider at
 * 25.9 shows 25 but saves 25.9.
 */
@Composable
fun NumberSelector(
    title: String,
    initialValue: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    onSave: (Float) -> Unit
) {
    // remember has no key, so a later change to initialValue is ignored once this has composed.
    val sliderValue = remember { mutableStateOf(initialValue) }

    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(16.dp)) {

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium
            )
            // toInt drops the fraction rather than rounding, so 25.9 is shown as 25 and 18.99 as
            // 18.
            Text(
                text = sliderValue.value.toInt().toString(),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge,
            )
        }

        // Slider and Save Button
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // steps = 0 makes the slider continuous, with no tick stops, so values between whole
            // numbers can be reached and saved.
            Slider(
                value = sliderValue.value,
                onValueChange = { sliderValue.value = it },
                modifier = Modifier.fillMaxWidth(.8f),
                valueRange = valueRange,
                steps = 0
            )
            Spacer(modifier = Modifier.width(16.dp))
            // The click sends whatever value is held at that moment; pressing again without moving
            // the slider calls onSave again with the same value.
            IconButton(
                onClick = { onSave(sliderValue.value) },
                modifier = Modifier
                    .size(48.dp)
                    .padding(8.dp)
            ) {
                Text("Save")
            }
        }
    }
}

@Preview
@Composable
fun NumberSelectorPreview() {
    // The preview starts at the lower end of an 18 to 100 range, and its onSave does nothing.
    val range: ClosedFloatingPointRange<Float> = 18f..100f
    NumberSelector(title = "Select Age", initialValue = 18f, valueRange = range) {  }
}
