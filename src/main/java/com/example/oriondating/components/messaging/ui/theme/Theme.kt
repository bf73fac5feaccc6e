/*
 * Wraps content in a MaterialTheme whose color scheme is chosen at composition: system dynamic
 * colors when enabled on Android 12 or later, otherwise one of two fixed schemes built from the
 * shared colors, together with the shared Typography.
 */
package com.example.oriondating.components.messaging.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * The dark and light schemes differ only in secondary; primary and tertiary are the same.
 */
private val DarkColorScheme = darkColorScheme(
    primary = MessengerBlue,
    secondary = MessengerDarkGray,
    tertiary = MessengerWhite
)

private val LightColorScheme = lightColorScheme(
    primary = MessengerBlue,
    secondary = MessengerLightGray,
    tertiary = MessengerWhite
)

@Composable
fun OrionDatingTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme: ColorScheme = when {
        // Dynamic color takes priority but needs API 31 (S), so older devices fall through to the
        // fixed schemes even when dynamicColor is true.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
