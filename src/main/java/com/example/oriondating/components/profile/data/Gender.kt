/*
 * Enumerates three gender values: MALE, FEMALE and ANY, in that order.
 */
package com.example.oriondating.components.profile.data

enum class Gender {
    MALE, FEMALE, ANY
}
