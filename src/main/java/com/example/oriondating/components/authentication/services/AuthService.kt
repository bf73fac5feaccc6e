/*
 * Declares the authentication HTTP calls as a Retrofit interface. Each method is a suspend call
 * that returns Retrofit's Response, so a non-2xx reply arrives as an unsuccessful Response rather
 * than a thrown exception, and callers have to check it. Calls typed Response<Unit> carry no body
 * the caller reads.
 */
package com.example.oriondating.components.authentication.services

import com.example.oriondating.components.authentication.data.LoginRequest
import com.example.oriondating.components.authentication.data.LoginResponse
import com.example.oriondating.components.authentication.data.OtpRequest
import com.example.oriondating.components.authentication.data.SignupRequest
import com.example.oriondating.components.authentication.data.SignupResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface AuthService {
    @POST("auth/otp/send")
    suspend fun sendOtp(@Body otpRequest: OtpRequest): Response<Unit>

    @POST("auth/otp/verify")
    suspend fun verifyOtp(@Body otpVerifyRequest: OtpVerifyRequest): Response<Unit>

    @POST("auth/password/reset")
    suspend fun resetPassword(@Body passwordResetRequest: PasswordResetRequest): Response<PasswordResetResponse>

    @POST("auth/password/change")
    suspend fun changePassword(@Body changePasswordRequest: ChangePasswordRequest): Response<Unit>

    /**
     * Both social sign-ins post the same OauthAccessToken shape and expect a LoginResponse, like
     * the email login.
     */
    @POST("auth/facebook")
    suspend fun facebookLogin(@Body oauthAccessToken: OauthAccessToken): Response<LoginResponse>

    @POST("auth/google")
    suspend fun googleLogin(@Body oauthAccessToken: OauthAccessToken): Response<LoginResponse>

    @POST("auth/signup")
    suspend fun signup(@Body signupRequest: SignupRequest): Response<SignupResponse>

    @POST("auth/login")
    suspend fun login(@Body loginRequest: LoginRequest): Response<LoginResponse>

    /**
     * The token argument is sent unchanged as the Authorization header value, so the caller
     * supplies the whole header value.
     */
    @GET("auth/user")
    suspend fun getUser(@Header("Authorization") token: String): Response<UserResponse>
}
