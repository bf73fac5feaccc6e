package com.example.oriondating.components.reusables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.oriondating.gdata.ImmutableList

/**
 * A scrolling list that asks for more items once its last item shows, while isEnabled.
 */
@Composable
fun <T> InfiniteScrollList(
    list: ImmutableList<T>,
    modifier: Modifier = Modifier,
    isEnabled: Boolean,
    keySelector: (T) -> Any,
    onLoadMore: () -> Unit,
    itemContent: @Composable (T) -> Unit
) {
    val state = rememberLazyListState()
    val reachedEnd by remember {
        derivedStateOf { state.layoutInfo.visibleItemsInfo.lastOrNull()?.index == state.layoutInfo.totalItemsCount - 1 }
    }
    // Keyed on the list size too, so a page that still ends on screen asks for the next one.
    LaunchedEffect(reachedEnd, list.size) {
        if (reachedEnd && isEnabled) onLoadMore()
    }
    LazyColumn(
        modifier = modifier,
        state = state,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        contentPadding = PaddingValues(16.dp)
    ) {
        items(items = list, key = keySelector) { item -> itemContent(item) }
    }
}
