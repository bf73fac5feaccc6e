/*
 * Gives composables a ProfileViewModel through composition; reading it without a provider throws
 * IllegalStateException.
 */
package com.example.oriondating.components.profile.compostionLocals

import androidx.compose.runtime.compositionLocalOf
import com.example.oriondating.components.profile.viewmodels.ProfileViewModel

val LocalProfileViewModel = compositionLocalOf<ProfileViewModel> {
    error("Profile ViewModel not provided")
}
