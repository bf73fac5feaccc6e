/*
 * Returns a composable lambda that, run inside an AnimatedVisibilityScope, shows the match
 * requests as a padded, spaced LazyColumn. Each row takes its request from the current data list
 * by index and gets three callbacks. A tap stores that request in the caller's selectedRequest
 * state. Accept and reject send the request's _id with the token to the FeedViewModel. The list
 * content and callbacks are remembered against the inputs they capture, so they are kept until one
 * of those inputs changes.
 */
package com.example.oriondating.components.feed.src

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.oriondating.components.feed.data.MatchRequestIdBody
import com.example.oriondating.components.feed.data.MatchRequestsDataViewModel
import com.example.oriondating.components.feed.data.MatchRequestsResponse
import com.example.oriondating.components.feed.viewmodels.FeedViewModel

/**
 * Builds the request list as content for an AnimatedVisibilityScope. Selection is written into
 * state that the caller owns; each row gets its index as an argument.
 */
@Composable
fun matchRequestsContent(
    matchRequests: State<MatchRequestsDataViewModel>,
    feedViewModel: FeedViewModel,
    token: String,
    selectedRequest: MutableState<MatchRequestsResponse?>
): @Composable AnimatedVisibilityScope.() -> Unit {
    // Everything the lambda uses is captured from the parameters, so each call to
    // matchRequestsContent yields a new lambda.
    return {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            reverseLayout = false,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            content = remember<LazyListScope.() -> Unit>(matchRequests, feedViewModel, token) {
                {
                    // The list is read through the State holder inside the content lambda rather
                    // than passed in as a key, so an empty list simply yields zero rows.
                    val data = matchRequests.value.data
                    // contentType returns null for every index, so all rows count as one type when
                    // the list reuses them.
                    items(
                        count = data.size,
                        contentType = { null }) { index ->
                        val matchRequest = data[index]
                        // Keyed on the request, so a row index that now holds a different request
                        // gets a handler that selects the new one.
                        val onItemClick = remember(matchRequest) {
                            {
                                selectedRequest.value = matchRequest
                            }
                        }
                        // Wraps the captured request's _id in MatchRequestIdBody and sends it with
                        // the token.
                        val onAccept = remember(matchRequest, feedViewModel, token) {
                            { id: String ->

                                feedViewModel.acceptMatchRequest(
                                    token,
                                    MatchRequestIdBody(matchRequest._id),
                                )
                            }
                        }
                        // Works like onAccept but calls rejectMatchRequest, and the same three
                        // keys decide when it is rebuilt.
                        val onReject = remember(matchRequest, feedViewModel, token) {
                            { id: String ->

                                feedViewModel.rejectMatchRequest(
                                    token,
                                    MatchRequestIdBody(matchRequest._id),
                                )
                            }
                        }
                        // Receives the row's index. Counting rows in a state written during
                        // composition recomposed the list without end.
                        MatchRequestItem(
                            matchRequest,
                            onItemClick,
                            onAccept,
                            onReject,
                            index
                        )
                    }
                }
            }
        )
    }
}
