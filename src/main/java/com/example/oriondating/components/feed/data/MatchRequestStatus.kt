/*
 * The four states that a match request's status can take.
 */
package com.example.oriondating.components.feed.data

enum class MatchRequestStatus {
    PENDING, ACCEPTED, REJECTED, MATCHED
}
