/*
 * Shows a read-only text field with the date and opens a Material date picker dialog from its
 * trailing icon. The open flag is local, and OK, Cancel and dismissal all clear it.
 */
package com.example.oriondating.components.reusables

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Shows date as yyyy-MM-dd; the icon opens a date picker whose confirmed day is passed to
 * onDateSelected.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DatePickerInput(date: Date, onDateSelected: (Date) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // Formats in UTC because the DatePicker's selected millis mark UTC midnight. A local zone such
    // as UTC-5 would show UTC midnight of 2000-01-02 as 2000-01-01.
    val format = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") } }
    OutlinedTextField(
        value = format.format(date),
        onValueChange = {},
        readOnly = true,
        label = { Text("Date of birth") },
        trailingIcon = {
            IconButton(onClick = { open = true }) { Icon(Icons.Default.DateRange, contentDescription = "Pick date") }
        },
        modifier = Modifier.fillMaxWidth()
    )
    if (open) {
        // The state exists only while the dialog is shown, so each opening starts from the current
        // date and not from an earlier unconfirmed pick.
        val state = rememberDatePickerState(initialSelectedDateMillis = date.time)
        // If OK is pressed with no day selected, the dialog closes without calling onDateSelected.
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { onDateSelected(Date(it)) }
                    open = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { open = false }) { Text("Cancel") } }
        ) { DatePicker(state = state) }
    }
}
