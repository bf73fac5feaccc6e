/*
 * Shows the feed's profiles and lets the user change how they are laid out. The chosen layout is
 * read from SecureUserPreferences once into local state; picking an option in the dialog writes
 * the preference back, updates that state, and the key on it rebuilds the list. The match,
 * don't-match and load-more actions from ProfileCardList go straight to FeedViewModel, each with
 * the token passed in.
 */
package com.example.oriondating.components.feed.src

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.oriondating.components.feed.data.MatchLayoutOption
import com.example.oriondating.components.feed.data.MatchRequestBody
import com.example.oriondating.components.feed.data.MatchesDataViewmodel
import com.example.oriondating.components.feed.viewmodels.FeedViewModel
import com.example.oriondating.libs.SecureUserPreferences

/**
 * The feed's profiles in the layout the user chose, with a "Select Layout" button that opens a
 * chooser listing the layouts; a choice is stored and shown at once.
 */
@Composable
fun FeedContent(potentialMatches: MatchesDataViewmodel, matchesViewModel: FeedViewModel, token: String) {
    val context = LocalContext.current
    // remember has no key here, so the preference is read only on first composition; a change made
    // elsewhere while this screen stays composed is not picked up.
    var layout by remember { mutableStateOf(SecureUserPreferences.getMatchLayoutPreference(context)) }
    var choosing by remember { mutableStateOf(false) }
    Box(modifier = Modifier.fillMaxSize()) {
        // The loading view replaces the list only while the first page loads; later loads keep the
        // current profiles on screen.
        if (potentialMatches.isLoading && potentialMatches.data.isEmpty()) {
            LoadingState()
        } else {
            // Keyed on the choice, so the switcher reads the stored layout again.
            key(layout) {
                // canLoadMore turns false once nextCursor is null, and loadMoreUsers passes the
                // cursor captured at this recomposition. onMatch sends the user's _id twice,
                // inside the request body and as a separate argument.
                ProfileCardList(
                    canLoadMore = potentialMatches.nextCursor != null,
                    users = potentialMatches.data,
                    onMatch = { user -> matchesViewModel.sendMatchRequest(token, MatchRequestBody(user._id), user._id) },
                    onDontMatch = { user -> matchesViewModel.dislikeUser(token, user._id) },
                    loadMoreUsers = { matchesViewModel.fetchMatches(token, potentialMatches.nextCursor) }
                )
            }
        }
        // Drawn after the content inside the Box, so the button sits on top of the list at the top
        // end corner.
        IconButton(
            onClick = { choosing = true },
            modifier = Modifier.align(Alignment.TopEnd),
            content = FeedContentParts.selectLayoutIcon
        )
    }
    // The dialog is composed outside the Box and stays open after a pick; only Close or a dismiss
    // request hides it.
    if (choosing) {
        AlertDialog(
            onDismissRequest = { choosing = false },
            confirmButton = { TextButton(onClick = { choosing = false }, content = FeedContentParts.closeLabel) },
            text = {
                Column {
                    MatchLayoutOption.entries.forEach { option ->
                        Row(
                            modifier = Modifier.fillMaxWidth().selectable(selected = layout == option.name) {
                                // The preference is written before the local state changes, so the
                                // list that the key rebuilds finds the new value already stored.
                                SecureUserPreferences.setMatchLayoutPreference(context, option)
                                layout = option.name
                            }.padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(selected = layout == option.name, onClick = null)
                            // Builds the label from the enum name by lowercasing it, turning
                            // underscores into spaces and capitalising the first letter; a name
                            // such as GRID_VIEW would become "Grid view".
                            Text(option.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() })
                        }
                    }
                }
            }
        )
    }
}
