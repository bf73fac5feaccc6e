package com.example.oriondating.components.messaging.utils

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.oriondating.components.messaging.viewmodels.ScrollViewModel
import com.example.oriondating.gdata.ImmutableList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * With reverseLayout the highest index is drawn at the top, so this is true once that item shows:
 * for 20 items and buffer 1, when index 19 is the last visible. An empty layout gives false.
 */
fun LazyListState.reachedBottom(buffer: Int = 1): Boolean {
    val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()
    // Index 0 is excluded so a one-item list (where 1 - 1 = 0) does not count as reached.
    return (lastVisibleItem == null || lastVisibleItem.index != 0) &&
            lastVisibleItem?.index == layoutInfo.totalItemsCount - buffer
}

/**
 * Index 0 is the visual bottom in a reversed layout.
 */
fun LazyListState.scrollToBottom() {
    CoroutineScope(Dispatchers.Main).launch { animateScrollToItem(0) }
}

fun LazyListState.reachedTop(buffer: Int = 1): Boolean {
    val firstVisibleItem = layoutInfo.visibleItemsInfo.firstOrNull()
    return firstVisibleItem != null && firstVisibleItem.index <= buffer
}

@Composable
fun <T> MessagingInfiniteScrollList(
    modifier: Modifier = Modifier,
    showLoadingItem: Boolean = false,
    items: ImmutableList<T>,
    itemKey: (T) -> Any,
    itemContent: @Composable (T) -> Unit,
    loadingItem: @Composable () -> Unit = { LoadingIndicator() },
    loadMore: () -> Unit,
    scrollViewModel: ScrollViewModel = viewModel()
){
    // The modifier is captured once and later changes are ignored
    val rememberedModifier = remember { modifier }

    val state = rememberLazyListState(scrollViewModel.scrollIndex, scrollViewModel.scrollOffset)

    val isScrolling = state.isScrollInProgress

    // Keyed on scroll state, so the position is saved only when a scroll stops.
    LaunchedEffect(isScrolling) {
        if (!state.isScrollInProgress) {
            scrollViewModel.scrollIndex = state.firstVisibleItemIndex
            scrollViewModel.scrollOffset = state.firstVisibleItemScrollOffset
        }
    }
    // Detect when the user scrolls near the bottom
    val reachedBottom by remember { derivedStateOf { state.reachedBottom() } }

    // Runs when the value changes or a load ends, so loadMore fires once per arrival, and again
    // while the top stays shown once a load that refused it has ended, not on every frame.
    LaunchedEffect(reachedBottom, showLoadingItem) {
        if (reachedBottom && !showLoadingItem) loadMore()
    }

    LaunchedEffect(items.size) {
        // Follows new items only if the view is already within the first two indices.
        if(items.isNotEmpty()){ if(state.firstVisibleItemIndex<=1) state.animateScrollToItem(0) }
    }

    LazyColumn(
        modifier = rememberedModifier,
        state = state,
        reverseLayout = true
    ) {
        // Keys must be unique; LazyColumn throws on duplicates.
        items(items = items, key = itemKey) { item -> itemContent(item) }
        if(showLoadingItem) {
            // When shown, it comes after the items: at the top of the reversed list, where the
            // older ones load.
            item { loadingItem() }
        }
    }
}

@Composable
private fun LoadingIndicator() {
    Box(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            strokeWidth = 2.dp
        )
    }
}
