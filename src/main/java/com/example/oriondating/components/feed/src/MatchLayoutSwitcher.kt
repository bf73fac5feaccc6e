/*
 * Renders a list of users in one of two layouts, chosen from a stored preference. One is a
 * swipe-based list that reports right and left swipes as match or no match. The other is an
 * infinite scrolling list that also receives enabled and onLoadMore. The preference is read into
 * state, and the layout is keyed on that value, so changing it rebuilds the layout from scratch.
 */
package com.example.oriondating.components.feed.src

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.example.oriondating.components.feed.data.MatchLayoutOption
import com.example.oriondating.components.profile.data.User
import com.example.oriondating.components.reusables.InfiniteScrollList
import com.example.oriondating.gdata.ImmutableList
import com.example.oriondating.libs.SecureUserPreferences

@Composable
fun MatchLayoutSwitcher(
    userList: List<User>,
    enabled: Boolean,
    itemContent: @Composable (User, Modifier) -> Unit,
    onMatch: (User) -> Unit,
    onDontMatch: (User) -> Unit,
    modifier: Modifier = Modifier,
    onLoadMore: () -> Unit = {}
) {
    val context = LocalContext.current

    // Re-read only when the context changes; nothing shown here writes this state afterwards.
    val matchLayout = remember(context) {
        mutableStateOf(SecureUserPreferences.getMatchLayoutPreference(context))
    }

    // Wrapped again only when userList changes, so InfiniteScrollList receives the same instance
    // across recompositions.
    val stableUserList = remember(userList) {
        ImmutableList(userList)
    }

    // Rebuild the layout from scratch whenever the preferred layout changes
    key(matchLayout.value) {
        // valueOf throws IllegalArgumentException if the stored string matches no
        // MatchLayoutOption entry.
        when (MatchLayoutOption.valueOf(matchLayout.value)) {
            MatchLayoutOption.SINGLE_ITEM_LIST -> {
                // Receives the raw userList; enabled and onLoadMore are not passed to this layout.
                SwipingProfileList(
                    userList = userList,
                    itemContent = itemContent,
                    modifier = modifier,
                    onSwipeRight = onMatch,
                    onSwipeLeft = onDontMatch,
                )
            }
            MatchLayoutOption.INFINITE_SCROLLING_LIST -> {
                // Items are keyed by _id, and each item receives an empty Modifier rather than the
                // caller's modifier.
                InfiniteScrollList(
                    list = stableUserList,
                    modifier = modifier,
                    isEnabled = enabled,
                    keySelector = { user -> user._id },
                    onLoadMore = onLoadMore,
                    itemContent = {
                        itemContent(it, Modifier)
                    }
                )
            }
        }
    }
}
