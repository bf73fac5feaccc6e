/*
 * Renders the messages screen, which lists matched users under a search bar. MessagesScreen takes
 * the message view model and navigation controller from composition locals and collects the view
 * model's uiState. It asks for matched users once on first display if none are loaded, and asks
 * again with each new search query. MessageContent reads the same state and shows a spinner, an
 * empty notice, the match list or an error. ScreenHeader is a separate styled title.
 */
package com.example.oriondating.components.feed.src

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.oriondating.components.feed.compositionLocals.LocalNavigationController
import com.example.oriondating.components.messaging.compositionLocals.LocalMessageViewModel


@Composable
fun MessagesScreen() {
    val viewModel = LocalMessageViewModel.current
    val navController = LocalNavigationController.current
    val uiState by viewModel.uiState.collectAsState()
    // The query is kept with remember, so it survives recomposition but resets when the screen
    // leaves composition.
    var searchQuery by remember { mutableStateOf("") }

    // Gradient colors for TopAppBar
    val gradientColors = listOf(Color(0xFF6200EE), Color(0xFF3700B3))

    // Trigger LaunchedEffect only once when the screen is first loaded
    LaunchedEffect(Unit) {
        // getOrNull gives null for a failed Result, so a previous failure also counts as empty and
        // triggers a fetch.
        if (uiState.matchedUsers.getOrNull().isNullOrEmpty()) {
            viewModel.fetchMatchedUsers()
        }
    }

    Scaffold(
        topBar = {
            // Use the custom MessageScreenTopBar with gradient
            MessageScreenTopBar(
                onBack = { navController.navigate("feed") },
                gradientColors = gradientColors
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Search Bar
            SearchBar(
                query = searchQuery,
                onQueryChange = { query ->
                    searchQuery = query
                    viewModel.fetchMatchedUsers(query)
                },
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            )

            // Display content based on the UI state
            MessageContent(isFetching = uiState.isFetchingMessages)
        }
    }
}

@Composable
fun MessageContent(isFetching: Boolean) {
    val viewModel = LocalMessageViewModel.current
    val uiState by viewModel.uiState.collectAsState()

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        val matchedUsersResult = uiState.matchedUsers

        // Fetching takes priority, so stale results or errors stay hidden while a load is running.
        if (isFetching) {
            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        } else when {
            matchedUsersResult.isSuccess -> {
                // A success holding null is treated like an empty list and shows NoMessagesFound.
                val filteredUsers = matchedUsersResult.getOrNull() ?: emptyList()
                if (filteredUsers.isEmpty()) {
                    NoMessagesFound()
                } else {
                    MatchList(matchedUsers = filteredUsers)
                }
            }
            matchedUsersResult.isFailure -> {
                // A failure whose exception has no message falls back to "Unknown error".
                val errorMessage = matchedUsersResult.exceptionOrNull()?.message ?: "Unknown error"
                ErrorMessage(errorMessage)
            }
        }
    }
}

/**
 * Shows a bold headline in the primary color with a 24dp gap below.
 */
@Composable
fun ScreenHeader(title: String) {
    Text(
        text = title,
        style = MaterialTheme.typography.headlineMedium,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(bottom = 24.dp)
    )
}
