/*
 * Picks which notification view to show from the current notifications state, checking in a fixed
 * order: loading, error, empty data, then the list. Because loading is checked first, a state with
 * isLoading true and a non-null error still shows LoadingState. Only the list branch builds
 * callbacks, and each is remembered against its inputs so recompositions reuse the same lambda.
 */
package com.example.oriondating.components.feed.src

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.example.oriondating.components.feed.data.NotificationsDataViewmodel
import com.example.oriondating.components.feed.viewmodels.FeedViewModel

class NotificationScreenContent(
    private val navController: NavController,
    private val feedViewModel: FeedViewModel,
    private val token: String,
    private val notifications: State<NotificationsDataViewmodel>,
    private val paddingValues: PaddingValues
) {
    @Composable
    operator fun invoke() {
        when {
            notifications.value.isLoading -> {
                LoadingState()
            }
            notifications.value.error != null -> {
                // The branch condition has just checked error for null, which is what the non-null
                // assertion relies on.
                ErrorState(error = notifications.value.error!!)
            }
            notifications.value.data.isEmpty() -> {
                NotificationsEmptyState()
            }
            else -> {
                val viewmodel = notifications.value
                NotificationsList(
                    notifications = viewmodel,
                    onNotificationClick = remember(navController) {
                        { requestId: String ->
                            navController.navigate("notifications")
                        }
                    },
                    onRefresh = remember(feedViewModel, token, notifications) {
                        {
                            // nextCursor is read when refresh runs, not when the lambda is
                            // remembered, so each refresh uses the cursor from the latest state.
                            feedViewModel.fetchNotifications(token, notifications.value.nextCursor)
                        }
                    },
                    modifier = Modifier.padding(paddingValues)
                )
            }
        }
    }
}
