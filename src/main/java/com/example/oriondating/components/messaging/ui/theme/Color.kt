/*
 * Declares four Compose colors used by the fixed light and dark schemes in Theme.kt.
 */
package com.example.oriondating.components.messaging.ui.theme

import androidx.compose.ui.graphics.Color

// Messenger-like colors
val MessengerBlue = Color(0xFF0084FF)
val MessengerLightGray = Color(0xFFF0F0F0)
val MessengerDarkGray = Color(0xFF333333)
val MessengerWhite = Color(0xFFFFFFFF)
