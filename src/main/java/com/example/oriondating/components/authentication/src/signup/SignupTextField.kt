/*
 * Draws one single-line outlined field for the sign-up form, with a leading icon and a chosen
 * keyboard type. The field keeps no state: the text and, for passwords, the visibility flag come
 * from the caller and change only through its callbacks.
 */
package com.example.oriondating.components.authentication.src.signup

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

/**
 * A password field hides its text until passwordVisible; the trailing icon asks to toggle it.
 */
@Composable
fun SignupTextField(
    value: String,
    onChange: (String) -> Unit,
    labelText: String,
    icon: ImageVector,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
    passwordVisible: Boolean = false,
    onVisibilityChange: () -> Unit = {}
) {
    // With isPassword false the trailing slot is null, so no button is drawn and both
    // passwordVisible and onVisibilityChange have no effect.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(labelText) },
        leadingIcon = { Icon(icon, contentDescription = null) },
        trailingIcon = if (isPassword) {
            {
                IconButton(onClick = onVisibilityChange) {
                    // The icon and its description follow passwordVisible: when the text is shown,
                    // the outlined lock appears with "Hide password"; when it is hidden, the
                    // filled lock appears with "Show password".
                    Icon(
                        if (passwordVisible) Icons.Outlined.Lock else Icons.Filled.Lock,
                        contentDescription = if (passwordVisible) "Hide password" else "Show password"
                    )
                }
            }
        } else null,
        visualTransformation = if (isPassword && !passwordVisible) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}
