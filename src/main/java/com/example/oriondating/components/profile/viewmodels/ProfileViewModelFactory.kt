/*
 * Builds a ProfileViewModel for a ViewModelProvider, passing each instance the repository and
 * context that were given to this factory.
 */
package com.example.oriondating.components.profile.viewmodels

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.oriondating.components.profile.repositories.ProfileRepository

class ProfileViewModelFactory(
    private val repository: ProfileRepository,
    private val appContext: Context
) : ViewModelProvider.Factory {
    override fun <T: ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also matches a supertype of ProfileViewModel, such as ViewModel itself,
        // so those requests get a ProfileViewModel too; any other class throws.
        if (modelClass.isAssignableFrom(ProfileViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ProfileViewModel(repository, appContext) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
