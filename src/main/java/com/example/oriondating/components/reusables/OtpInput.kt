/*
 * Shows one full-width outlined field for an OTP and passes each edit straight to the caller, who
 * owns the text and must feed it back through otp.
 */
package com.example.oriondating.components.reusables

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun OtpInput(otp: String, onOtpChange: (String) -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The field keeps no text of its own, so typed characters appear only if onOtpChange
        // updates otp.
        OutlinedTextField(
            value = otp,
            onValueChange = onOtpChange,
            label = { Text("Enter OTP") },
            modifier = Modifier.fillMaxWidth()
        )
        // Adds 16dp of empty space below the field inside the column.
        Spacer(modifier = Modifier.height(16.dp))

    }
}
