/*
 * Builds the notifications route along with the shared loading, empty and error views.
 * NotificationScreen collects the feed view model's notification state, fetches notifications for
 * the current token when it opens, and passes the navigation controller, view model, token, state
 * and scaffold padding to a content builder. NotificationsList draws the loaded page. While the
 * state holds a next cursor, it adds a spinner at the end, and showing that spinner triggers
 * onRefresh. NotificationItem marks a notification read through the view model before passing its
 * id on, and shows unread ones in bold on the primary container colour.
 */
package com.example.oriondating.components.feed.src

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.oriondating.components.authentication.compostionLocals.LocalJwtToken
import com.example.oriondating.components.feed.compositionLocals.LocalFeedViewModel
import com.example.oriondating.components.feed.compositionLocals.LocalNavigationController
import com.example.oriondating.components.feed.data.Notification
import com.example.oriondating.components.feed.data.NotificationsDataViewmodel

@Composable
fun NotificationScreen() {
    val feedViewModel = LocalFeedViewModel.current
    // Kept as a State so the content builder reads the latest value on each recomposition.
    val notifications = feedViewModel.notificationsStateFlow.collectAsState()
    val token = LocalJwtToken.current.token
    // The socket keeps only the newest notification, so the route fetches them all when it opens.
    LaunchedEffect(token) { feedViewModel.fetchNotifications(token, null) }
    // paddingValues goes to the content builder so the list starts below the header bar.
    Scaffold(topBar = { Box(Modifier.padding(16.dp)) { ScreenHeader("Notifications") } }) { paddingValues ->
        NotificationScreenContent(
            LocalNavigationController.current,
            feedViewModel,
            token,
            notifications,
            paddingValues
        )()
    }
}

@Composable
fun LoadingState() {
    // Fills the whole area so the spinner sits in the screen's centre, not in the top corner.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
    }
}

/** One line of text in the middle of a screen, as the empty and error states show it. */
@Composable
fun CenteredMessage(text: String, color: Color = Color.Unspecified) {
    // The 16dp padding keeps long messages off the screen edges once they wrap.
    Box(modifier = Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
        Text(text = text, color = color, style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
fun ErrorState(error: String) = CenteredMessage(error, MaterialTheme.colorScheme.error)

@Composable
fun NotificationsEmptyState() = CenteredMessage("No notifications yet")

/**
 * The loaded notifications; reaching the end while the server has more asks for the next page
 * through onRefresh.
 */
@Composable
fun NotificationsList(
    notifications: NotificationsDataViewmodel,
    onNotificationClick: (String) -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier
) {
    val items = notifications.data
    LazyColumn(modifier = modifier.fillMaxSize()) {
        // Items are counted from the current data list. Keys come from a builder fed each item's
        // _id, and lazy list keys must be unique within the list.
        items(
            count = items.size,
            key = NotificationsListKeyAt({ it._id }, items),
            contentType = NotificationsListContentTypeAt(NotificationsListNullContentType, items)
        ) { index -> NotificationsListItemContent(items, onNotificationClick)(this, index) }
        // A null cursor means the server has no further page, so the list ends without a loading
        // footer.
        if (notifications.nextCursor != null) {
            item {
                // The effect runs when the footer is first composed, which happens as it scrolls
                // into view, and runs again only when the cursor changes. Example: with cursor A,
                // reaching the footer calls onRefresh once. A page arriving with cursor B restarts
                // the effect and asks for the next page. A null cursor removes the footer.
                LaunchedEffect(notifications.nextCursor) { onRefresh() }
                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }
    }
}

/**
 * A click marks the notification read on the server before onClick runs.
 */
@Composable
fun NotificationItem(notification: Notification, onClick: (String) -> Unit) {
    val feedViewModel = LocalFeedViewModel.current
    val token = LocalJwtToken.current.token
    // The background follows the read flag and comes before padding, so the colour covers the
    // whole padded row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // The read mark is requested first, so it is sent even if onClick navigates away.
                feedViewModel.markNotificationAsRead(token, notification._id)
                onClick(notification._id)
            }
            .background(if (notification.read) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.primaryContainer)
            .padding(16.dp)
    ) {
        Text(
            text = notification.content,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = if (notification.read) FontWeight.Normal else FontWeight.Bold
        )
        // The type is shown as the raw string from the notification.
        Text(text = notification.type, style = MaterialTheme.typography.labelSmall)
    }
    // The divider sits outside the clickable Column, so tapping it does nothing.
    HorizontalDivider()
}
