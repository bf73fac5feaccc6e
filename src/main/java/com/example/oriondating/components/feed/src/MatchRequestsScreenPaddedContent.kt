/*
 * Shows the match requests screen inside the padding passed in, cross-fading between the request
 * panel and an empty state depending on whether the request list is empty. The constructor
 * captures the requests state, view model, token and selected-request holder, and invoking the
 * class with padding renders them. Every captured value is handed unchanged to
 * MatchRequestsScreenPanel.
 */
package com.example.oriondating.components.feed.src

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.oriondating.components.feed.data.MatchRequestsDataViewModel
import com.example.oriondating.components.feed.data.MatchRequestsResponse
import com.example.oriondating.components.feed.viewmodels.FeedViewModel

class MatchRequestsScreenPaddedContent(
    private val matchRequests: State<MatchRequestsDataViewModel>,
    private val feedViewModel: FeedViewModel,
    private val token: String,
    private val selectedRequest: MutableState<MatchRequestsResponse?>
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        Box(
            modifier = Modifier.padding(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {
            // Reading matchRequests.value here subscribes this composition to the state, so a list
            // that becomes empty or non-empty recomposes and flips both visibility flags. The two
            // conditions are exact complements, so at rest only one child is shown; during a
            // change both fade at once and overlap at TopStart.
            AnimatedVisibility(
                visible = !matchRequests.value.data.isEmpty(),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // The panel gets the same selectedRequest MutableState, so a selection it writes
                // is seen by whoever created this class.
                MatchRequestsScreenPanel(
                    matchRequests,
                    feedViewModel,
                    token,
                    selectedRequest
                )
            }

            AnimatedVisibility(
                visible = matchRequests.value.data.isEmpty(),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                MatchRequestsEmptyState()
            }
        }
    }
}
