package com.example.oriondating.components.feed.src

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.padding

import com.example.oriondating.components.feed.data.MatchRequestsDataViewModel
import com.example.oriondating.components.feed.viewmodels.FeedViewModel

class MatchRequestsScreenPaddedContent(
    private val matchRequests: androidx.compose.runtime.State<MatchRequestsDataViewModel>,
    private val feedViewModel: FeedViewModel,
    private val token: String,
    private val selectedRequest: androidx.compose.runtime.MutableState<com.example.oriondating.components.feed.data.MatchRequestsResponse?>
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(innerPadding: androidx.compose.foundation.layout.PaddingValues) {
        // Both children share this Box at TopStart, so they overlap while fading instead of
        // stacking.
        androidx.compose.foundation.layout.Box(
            modifier = androidx.compose.ui.Modifier.padding(innerPadding),
            contentAlignment = androidx.compose.ui.Alignment.TopStart
        ) {
            // The two AnimatedVisibility blocks test opposite conditions on the same list, so only
            // one is visible once a fade finishes. Going from empty to non-empty cross-fades the
            // empty view out and the panel in.
            androidx.compose.animation.AnimatedVisibility(
                visible = !matchRequests.value.data.isEmpty(),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                MatchRequestsScreenPanel(
                    matchRequests,
                    feedViewModel,
                    token,
                    selectedRequest
                )
            }

            androidx.compose.animation.AnimatedVisibility(
                visible = matchRequests.value.data.isEmpty(),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                com.example.oriondating.components.feed.src.MatchRequestsScreenLambda3()
            }
        }
    }
}
