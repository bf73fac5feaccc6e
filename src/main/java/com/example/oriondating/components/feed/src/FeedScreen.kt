/*
 * Shows the feed of potential matches by reading the token and view model from composition locals,
 * collecting the view model's match state, requesting matches once if none are loaded, and passing
 * state, view model and token to FeedContent.
 */
package com.example.oriondating.components.feed.src

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.example.oriondating.components.authentication.compostionLocals.LocalJwtToken
import com.example.oriondating.components.feed.compositionLocals.LocalFeedViewModel
import com.example.oriondating.ui.theme.SaathiTheme

@Composable
fun FeedScreen() {

    val jwtToken = LocalJwtToken.current
    val matchesViewModel = LocalFeedViewModel.current

    val potentialMatches by matchesViewModel.matchesStateFlow.collectAsState() // List of potential matches (users).
    // Fetch potential matches

    LaunchedEffect(Unit) {
        // The effect runs once per entry into composition, so this check skips a new fetch when
        // the view model already holds matches.
        if (potentialMatches.data.isEmpty()) {
            matchesViewModel.fetchMatches(
                jwtToken = jwtToken.token,
                null
            )
        }
    }
    SaathiTheme {
        FeedContent(potentialMatches, matchesViewModel, jwtToken.token)
    }
}
