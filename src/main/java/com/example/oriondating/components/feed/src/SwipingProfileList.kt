/*
 * Shows one user profile at a time from a list and lets the user drag it sideways to accept or
 * reject it. SwipingProfileList owns the shared state (the shown profile's index and a horizontal
 * offset animation) and hands it to the card. Drags on the card move the offset, and the end of a
 * drag passes control to handleSwipeEnd, which either springs the card back or calls handleSwipe.
 * handleSwipe reports the profile, flies the card out, advances the index and slides the next card
 * in. The card's scale, fade and tilt all come from the same offset.
 */
package com.example.oriondating.components.feed.src

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.oriondating.components.profile.data.User

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import kotlin.math.abs

@Composable
fun SwipingProfileList(
    userList: List<User>,
    itemContent: @Composable (User, Modifier) -> Unit,
    modifier: Modifier = Modifier,
    onSwipeRight: (User) -> Unit,
    onSwipeLeft: (User) -> Unit
) {
    // Keyed on userList: the feed drops the profiles acted on, so a new list starts again at its
    // first profile, the next one not yet shown.
    val currentIndex = remember(userList) { mutableIntStateOf(0) }
    // Not keyed on userList, so one offset is shared by every card shown and survives list
    // changes; the slide-in in handleSwipe reuses it for the next card.
    val offsetX = remember { Animatable(0f) }
    val density = LocalDensity.current
    // Converts the dp threshold to pixels so it can be compared with drag offsets; on a density of
    // 2.0 it is twice SWIPE_THRESHOLD_DP in pixels.
    val swipeThreshold = with(density) { SwipeConstants.SWIPE_THRESHOLD_DP.dp.toPx() }
    val scope = rememberCoroutineScope()

    Box(modifier = Modifier.fillMaxSize().then(modifier)) {
        // An index at or past the end, including any index into an empty list, shows the empty
        // state instead of a card.
        if (currentIndex.intValue < userList.size) {
            val user = userList[currentIndex.intValue]
            SingleItemContent(
                user,
                itemContent,
                offsetX,
                onSwipeEnd = {
                    scope.launch {
                        handleSwipeEnd(
                            offsetX,
                            swipeThreshold,
                            userList,
                            onSwipeRight,
                            currentIndex,
                            onSwipeLeft
                        )
                    }
                },
                onDrag = { change, dragAmount ->
                    change.consume()
                    scope.launch {
                        // Only the horizontal part of the drag is added. snapTo also cancels a
                        // running fly-out or spring, which is what reaches the catch in
                        // handleSwipe.
                        offsetX.snapTo(offsetX.value + dragAmount.x)
                    }
                }
            )
        }
        else {
            EmptyProfileList()
        }
    }
}

/**
 * Runs once a drag ends. With a threshold of 200 px, an offset of 250 swipes right, -250 swipes
 * left, and 150 springs back to zero.
 */
internal suspend fun handleSwipeEnd(
    offsetX: Animatable<Float, AnimationVector1D>,
    threshold: Float,
    userList: List<User>,
    onSwipeRight: (User) -> Unit,
    currentIndex: MutableIntState,
    onSwipeLeft: (User) -> Unit
) {
    when {
        offsetX.value > threshold -> {
            // getOrNull skips the callback when the index is already past the list, so an
            // out-of-range index reports no one.
            handleSwipe(offsetX, SwipeConstants.ANIMATION_OFFSET, { userList.getOrNull(currentIndex.intValue)?.let(onSwipeRight) }, { currentIndex.intValue++ }, userList)
        }
        offsetX.value < -threshold -> {
            handleSwipe(offsetX, -SwipeConstants.ANIMATION_OFFSET, { userList.getOrNull(currentIndex.intValue)?.let(onSwipeLeft) }, { currentIndex.intValue++ }, userList)
        }
        else -> offsetX.animateTo(0f, animationSpec = spring())
    }
}

private suspend fun handleSwipe(
    offsetX: Animatable<Float, AnimationVector1D>,
    targetOffset: Float,
    onSwipe: () -> Unit,
    currentIndex: () -> Int,
    userList: List<User>
) {
    // The profile is reported before the fly-out starts, so the callback has already run even if a
    // new drag cancels the animation.
    onSwipe()
    try {
        offsetX.animateTo(targetOffset, animationSpec = spring(stiffness = Spring.StiffnessLow))
    } catch (e: CancellationException) {
        // A new drag cut the fly-out short: the card was reported, so the list still moves past it.
        currentIndex()
        throw e
    }
    // Each currentIndex() call advances the shared index by one, either here or in the catch when
    // the fly-out is cancelled; the comparison uses whatever value the lambda returns.
    if (currentIndex() >= userList.size)  // Check if no more profiles
        return

    // Jumps to the mirror position so the next card enters from the opposite side, then springs it
    // to the centre.
    offsetX.snapTo(-targetOffset)
    offsetX.animateTo(0f, animationSpec = spring(stiffness = Spring.StiffnessLow))
}

@Composable
private fun SingleItemContent(
    user: User,
    itemContent: @Composable (User, Modifier) -> Unit,
    offsetX: Animatable<Float, AnimationVector1D>,
    onSwipeEnd: () -> Unit,
    onDrag: (PointerInputChange, Offset) -> Unit
) {
    // The gesture handler below outlives recompositions, so it calls the latest callbacks, which see
    // the current list and index.
    val latestOnSwipeEnd by rememberUpdatedState(onSwipeEnd)
    val latestOnDrag by rememberUpdatedState(onDrag)
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Swipe right to match",
            modifier = Modifier.padding(bottom = 24.dp),
            style = MaterialTheme.typography.titleLarge.copy(
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold
            )
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .align(Alignment.CenterHorizontally)
                .pointerInput(Unit) {
                    detectDragGestures(
                        onDragEnd = { latestOnSwipeEnd() },
                        onDrag = { change, dragAmount ->
                            latestOnDrag(change, dragAmount)
                        }
                    )
                }
                .graphicsLayer {
                    // The offset is read inside the layer block, so moving the card redraws the
                    // layer without recomposing it. At offset 0 the scale and alpha are 1;
                    // shrinking stops at 1 − MAX_SCALE_REDUCTION.
                    val swipeProgress = abs(offsetX.value) / SwipeConstants.SCALE_FACTOR
                    // Shrink by at most half as the card moves away
                    val scale = 1f - swipeProgress.coerceIn(0f, SwipeConstants.MAX_SCALE_REDUCTION)
                    scaleX = scale
                    scaleY = scale
                    alpha = scale // Alpha follows the scale
                    // The tilt takes its sign from the drag direction and is clamped to
                    // ±MAX_ROTATION_DEGREES.
                    rotationZ = (offsetX.value / SwipeConstants.ROTATION_FACTOR).coerceIn(-SwipeConstants.MAX_ROTATION_DEGREES, SwipeConstants.MAX_ROTATION_DEGREES)
                    translationX = offsetX.value
                }
        ) {
            // The transforms sit on the surrounding Box, so whatever itemContent draws moves,
            // shrinks and fades as one.
            itemContent(user, Modifier.align(Alignment.Center))
        }
    }
}

@Composable
private fun NoMoreMatchesMessage() {
    Text(
        text = "No more matches",
        modifier = Modifier.padding(16.dp),
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodyLarge
    )
}
