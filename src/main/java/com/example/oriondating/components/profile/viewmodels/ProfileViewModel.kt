/*
 * Exposes a user's profile, profile edits, picture uploads, a location update and account deletion
 * to the UI as state flows backed by a ProfileRepository. Each public method launches a coroutine
 * in viewModelScope, calls one repository operation with the caller's JWT and writes the outcome
 * into its own MutableStateFlow; the location update reports only through toasts. A successful
 * edit or upload chains into fetchProfile, so profileState passes through Loading and then holds
 * the user as the server returns it. The token is passed in on every call and is never stored.
 */
package com.example.oriondating.components.profile.viewmodels

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.oriondating.components.profile.data.LocationUpdateRequest
import com.example.oriondating.components.profile.data.User
import com.example.oriondating.components.profile.repositories.ProfileRepository
import com.example.oriondating.libs.getMimeType
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * appContext is used for the MIME-type lookup before uploads and for the location toasts.
 */
class ProfileViewModel(
    private val profileRepository: ProfileRepository,
    private val appContext: Context,
) : ViewModel() {

    // MutableStateFlow to hold the profile state
    private val _profileState = MutableStateFlow<ProfileState>(ProfileState.Loading)
    val profileState: StateFlow<ProfileState> = _profileState.asStateFlow()

    // MutableStateFlow to hold the update profile state
    private val _updateProfileState =
        MutableStateFlow<UpdateProfileState>(UpdateProfileState.Idle)
    /**
     * Starts at Idle and becomes Success from two places: updateProfile, and a successful profile
     * picture upload that writes the user it returns.
     */
    val updateProfileState: StateFlow<UpdateProfileState> =
        _updateProfileState.asStateFlow()

    /**
     * Profile and cover uploads keep separate states, so one upload's Loading or Error never shows
     * on the other picture.
     */
    private val _uploadProfilePictureState =
        MutableStateFlow<UploadPictureState>(UploadPictureState.Idle)
    val uploadProfilePictureState: StateFlow<UploadPictureState> =
        _uploadProfilePictureState.asStateFlow()

    private val _uploadCoverPictureState =
        MutableStateFlow<UploadPictureState>(UploadPictureState.Idle)
    val uploadCoverPictureState: StateFlow<UploadPictureState> =
        _uploadCoverPictureState.asStateFlow()

    /**
     * Turns true only after the repository reports a successful deletion. A failure writes false,
     * which equals the initial value, and a StateFlow does not emit an equal value again, so
     * collectors see no change on failure.
     */
    private val _isDeleted = MutableStateFlow(false)
    val isDeleted: StateFlow<Boolean> = _isDeleted.asStateFlow()

    /**
     * Each call launches a new collection, so overlapping calls run side by side and whichever
     * writes last decides profileState.
     */
    fun fetchProfile(jwtToken: String) {
        Timber.tag("ProfileViewModel").d("Fetching Profile data")
        viewModelScope.launch {
            profileRepository.fetchProfile(jwtToken)
                .onStart {
                    Timber.tag("ProfileViewModel").d("Starting to fetch profile...")
                    // onStart runs before the repository flow is collected, so every fetch,
                    // including the reloads after an update or upload, first resets profileState
                    // to Loading.
                    _profileState.value = ProfileState.Loading
                }
                .catch { e ->
                    Timber.tag("ProfileViewModel").e(e, "Error fetching profile")
                    // catch sees only exceptions thrown upstream while the flow produces values. A
                    // failed Result that is emitted normally is handled in collect below, and both
                    // paths end in Error.
                    _profileState.value = ProfileState.Error(e)
                }
                .collect { result ->
                    result.onSuccess { user ->
                        Timber.tag("ProfileViewModel").d("Profile fetched successfully")
                        _profileState.value = ProfileState.Success(user)
                    }.onFailure { e ->
                        Timber.tag("ProfileViewModel").e("Error fetching profile: %s", e.message)
                        _profileState.value = ProfileState.Error(e)
                    }
                }

        }

    }

    /**
     * On success the profile is reloaded with the same token through fetchProfile, which starts
     * its own coroutine. As a result, updateProfileState reaches Success before profileState shows
     * the new data.
     */
    fun updateProfile(jwtToken: String, user: User) {
        Timber.tag("ProfileViewModel").d("Profile Update request attempted")
        viewModelScope.launch {
            profileRepository.updateProfile(jwtToken, user)
                .onStart {
                    _updateProfileState.value = UpdateProfileState.Loading
                }.catch { e ->
                    _updateProfileState.value = UpdateProfileState.Error(e)
                }
                .collect { result ->
                    result.onSuccess { updatedUser ->
                        _updateProfileState.value = UpdateProfileState.Success(updatedUser)
                        // reload user profile
                        fetchProfile(jwtToken)
                    }.onFailure { e ->
                        _updateProfileState.value = UpdateProfileState.Error(e)
                    }
                }
        }

    }

    /**
     * Progress and outcome are shown only as toasts and no state flow changes, so the UI cannot
     * observe this request. viewModelScope runs on the main dispatcher, which is where the toasts
     * are shown.
     */
    fun updateUserLocation(
        jwtToken: String,
        locationUpdateRequest: LocationUpdateRequest,
    ) {
        Timber.tag("ProfileViewModel").d("Updating user location")
        viewModelScope.launch {
            profileRepository.updateUserLocation(jwtToken, locationUpdateRequest)
                .onStart {
                    Toast.makeText(appContext, "updating location", Toast.LENGTH_SHORT).show()
                }.catch {
                    Toast.makeText(appContext, "Error updating location", Toast.LENGTH_SHORT).show()
                }
                .collect {
                    it.onSuccess {
                        Toast.makeText(
                            appContext,
                            "Current Location Updated Successfully",
                            Toast.LENGTH_SHORT
                        ).show()
                    }.onFailure {
                        Toast.makeText(appContext, "Error updating location", Toast.LENGTH_SHORT)
                            .show()
                    }

                }
        }

    }

    /**
     * The repository call here returns its result directly rather than as a flow, so the coroutine
     * suspends until the upload finishes.
     */
    fun uploadProfilePicture(jwtToken: String, picture: File) {
        viewModelScope.launch {
            // Loading is set before the MIME lookup, so progress shows even when the type is
            // unknown and the state goes straight to Error.
            _uploadProfilePictureState.value = UploadPictureState.Loading

            // The upload runs only when a MIME type is found for the file; when getMimeType
            // returns null, no request is sent and the upload ends in Error.
            val mimeType = getMimeType(appContext, Uri.fromFile(picture))
            mimeType?.let {
                // Besides marking the upload done, success writes the returned user into
                // updateProfileState, so observers of profile edits also receive it.
                profileRepository.uploadProfilePicture(
                    mimeType = mimeType,
                    jwtToken = jwtToken,
                    picture = picture
                )
                    .onSuccess { updatedUser ->
                        _updateProfileState.value = UpdateProfileState.Success(updatedUser)
                        // The profile is fetched again once the upload is done: a fetch started
                        // with the upload can return the old picture.
                        _uploadProfilePictureState.value = UploadPictureState.Success
                        fetchProfile(jwtToken)
                    }
                    .onFailure { error ->
                        _uploadProfilePictureState.value = UploadPictureState.Error(error)
                    }
            } ?: run { _uploadProfilePictureState.value = UploadPictureState.Error(IllegalArgumentException("Unknown file type")) }
        }
    }

    /**
     * Follows the same steps as uploadProfilePicture with its own state and repository call. The
     * one difference is that success discards the returned value and leaves updateProfileState
     * untouched.
     */
    fun uploadCoverPicture(jwtToken: String, picture: File) {
        viewModelScope.launch {
            _uploadCoverPictureState.value = UploadPictureState.Loading

            val mimeType = getMimeType(appContext, Uri.fromFile(picture))
            mimeType?.let {
                profileRepository.uploadCoverPicture(
                    mimeType = mimeType,
                    jwtToken = jwtToken,
                    picture = picture
                )
                    .onSuccess {
                        // Success is published before the reload starts, so the upload indicator
                        // can close while profileState goes through Loading.
                        _uploadCoverPictureState.value = UploadPictureState.Success
                        fetchProfile(jwtToken)
                    }
                    .onFailure { error ->
                        _uploadCoverPictureState.value = UploadPictureState.Error(error)
                    }
            } ?: run { _uploadCoverPictureState.value = UploadPictureState.Error(IllegalArgumentException("Unknown file type")) }
        }
    }

    /**
     * There is no loading state here; the result is only logged and written to isDeleted, so the
     * UI learns of completion only when isDeleted turns true.
     */
    fun deleteAccount(token: String) {
        viewModelScope.launch {
            profileRepository.deleteAccount(token)
                .onSuccess {
                    Timber.tag("ProfileViewModel").d("Account deleted successfully")
                    _isDeleted.value = true
                }.onFailure { e ->
                    Timber.tag("ProfileViewModel").e("Error deleting account: %s", e.message)
                    _isDeleted.value = false
                }
        }
    }
}
