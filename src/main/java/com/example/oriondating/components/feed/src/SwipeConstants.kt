package com.example.oriondating.components.feed.src

/**
 * Constants used for swipe animations and gesture handling.
 */
internal object SwipeConstants {
    /** The animation offset for card flying out */
    const val ANIMATION_OFFSET = 1000f

    /** The maximum rotation angle in degrees for a swiped card */
    const val MAX_ROTATION_DEGREES = 45f

    /** The threshold for considering a swipe gesture complete (in dp) */
    const val SWIPE_THRESHOLD_DP = 150

    /** The factor used to calculate rotation based on drag distance */
    const val ROTATION_FACTOR = 60f

    /** The factor used to calculate scale reduction based on drag distance */
    const val SCALE_FACTOR = 3000f

    /** The maximum scale reduction allowed during drag */
    const val MAX_SCALE_REDUCTION = 0.5f
}
