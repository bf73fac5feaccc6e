/*
 * Shows a titled preference row on a green-to-blue gradient that switches between read-only text
 * and an inline single-line text field with a Save button. The edit flag and the draft text are
 * remembered Compose state, held separately for each call site. Tapping the pencil icon enters
 * edit mode. Save runs the draft through validate, and only a passing draft reaches onSave and
 * ends editing. A preview renders one instance inside the app theme with a validator that accepts
 * any input.
 */
package com.example.oriondating.components.profile.src

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.oriondating.ui.theme.SaathiTheme

@Composable
fun EditablePreference(
    title: String,
    initialValue: String,
    onSave: (String) -> Unit,
    validate: (String) -> Boolean
) {
    // Only the icon click sets this to true, and only a save that passes validate sets it back to
    // false.
    var editing by remember { mutableStateOf(false) }
    // The draft is seeded from initialValue only on first composition. Because remember has no
    // key, a later initialValue does not replace the draft while this row stays composed.
    var value by remember { mutableStateOf(TextFieldValue(initialValue)) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                brush = Brush.horizontalGradient(listOf(Color.Green, Color.Blue)),
                shape = RoundedCornerShape(10.dp)
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceAround
    ) {

        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = title,
                modifier = Modifier.padding(bottom = 8.dp),
                color = Color.White,
                fontSize = 20.sp
            )
            if (editing) {
                TextField(
                    value = value,
                    onValueChange = {
                        value = it
                    },
                    modifier = Modifier
                        .fillMaxWidth(0.8f)
                        .background(Color.White, shape = MaterialTheme.shapes.small)
                        .padding(8.dp),
                    singleLine = true,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Button(
                    onClick = {
                        if (validate(value.text)) {
                            onSave(value.text)
                            editing = false
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Green
                    ),
                    content = { Text(text = "Save") }
                )
            } else {
                // This shows initialValue, not the draft. A saved value appears here only after
                // the caller recomposes this row with the new initialValue.
                Text(
                    text = initialValue,
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = Color.White
                )
            }
        }

        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Edit",
            modifier = Modifier
                .size(24.dp)
                .clickable { editing = true },
            tint = Color.White
        )
    }
}

@Preview
@Composable
fun PreviewEditablePreference() {
    // The row's colours are hard-coded, so the theme here affects only MaterialTheme lookups such
    // as the field's shape.
    SaathiTheme {
        EditablePreference(
            title = "Name",
            initialValue = "Ali",
            onSave = {},
            validate = { true }
        )
    }
}
