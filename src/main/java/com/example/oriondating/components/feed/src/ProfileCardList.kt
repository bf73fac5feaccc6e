/*
 * Chooses between an empty-state view and a swipeable card layout for a list of users, forwarding
 * the match, don't-match and load-more callbacks to the layout and the match callbacks to each
 * card.
 */
package com.example.oriondating.components.feed.src

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.oriondating.components.profile.data.User

@Composable
fun ProfileCardList(
    canLoadMore: Boolean,
    users: List<User>,
    onMatch: (User) -> Unit,
    onDontMatch: (User) -> Unit,
    loadMoreUsers: () -> Unit,
    modifier: Modifier = Modifier.fillMaxSize()
) {
    // An empty list never reaches MatchLayoutSwitcher, so it only receives at least one user.
    if (users.isEmpty()) {
        EmptyProfileList()
    } else {
        MatchLayoutSwitcher(
            userList = users,
            enabled = canLoadMore,
            itemContent = { user, swipeCardModifier ->
                ProfileCard(
                    user = user,
                    onMatch = onMatch,
                    onDontMatch = onDontMatch
                )
            },
            onMatch = onMatch,
            onDontMatch = onDontMatch,
            modifier = modifier,
            onLoadMore = loadMoreUsers
        )
    }
}
