package com.example.oriondating.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.oriondating.components.messaging.ui.theme.MessengerBlue
import com.example.oriondating.components.messaging.ui.theme.OrionDatingTheme

/** The app's theme under the names the screens use. */
@Composable
fun SaathiTheme(content: @Composable () -> Unit) = OrionDatingTheme(content = content)

val logoText = TextStyle(fontSize = 40.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 6.sp, color = MessengerBlue)

/** The theme FeedActivity's screens use: the same as SaathiTheme. */
@Composable
fun AppTheme(content: @Composable () -> Unit) = SaathiTheme(content)
