/*
 * Puts the icon in a badged box inside an IconButton of the given size, so the icon and badge
 * together take that size and a tap calls onClick.
 */
package com.example.oriondating.components.reusables

import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.size

/**
 * An icon button with a count in a badge, shown unchanged, including "0".
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BadgeComposable(size: Dp, icon: ImageVector, count: String, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.size(size)) {
        BadgedBox(badge = { Badge { Text(count) } }) {
            // The content description is the icon's name after its last dot; e.g. Filled.Favorite
            // gives Favorite.
            Icon(icon, contentDescription = icon.name.substringAfterLast('.'))
        }
    }
}
