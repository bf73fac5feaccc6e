/*
 * Wraps each authentication call of AuthService in a cold Flow that reports progress as AuthResult
 * values: Loading first, then one Success or one Error. Nothing is sent until a caller collects
 * the returned flow, and each new collection sends the request again. flowOn(Dispatchers.IO) runs
 * the request and the emits on the IO dispatcher, while the collector keeps its own context. The
 * repository keeps no state besides the injected service, so OTP send, OTP verify and password
 * reset are separate requests with nothing linking them here.
 */
package com.example.oriondating.components.authentication.repositories

import com.example.oriondating.components.authentication.data.LoginRequest
import com.example.oriondating.components.authentication.data.LoginResponse
import com.example.oriondating.components.authentication.data.OtpRequest
import com.example.oriondating.components.authentication.data.SignupRequest
import com.example.oriondating.components.authentication.data.SignupResponse
import com.example.oriondating.components.authentication.services.AuthService
import com.example.oriondating.components.authentication.services.ChangePasswordRequest
import com.example.oriondating.components.authentication.services.OauthAccessToken
import com.example.oriondating.components.authentication.services.OtpVerifyRequest
import com.example.oriondating.components.authentication.services.PasswordResetRequest
import com.example.oriondating.components.authentication.services.PasswordResetResponse
import com.example.oriondating.components.authentication.services.UserResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import timber.log.Timber

/**
 * Holds only the service, and all nine methods follow the same shape, so a change to the logging
 * or error mapping has to be repeated in each of them.
 */
class AuthRepository(private val authService: AuthService) {

