package com.example.oriondating.components.feed.compositionLocals

import androidx.compose.runtime.compositionLocalOf
import androidx.navigation.NavController
import com.example.oriondating.components.feed.viewmodels.FeedViewModel

/**
 * Reading this with no provider above throws at composition time.
 */
val LocalFeedViewModel = compositionLocalOf<FeedViewModel> {
    throw IllegalStateException("FeedViewModel not provided")
}

/**
 * Same rule: an unprovided read throws.
 */
val LocalNavigationController = compositionLocalOf<NavController> {
    throw IllegalStateException("Navigation Controller not provided")
}
