/*
 * Tracks one profile update: Idle before any attempt, Loading while it runs, then Success with the
 * resulting User or Error.
 */
package com.example.oriondating.components.profile.viewmodels

import com.example.oriondating.components.profile.data.User

sealed class UpdateProfileState {
    data class Success(val user: User) : UpdateProfileState()
    data class Error(val error: Throwable) :  UpdateProfileState()
    data object Loading : UpdateProfileState()
    data object Idle : UpdateProfileState()
}
