/*
 * Shows a full-screen, centered prompt saying extra permissions are needed, with one button that
 * hands the click to the caller through onRequestPermissions; the screen requests nothing and
 * holds no state.
 */
package com.example.oriondating.components.feed.src

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun PermissionRequiredScreen(onRequestPermissions: () -> Unit) {
    // Fills the screen with 16dp padding and centers children both ways, so the texts and button
    // sit in the middle of the display.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = "Additional Permissions Required",
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "To provide you with the best experience, we need access to location, camera, and other features.",
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(24.dp))

        // The callback is passed through unchanged, so the caller's permission flow starts on each
        // tap.
        Button(onClick = onRequestPermissions) {
            Text("Grant Permissions")
        }
    }
}
