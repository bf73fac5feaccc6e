/*
 * Creates AuthViewModel instances for a ViewModelProvider, handing each the repository and context
 * held by this factory; a request for any other class fails with IllegalArgumentException.
 */
package com.example.oriondating.components.authentication.viewmodels

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.oriondating.components.authentication.repositories.AuthRepository

class AuthViewModelFactory(
    private val authRepository: AuthRepository,
    private val context: Context
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when {
            // isAssignableFrom also accepts a request for a supertype of AuthViewModel, such as
            // ViewModel itself.
            modelClass.isAssignableFrom(AuthViewModel::class.java) -> {
                @Suppress("UNCHECKED_CAST")
                AuthViewModel(authRepository, context) as T
            } else -> throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
