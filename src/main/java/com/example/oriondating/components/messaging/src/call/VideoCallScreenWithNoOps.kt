/*
 * Renders VideoCallScreen with five empty lambdas passed by position, so which lambda fills which
 * parameter follows VideoCallScreen's parameter order.
 */
package com.example.oriondating.components.messaging.src.call

import androidx.compose.runtime.Composable

internal object VideoCallScreenWithNoOps {
    @Composable
    operator fun invoke() {
        // Every callback is a no-op
        VideoCallScreen(
            { },
            { },
            { },
            { },
            { },
        )
    }
}
