/*
 * Wraps the remote profile calls of ProfileService so that callers get a Kotlin Result instead of
 * an exception. Fetching, updating and relocating the profile return cold Flows that run on the IO
 * dispatcher and emit a single Result. Picture uploads and account deletion are suspend functions
 * that return a Result directly. Thrown errors go through handleError, which turns them into typed
 * exceptions by cause and HTTP status.
 */
package com.example.oriondating.components.profile.repositories

import com.example.oriondating.components.profile.data.LocationUpdateRequest
import com.example.oriondating.components.profile.data.LocationUpdateResult
import com.example.oriondating.components.profile.data.LoginToken
import com.example.oriondating.components.profile.data.User
import com.example.oriondating.components.profile.services.ProfileService
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.HttpException
import timber.log.Timber

class ProfileRepository(private val profileService: ProfileService) {

    // Fetch profile
    fun fetchProfile(jwtToken: String): Flow<Result<User>> = flow {
        // Only this call wraps the token in LoginToken; the other calls pass the raw string.
        val profile = profileService.fetchProfile(LoginToken(jwtToken))
        // Each collection emits exactly one Result: this success, or the failure from the catch
        // below. The catch and flowOn act on everything upstream, so the service call and the
        // error mapping both run on IO.
        emit(Result.success(profile))
    }.catch { e ->
        emit(Result.failure(handleError(e)))
    }.flowOn(Dispatchers.IO)

    // Update profile
    fun updateProfile(jwtToken: String, user: User): Flow<Result<User>> = flow {
        Timber.tag("ProfileRepository").d("Profile Update request received")
        val result = profileService.updateProfile(jwtToken, user)
        // A service exception skips this emit, so the collector receives only the failure.
        emit(Result.success(result))
    }.catch { e ->
        Timber.tag("ProfileRepository").e(e.message.toString())
        emit(Result.failure(handleError(e)))
    }.flowOn(Dispatchers.IO)

    // UpdateUserLocation method
    fun updateUserLocation(
        jwtToken: String,
        locationUpdateRequest: LocationUpdateRequest
    ): Flow<Result<LocationUpdateResult>> = flow {
        Timber.tag("ProfileRepository").d("Profile Location Update request received")
        val result = profileService.updateUserLocation(jwtToken, locationUpdateRequest)
        // This has the same single-emission pattern as fetchProfile, and the success holds the
        // service's LocationUpdateResult.
        emit(Result.success(result))
    }.catch { e ->
        Timber.tag("ProfileRepository").e(e.message.toString())
        emit(Result.failure(handleError(e)))
    }.flowOn(Dispatchers.IO)


    // Helper method to upload profile picture
    suspend fun uploadProfilePicture(mimeType: String, jwtToken: String, picture: File): Result<User> {
        // Wrap the image file in a RequestBody
        val requestFile = picture.asRequestBody(mimeType.toMediaTypeOrNull())

        // Use multipart to send the image
        val imagePart = MultipartBody.Part.createFormData("file", picture.name, requestFile)
        // The part is sent under the form name "file" with the file's own name. If mimeType can't
        // be parsed, the body goes without a media type. Exceptions from the call are mapped by
        // handleError.
        return try {
            Result.success(profileService.uploadProfilePicture(jwtToken, imagePart))
        }catch (e: Exception){
            Result.failure(handleError(e))
        }
    }


    // Helper method to upload cover picture
    suspend fun uploadCoverPicture(mimeType: String, jwtToken: String, picture: File): Result<Boolean> {
        // Wrap the image file in a RequestBody
        val requestFile = picture.asRequestBody(mimeType.toMediaTypeOrNull())

        // Use multipart to send the image
        val imagePart = MultipartBody.Part.createFormData("file", picture.name, requestFile)
        return try {
            // This is built the same way as the profile upload, but the result is the service's
            // Boolean rather than a User.
            Result.success(profileService.uploadCoverPicture(jwtToken, imagePart))
        }catch (e: Exception){
            Result.failure(handleError(e))
        }
    }


    // Delete Account
    suspend fun deleteAccount(token: String): Result<Boolean> {
        return try {
            val response = profileService.deleteAccount(token)
            // This call gets the Retrofit Response itself, so non-2xx statuses are checked here. A
            // 2xx with no body, or with no success value, yields success(false) rather than a
            // failure.
            if (response.isSuccessful) {
                val result = response.body()?.success ?: false
                Result.success(result)
            } else {
                // A non-2xx status becomes a plain Exception carrying the raw error text and does
                // not pass through handleError.
                val errorBody = response.errorBody()?.string() ?: "Unknown error"
                Result.failure(Exception("Failed to delete account: $errorBody"))
            }
        } catch (e: Exception) {
            Result.failure(handleError(e))
        }
    }




    // Helper method to handle errors
    private fun handleError(e: Throwable): Throwable {
        // The exception type comes from the cause. IOException becomes NetworkException,
        // HttpException is mapped by status, and anything else becomes UnknownException; the
        // original is always kept as the cause.
        return when (e) {
            is IOException -> NetworkException("Network error", e)
            is HttpException -> {
                val errorBody = e.response()?.errorBody()
                // Reading the error body can throw. In that case a fixed message replaces it so
                // the mapping still yields a typed exception.
                val errorMessage = try {
                    errorBody?.string() ?: ""
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    "Failed to decode error response"
                }
                // For example, a 404 with body "missing" gives NotFoundException("missing"). A 500
                // gives UnknownException("Unknown server error (500)"), dropping the body text.
                when (e.code()) {
                    400 -> BadRequestException(errorMessage, e)
                    401 -> UnauthorizedException(errorMessage, e)
                    404 -> NotFoundException(errorMessage, e)
                    else -> UnknownException("Unknown server error (${e.code()})", e)
                }
            }
            else -> UnknownException("Unknown error", e)
        }
    }
}
