/*
 * Tracks a picture upload from Idle through Loading to either Success, which carries no data, or
 * Error.
 */
package com.example.oriondating.components.profile.viewmodels

sealed class UploadPictureState {
    data object Success: UploadPictureState()
    data class Error(val error: Throwable) :  UploadPictureState()
    data object Loading : UploadPictureState()
    data object Idle : UploadPictureState()
}
