/*
 * Shows a fixed-height emoji panel: a header row with either a tab strip of category icons or an
 * empty-list notice, plus a close button, and below it a grid of the chosen category's emojis. The
 * chosen tab index is local state. Tapping an emoji passes its string to onEmojiSelected and
 * leaves the panel open; only onDismiss is meant to close it.
 */
package com.example.oriondating.components.messaging.src.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.oriondating.components.messaging.utils.EmojiCategory

/** The emoji list by category: a tab per category and a grid of its emojis to pick one from. */
@Composable
fun EmojiPicker(onEmojiSelected: (String) -> Unit, onDismiss: () -> Unit, categories: List<EmojiCategory>) {
    // Index into categories, kept across recompositions. It is not reset when categories changes,
    // so it can point past the end of a shorter list.
    var selected by remember { mutableIntStateOf(0) }
    Surface(tonalElevation = 2.dp) {
        Column(modifier = Modifier.fillMaxWidth().height(280.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (categories.isEmpty()) {
                    Text("No emojis loaded", modifier = Modifier.weight(1f).padding(12.dp))
                } else {
                    // coerceAtMost keeps the tab row's index in range when selected is past the
                    // end; e.g. selected 5 with 3 categories gives 2. In that case no Tab is
                    // marked selected and no grid is drawn.
                    ScrollableTabRow(selectedTabIndex = selected.coerceAtMost(categories.lastIndex), modifier = Modifier.weight(1f), edgePadding = 0.dp) {
                        categories.forEachIndexed { index, category ->
                            Tab(selected = index == selected, onClick = { selected = index }, text = { Text(category.icon) })
                        }
                    }
                }
                IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "Close emojis") }
            }
            // getOrNull returns null for an empty list or an out-of-range index, so no grid is
            // drawn then and nothing throws.
            categories.getOrNull(selected)?.let { category ->
                LazyVerticalGrid(columns = GridCells.Adaptive(44.dp), modifier = Modifier.fillMaxWidth()) {
                    // The emojis have no key, so grid items are tracked by position.
                    items(category.emojis) { emoji ->
                        Text(
                            text = emoji,
                            fontSize = 26.sp,
                            modifier = Modifier.clickable { onEmojiSelected(emoji) }.padding(8.dp)
                        )
                    }
                }
            }
        }
    }
}
