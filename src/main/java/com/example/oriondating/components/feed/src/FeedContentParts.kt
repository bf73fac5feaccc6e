/*
 * Keeps three slot lambdas for FeedContent as stored values: two icons and one text label. Colours
 * and text style come from the current MaterialTheme each time they compose.
 */
package com.example.oriondating.components.feed.src

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The icons and the label that FeedContent passes as slot content. */
internal object FeedContentParts {

  internal val selectLayoutIcon : @Composable () -> Unit = @Composable {
    // The string is the icon's content description for accessibility; the modifier fixes it to a
    // 32dp square.
    Icon(Icons.Default.Tune,
        "Select Layout",
        Modifier.size(32.dp))
  }
  /**
   * The RowScope receiver lets this fill a slot whose content is laid out in a Row.
   */
  internal val closeLabel : @Composable RowScope.() -> Unit = {
    Text(text = "Close",
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleMedium)
  }
  internal val searchIcon : @Composable () -> Unit = @Composable {
    // A null description leaves the icon out of accessibility; the padding adds 16dp on every
    // side.
    Icon(Icons.Default.Search,
        null,
        Modifier.padding(16.dp),
        tint = MaterialTheme.colorScheme.primary)
  }

}
