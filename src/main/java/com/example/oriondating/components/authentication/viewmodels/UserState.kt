/*
 * User session states; Loaded carries the fetched UserResponse, while LoggedIn carries none and
 * Error carries only a message.
 */
package com.example.oriondating.components.authentication.viewmodels

import com.example.oriondating.components.authentication.services.UserResponse

sealed class UserState {
    data object NotLoggedIn : UserState()

    data object Loading : UserState()

    data class Loaded(val user: UserResponse) : UserState()

    data object LoggedIn : UserState()

    data class Error(val message: String) : UserState()

}
