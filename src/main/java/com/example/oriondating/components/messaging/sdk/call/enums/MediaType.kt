package com.example.oriondating.components.messaging.sdk.call.enums

/**
 * Closed set of five capabilities, so an exhaustive when over MediaType needs no else branch.
 */
sealed class MediaType {
    /**
     * Represents the microphone/audio capability.
     */
    data object Audio : MediaType()

    /**
     * Represents the camera/video capability.
     */
    data object Video : MediaType()

    /**
     * Represents the speaker/audio output capability.
     */
    data object Speaker : MediaType()

    /**
     * Represents the screen-casting/screen-sharing capability.
     */
    data object Screencast : MediaType()

    /**
     * Represents the camera capability.
     */
    data object Camera : MediaType()
}