    /**
     *  The following functions make the http requests through the methods defined in the AuthService interface,
     *  emitting Loading first and then Success or Error on the IO dispatcher.
     */
    suspend fun sendOtp(email: String): Flow<AuthResult<Boolean>> = flow {
        // Loading is emitted before the request, so a collector can show progress at once; it is
        // the first value in every outcome, failures included.
        emit(AuthResult.Loading)

        try {
            val response = authService.sendOtp(OtpRequest(email))

            // Only the HTTP status matters here: any 2xx response maps to Success(true) and the
            // response body is never read.
            if (response.isSuccessful) {
                Timber.d("OTP request fulfilled for email: $email")
                emit(AuthResult.Success(true))
            } else {
                // The error body is read only to log it; the Error passed on carries a fixed
                // message, so the server's reason reaches the log but not the collector.
                Timber.e("OTP request failed: ${response.errorBody()?.string()}")
                emit(AuthResult.Error(Exception("Failed to send OTP")))
            }
        } catch (e: Exception) {
            // Failures thrown by the service call land here and become an Error carrying the
            // original exception, so the collector receives a value instead of a thrown exception.
            Timber.e(e, "Error sending OTP")
            emit(AuthResult.Error(e))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Success only reflects the HTTP status, and no verified state is kept, so resetPassword has
     * to be given the otp again.
     */
    suspend fun verifyOtp(email: String, otp: String): Flow<AuthResult<Boolean>> = flow {
        emit(AuthResult.Loading)

        try {
            val response = authService.verifyOtp(OtpVerifyRequest(email, otp))

            if (response.isSuccessful) {
                Timber.d("OTP verification successful for email: $email")
                emit(AuthResult.Success(true))
            } else {
                Timber.e("OTP verification failed: ${response.errorBody()?.string()}")
                emit(AuthResult.Error(Exception("Failed to verify OTP")))
            }
        } catch (e: Exception) {
            Timber.e(e, "Error verifying OTP")
            emit(AuthResult.Error(e))
        }
    }.flowOn(Dispatchers.IO)

    suspend fun resetPassword(email: String, otp: String, newPassword: String): Flow<AuthResult<PasswordResetResponse>> = flow {
        emit(AuthResult.Loading)

        try {
            val response = authService.resetPassword(PasswordResetRequest(email, otp, newPassword))

            if (response.isSuccessful) {
                Timber.d("Password reset successful for email: $email")
                // If a 2xx response has no body, body() is null and nothing follows Loading, so
                // the flow completes with Loading as its last value; every method that returns a
                // body behaves this way.
                response.body()?.let {
                    emit(AuthResult.Success(it))
                }
            } else {
                Timber.e("Password reset failed: ${response.errorBody()?.string()}")
                emit(AuthResult.Error(Exception("Failed to reset password")))
            }
        } catch (e: Exception) {
            Timber.e(e, "Error resetting password")
            emit(AuthResult.Error(e))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * authProvider defaults to "facebook" and is sent inside OauthAccessToken; whatever value is
     * passed, the request still goes through authService.facebookLogin.
     */
    suspend fun facebookLogin(
        accessToken: String,
        authProvider: String = "facebook"
    ): Flow<AuthResult<LoginResponse>> = flow {
        emit(AuthResult.Loading)

        try {
            val response = authService.facebookLogin(
                OauthAccessToken(accessToken, authProvider)
            )

            if (response.isSuccessful) {
                Timber.d("Facebook login successful")
                response.body()?.let {
                    emit(AuthResult.Success(it))
                }
            } else {
                Timber.e("Facebook login failed: ${response.errorBody()?.string()}")
                emit(AuthResult.Error(Exception("Failed to login with Facebook")))
            }
        } catch (e: Exception) {
            Timber.e(e, "Error during Facebook login")
            emit(AuthResult.Error(e))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Same as facebookLogin, with the provider defaulting to "google" and the request going
     * through authService.googleLogin.
     */
    suspend fun googleLogin(
        accessToken: String,
        authProvider: String = "google"
    ): Flow<AuthResult<LoginResponse>> = flow {
        emit(AuthResult.Loading)

        try {
            val response = authService.googleLogin(
                OauthAccessToken(accessToken, authProvider)
            )

            if (response.isSuccessful) {
                Timber.d("Google login successful")
                response.body()?.let {
                    emit(AuthResult.Success(it))
                }
            } else {
                Timber.e("Google login failed: ${response.errorBody()?.string()}")
                emit(AuthResult.Error(Exception("Failed to login with Google")))
            }
        } catch (e: Exception) {
            Timber.e(e, "Error during Google login")
            emit(AuthResult.Error(e))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * The caller builds the whole SignupRequest, and it is sent unchanged; its email is read here
     * only for the log line.
     */
    suspend fun signup(signupRequest: SignupRequest): Flow<AuthResult<SignupResponse>> = flow {
        emit(AuthResult.Loading)

        try {
            val response = authService.signup(signupRequest)

            if (response.isSuccessful) {
                Timber.d("Signup successful for email: ${signupRequest.email}")
                response.body()?.let {
                    emit(AuthResult.Success(it))
                }
            } else {
                Timber.e("Signup failed: ${response.errorBody()?.string()}")
                emit(AuthResult.Error(Exception("Failed to sign up")))
            }
        } catch (e: Exception) {
            Timber.e(e, "Error during signup")
            emit(AuthResult.Error(e))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Both credentials go into LoginRequest; only the email is written to the log, never the
     * password.
     */
    suspend fun login(email: String, password: String): Flow<AuthResult<LoginResponse>> = flow {
        emit(AuthResult.Loading)

        try {
            val response = authService.login(LoginRequest(email, password))

            if (response.isSuccessful) {
                Timber.d("Login successful for email: $email")
                response.body()?.let {
                    emit(AuthResult.Success(it))
                }
            } else {
                Timber.e("Login failed: ${response.errorBody()?.string()}")
                emit(AuthResult.Error(Exception("Failed to login")))
            }
        } catch (e: Exception) {
            Timber.e(e, "Error during login")
            emit(AuthResult.Error(e))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * The token travels inside the ChangePasswordRequest body together with the email and both
     * passwords, rather than as a separate argument to the service.
     */
    suspend fun changePassword(
        token: String,
        email: String,
        currentPassword: String,
        newPassword: String
    ): Flow<AuthResult<Boolean>> = flow {
        emit(AuthResult.Loading)

        try {
            val response = authService.changePassword(
                ChangePasswordRequest(token, email, currentPassword, newPassword)
            )

            // As with the OTP calls, the result is Success(true) for any 2xx status, and the
            // response body is ignored.
            if (response.isSuccessful) {
                Timber.d("Password change successful for email: $email")
                emit(AuthResult.Success(true))
            } else {
                Timber.e("Password change failed: ${response.errorBody()?.string()}")
                emit(AuthResult.Error(Exception("Failed to change password")))
            }
        } catch (e: Exception) {
            Timber.e(e, "Error changing password")
            emit(AuthResult.Error(e))
        }
    }.flowOn(Dispatchers.IO)

    suspend fun getUser(token: String): Flow<AuthResult<UserResponse>> = flow {
        emit(AuthResult.Loading)

        try {
            // The token string is handed to the service unchanged, with no prefix or formatting
            // added here.
            val response = authService.getUser(token)

            if (response.isSuccessful) {
                Timber.d("User data retrieved successfully")
                // Success carries the UserResponse body; a 2xx response with a null body leaves
                // Loading as the last value, as in the other calls that return a body.
                response.body()?.let {
                    emit(AuthResult.Success(it))
                }
            } else {
                Timber.e("Failed to get user data: ${response.errorBody()?.string()}")
                emit(AuthResult.Error(Exception("Failed to get user data")))
            }
        } catch (e: Exception) {
            Timber.e(e, "Error getting user data")
            emit(AuthResult.Error(e))
        }
    }.flowOn(Dispatchers.IO)
}
