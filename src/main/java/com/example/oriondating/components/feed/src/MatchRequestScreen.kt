/*
 * Lays out the match requests route. MatchRequestScreen takes the feed view model from the
 * composition, collects its match request state and asks the server for the pending requests under
 * the current token. It hands the collected state, the view model, the token and a shared
 * selected-request holder to content builders that draw the list inside the scaffold.
 * MatchRequestItem draws one request and passes that request's id to the accept or reject
 * callback. The selected request lives in remembered state owned by the screen, so it survives
 * recomposition but is lost when the screen leaves the composition.
 */
package com.example.oriondating.components.feed.src

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.oriondating.components.authentication.compostionLocals.LocalJwtToken
import com.example.oriondating.components.feed.compositionLocals.LocalFeedViewModel
import com.example.oriondating.components.feed.data.MatchRequestsDataViewModel
import com.example.oriondating.components.feed.data.MatchRequestsResponse
import com.example.oriondating.components.feed.viewmodels.FeedViewModel
import com.example.oriondating.libs.GetAsyncImage

@Composable
fun MatchRequestScreen() {
    val feedViewModel = LocalFeedViewModel.current
    // Passed down as a State rather than its value, so composables that read it deeper in the tree
    // recompose on each new emission from the view model.
    val matchRequests = feedViewModel.matchRequestsStateFlow.collectAsState()
    // Null means no request is selected; remember keeps the choice across recompositions of this
    // screen only.
    val selectedRequest = remember { mutableStateOf<MatchRequestsResponse?>(null) }
    // The fetch below is keyed on this value, so a new token cancels a running fetch and starts
    // another one.
    val token = LocalJwtToken.current.token
    // The socket keeps only the newest request, so the route fetches every pending one when it opens.
    LaunchedEffect(token) { feedViewModel.fetchMatchRequests(token, null) }
    // The content builder is called with the scaffold's inner padding, which keeps the list clear
    // of the header bar.
    Scaffold(topBar = { Box(Modifier.padding(16.dp)) { ScreenHeader("Match requests") } }) { innerPadding ->
        MatchRequestsScreenPaddedContent(
            matchRequests,
            feedViewModel,
            token,
            selectedRequest
        )(innerPadding)
    }
}

@Composable
fun AnimatedVisibilityScope.MatchRequestsScreenPanel(
    matchRequests: State<MatchRequestsDataViewModel>,
    feedViewModel: FeedViewModel,
    token: String,
    selectedRequest: MutableState<MatchRequestsResponse?>
) {
    // The builder returned by matchRequestsContent is invoked with this AnimatedVisibilityScope as
    // its argument.
    matchRequestsContent(matchRequests, feedViewModel, token, selectedRequest)(this)
}

/**
 * The empty match requests view.
 */
@Composable
fun MatchRequestsEmptyState() = CenteredMessage("No match requests yet")

/**
 * A request from another user, with their picture and name and buttons to accept or reject it.
 */
@Composable
fun MatchRequestItem(
    matchRequest: MatchRequestsResponse,
    onItemClick: () -> Unit,
    onAccept: (String) -> Unit,
    onReject: (String) -> Unit,
    index: Int
) {
    val sender = matchRequest.senderInfo
    // The whole card is clickable, but the Accept and Reject buttons consume their own taps, so
    // pressing them does not also call onItemClick.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onItemClick)) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The application context is given to the image loader, so the load is not tied to the
            // current activity.
            GetAsyncImage(
                context = LocalContext.current.applicationContext,
                imagePath = sender.profilePicturePath,
                contentDescription = "${sender.username}'s picture",
                modifier = Modifier.size(56.dp).clip(CircleShape)
            )
            // weight(1f) lets the name column take the leftover width, which pushes the buttons to
            // the card's right edge.
            Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(sender.username, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text("wants to match with you", style = MaterialTheme.typography.bodySmall)
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Both buttons report the request's own _id, not the sender's, so callers act on
                // the request record.
                Button(onClick = { onAccept(matchRequest._id) }) { Text("Accept") }
                OutlinedButton(onClick = { onReject(matchRequest._id) }) { Text("Reject") }
            }
        }
    }
}
