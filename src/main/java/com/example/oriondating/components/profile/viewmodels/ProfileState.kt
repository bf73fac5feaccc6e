/*
 * Models one profile load as exactly one of three states: the loaded User, the failure's
 * Throwable, or still in progress.
 */
package com.example.oriondating.components.profile.viewmodels

import com.example.oriondating.components.profile.data.User

sealed class ProfileState {
     data class Success(val user: User) : ProfileState()
     data class Error(val error: Throwable) : ProfileState()
     data object Loading : ProfileState()
 }
