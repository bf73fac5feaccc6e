/*
 * Renders an email field and a Send OTP button. The address is checked only when the button is
 * pressed, not while typing.
 */
package com.example.oriondating.components.reusables

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Stateless like OtpInput: the caller owns email. onVerify is called only for an address that has
 * an '@'; otherwise the field shows its error.
 */
@Composable
fun EmailInput(email: String, onEmailChange: (String) -> Unit, onVerify: () -> Unit) {
    // The error message is local, and null means no error. Any edit clears it, so the message
    // stays only until the next keystroke.
    var error by remember { mutableStateOf<String?>(null) }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        OutlinedTextField(
            value = email,
            onValueChange = { error = null; onEmailChange(it) },
            label = { Text("Email") },
            isError = error != null,
            supportingText = error?.let { { Text(it, color = MaterialTheme.colorScheme.error) } },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(modifier = Modifier.height(16.dp))
        // The check only asks for a non-blank value containing '@'. E.g. "a@" passes and calls
        // onVerify, while "ab.com" shows the error.
        Button(onClick = {
            if (email.isBlank() || !email.contains('@')) error = "Please enter a valid email" else onVerify()
        }) { Text("Send OTP") }
    }
}
