/*
 * Small pieces of the messages screen: a top bar with a gradient background and a back button, a
 * rounded single-line search field, and the error and empty states, which reuse the shared centred
 * message.
 */
package com.example.oriondating.components.feed.src

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun MessageScreenTopBar(onBack: () -> Unit, gradientColors: List<Color>) {
    // background is applied before padding, so the gradient also fills the 8dp padded border
    // around the bar's content.
    Row(
        modifier = Modifier.fillMaxWidth().background(Brush.horizontalGradient(gradientColors)).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
        }
        Text("Messages", color = Color.White, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun SearchBar(query: String, onQueryChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first and fillMaxWidth is appended, so the field spans the full
    // width whatever modifier is passed.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        placeholder = { Text("Search matches") },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        singleLine = true,
        shape = RoundedCornerShape(24.dp),
        modifier = modifier.fillMaxWidth()
    )
}

/**
 * Draws the message in the theme's error colour, centred on the screen.
 */
@Composable
fun ErrorMessage(message: String) = ErrorState(message)

/**
 * Uses the same centred message as the other empty states.
 */
@Composable
fun NoMessagesFound() = CenteredMessage("No messages found")
