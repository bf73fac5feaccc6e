/*
 * Status values carried by both reply types; declaration order fixes each constant's ordinal.
 */
package com.example.oriondating.components.messaging.data

enum class MessageStatus {
    SENDING,
    SENT,
    DELIVERED,
    READ,
    UNSENT,
    FAILED,
    PENDING,
    DELETED,
    RETRY_SCHEDULED
}
