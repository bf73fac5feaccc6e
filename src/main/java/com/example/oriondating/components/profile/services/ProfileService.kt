/*
 * Declares the Retrofit HTTP calls for the signed-in user's profile, each a suspend function to be
 * called from a coroutine. The profile update and the two picture uploads put the JWT in the URL
 * path. Location update and deletion send it in an Authorization header instead, and fetchProfile
 * sends it in a LoginToken body. Picture uploads are multipart PUTs carrying one file part.
 */
package com.example.oriondating.components.profile.services

import com.example.oriondating.components.profile.data.LocationUpdateRequest
import com.example.oriondating.components.profile.data.LocationUpdateResult
import com.example.oriondating.components.profile.data.LoginToken
import com.example.oriondating.components.profile.data.User
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path

interface ProfileService {
    /**
     * Sends the whole User and gets the server's version back.
     */
    @PUT("profile/{jwtToken}")
    suspend fun updateProfile(
        @Path("jwtToken") jwtToken: String,
        @Body profile: User
    ): User

    @POST("profile")
    suspend fun fetchProfile(@Body loginToken: LoginToken): User

    @Multipart
    @PUT("profile/{jwtToken}/uploadProfilePicture")
    suspend fun uploadProfilePicture(
        @Path("jwtToken") jwtToken: String,
        @Part file: MultipartBody.Part
    ): User

    /**
     * Unlike the profile-picture upload, this returns only a Boolean, not the updated User.
     */
    @Multipart
    @PUT("profile/{jwtToken}/uploadCoverPicture")
    suspend fun uploadCoverPicture(
        @Path("jwtToken") jwtToken: String,
        @Part file: MultipartBody.Part
    ): Boolean
    
    @POST("profile/location/update")
    suspend fun updateUserLocation(
        @Header("Authorization") token: String,
        @Body locationUpdate: LocationUpdateRequest
    ): LocationUpdateResult
    
    /**
     * Wrapping the result in Response lets the caller read the HTTP status and error body, rather
     * than Retrofit throwing on a non-2xx reply.
     */
    @DELETE("profile/delete")
    suspend fun deleteAccount(@Header("Authorization") token: String): Response<DeleteUserResponse>
}
