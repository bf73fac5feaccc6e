package com.example.oriondating.components.messaging.src.media

// Media type enumeration
enum class MediaType {
    /**
     * Adding a constant means every exhaustive when over MediaType must handle it.
     */
    IMAGE,
    VIDEO
}
