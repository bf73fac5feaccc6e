package com.example.oriondating.components.authentication.viewmodels

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.oriondating.components.authentication.data.SignupRequest
import com.example.oriondating.components.authentication.data.SignupState
import com.example.oriondating.components.authentication.repositories.AuthRepository
import com.example.oriondating.libs.SecureTokenStorage

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Exposes each operation's progress as a read-only StateFlow. Every action runs in viewModelScope,
 * so in-flight requests are cancelled when the ViewModel is cleared.
 */
class AuthViewModel(
    private val authRepository: AuthRepository,
    private val appContext: Context
) : ViewModel() {
    /**
     * Shared by signup and all three login paths. If two of these run at once, whichever writes
     * last decides the state.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Idle)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    /**
     * Shared by the OTP send, OTP verify, change and reset flows, so the screen sees only the
     * latest step's outcome.
     */
    private val _forgotPasswordState = MutableStateFlow<ForgotPasswordState>(ForgotPasswordState.Idle)
    val forgotPasswordState: StateFlow<ForgotPasswordState> = _forgotPasswordState.asStateFlow()

    /**
     * Set to true by both changePassword and resetPassword on success, and never set back to false
     * in this class.
     */
    private val _isPasswordChanged = MutableStateFlow(false)
    val isPasswordChanged: StateFlow<Boolean> = _isPasswordChanged.asStateFlow()

    private val _userState = MutableStateFlow<UserState>(UserState.NotLoggedIn)
    val userState: StateFlow<UserState> = _userState.asStateFlow()

    /**
     * Filled only after an OTP is sent successfully, so later reset steps can reuse the address
     * the code went to.
     */
    private val _email = MutableStateFlow("")
    val email: StateFlow<String> = _email.asStateFlow()

    private val _signupState = MutableStateFlow(SignupState())
    val signupState: StateFlow<SignupState> = _signupState.asStateFlow()

    /**
     * Replaces the whole state, so callers must pass a full copy with every field kept.
     */
    fun updateSignupState(updatedState: SignupState) {
        _signupState.value = updatedState
    }

    /**
     * onStart publishes Loading before the first emission. catch covers exceptions thrown by the
     * flow, while fold covers a Result that reports failure. The catch message here drops the
     * exception text.
     */
    fun sendResetPasswordOTP(email: String) {
        viewModelScope.launch {
            authRepository.sendOtp(email)
                .onStart {
                    _forgotPasswordState.value = ForgotPasswordState.Loading
                }
                .catch { exception ->
                    _forgotPasswordState.value = ForgotPasswordState.Failure("Error sending OTP")
                }
                .collect { result ->
                    result.fold(
                        onSuccess = {
                            _email.value = email
                            _forgotPasswordState.value = ForgotPasswordState.Success(it.message)
                        },
                        onFailure = { error ->
                            _forgotPasswordState.value = ForgotPasswordState.Failure(error.message ?: "Failed to send OTP")
                        }
                    )
                }
        }
    }

    fun verifyResetPasswordOTP(email: String, otp: String) {
        viewModelScope.launch {
            authRepository.verifyOtp(email, otp)
                .onStart {
                    _forgotPasswordState.value = ForgotPasswordState.Loading
                }
                .catch { exception ->
                    _forgotPasswordState.value = ForgotPasswordState.Failure("Error verifying OTP: ${exception.localizedMessage ?: "Unknown error"}")
                }
                .collect { result ->
                    result.fold(
                        onSuccess = {
                            _forgotPasswordState.value = ForgotPasswordState.Success(it.message)
                        },
                        onFailure = { error ->
                            _forgotPasswordState.value = ForgotPasswordState.Failure(error.message ?: "Failed to verify")
                        }
                    )
                }
        }
    }

    /**
     * Success is reported only through isPasswordChanged. forgotPasswordState is not updated on
     * success, so it keeps the Loading value set in onStart.
     */
    fun changePassword(token: String, email: String, currentPassword: String, newPassword: String) {
        viewModelScope.launch {
            authRepository.changePassword(token, email, currentPassword, newPassword)
                .onStart {
                    _forgotPasswordState.value = ForgotPasswordState.Loading
                }
                .catch { exception ->
                    _forgotPasswordState.value = ForgotPasswordState.Failure("Error changing password: ${exception.localizedMessage ?: "Unknown error"}")
                }
                .collect { result ->
                    result.fold(
                        onSuccess = {
                            _isPasswordChanged.value = true
                        },
                        onFailure = { error ->
                            _forgotPasswordState.value = ForgotPasswordState.Failure(error.message ?: "Failed to change password")
                        }
                    )
                }
        }
    }

    /**
     * Same reporting as changePassword: success flips isPasswordChanged and leaves
     * forgotPasswordState untouched.
     */
    fun resetPassword(email: String, otp: String, newPassword: String) {
        viewModelScope.launch {
            authRepository.resetPassword(email, otp, newPassword)
                .onStart {
                    _forgotPasswordState.value = ForgotPasswordState.Loading
                }
                .catch { exception ->
                    _forgotPasswordState.value = ForgotPasswordState.Failure("Error resetting password: ${exception.localizedMessage ?: "Unknown error"}")
                }
                .collect { result ->
                    result.fold(
                        onSuccess = {
                            _isPasswordChanged.value = true
                        },
                        onFailure = { error ->
                            _forgotPasswordState.value = ForgotPasswordState.Failure(error.message ?: "Failed to reset password")
                        }
                    )
                }
        }
    }

    fun signup() {
        viewModelScope.launch {
            // The request is built from the signupState value read when the coroutine runs. Edits
            // made after that point do not reach this request.
            val signupRequest = SignupRequest(
                signupState.value.username,
                signupState.value.email,
                signupState.value.password,
                signupState.value.confirmPassword,
                "local",
                signupState.value.gender,
                signupState.value.dateOfBirth,
                signupState.value.otp
            )
            // AuthState.Success carries no data, so the signup response is not kept here.
            authRepository.signup(signupRequest)
                .onStart {
                    _authState.value = AuthState.Loading
                }
                .catch { exception ->
                    _authState.value = AuthState.Failure("Error signing up: ${exception.localizedMessage ?: "Unknown error"}")
                }
                .collect { result ->
                    result.fold(
                        onSuccess = {
                            _authState.value = AuthState.Success
                        },
                        onFailure = { error ->
                            _authState.value = AuthState.Failure(error.message ?: "Signup failed")
                        }
                    )
                }
        }
    }

    /**
     * Only email login passes the user's rememberMe choice. The social logins always store false.
     */
    fun login(email: String, password: String, rememberMe: Boolean) {
        viewModelScope.launch {
            authRepository.login(email, password)
                .onStart {
                    _authState.value = AuthState.Loading
                }
                .catch { exception ->
                    _authState.value = AuthState.Failure("Error logging in: ${exception.localizedMessage ?: "Unknown error"}")
                }
                .collect { result ->
                    result.fold(
                        onSuccess = { token ->
                            storeToken(token, rememberMe)
                            _authState.value = AuthState.Success
                        },
                        onFailure = { exception ->
                            _authState.value = AuthState.Failure(exception.message ?: "Login failed")
                        }
                    )
                }
        }
    }

    /**
     * Stores the returned token with rememberMe false before publishing Success.
     */
    fun facebookLogin(accessToken: String) {
        viewModelScope.launch {
            authRepository.facebookLogin(accessToken)
                .onStart {
                    _authState.value = AuthState.Loading
                }
                .catch { exception ->
                    _authState.value = AuthState.Failure("Error logging in with Facebook: ${exception.localizedMessage ?: "Unknown error"}")
                }
                .collect { result ->
                    result.fold(
                        onSuccess = { token ->
                            storeToken(token, false)
                            _authState.value = AuthState.Success
                        },
                        onFailure = { exception ->
                            _authState.value = AuthState.Failure(exception.message ?: "Facebook login failed")
                        }
                    )
                }
        }
    }

    fun googleLogin(accessToken: String) {
        viewModelScope.launch {
            authRepository.googleLogin(accessToken)
                .onStart {
                    _authState.value = AuthState.Loading
                }
                .catch { exception ->
                    _authState.value = AuthState.Failure("Error logging in with Google: ${exception.localizedMessage ?: "Unknown error"}")
                }
                .collect { result ->
                    result.fold(
                        onSuccess = { token ->
                            storeToken(token, false)
                            _authState.value = AuthState.Success
                        },
                        onFailure = { exception ->
                            _authState.value = AuthState.Failure(exception.message ?: "Google login failed")
                        }
                    )
                }
        }
    }

    /**
     * Uses the token passed in rather than reading it from SecureTokenStorage.
     */
    fun getUser(token: String) {
        viewModelScope.launch {
            authRepository.getUser(token)
                .onStart {
                    _userState.value = UserState.Loading
                }
                .catch { exception ->
                    _userState.value = UserState.Failure("Error getting user: ${exception.localizedMessage ?: "Unknown error"}")
                }
                .collect { result ->
                    result.fold(
                        onSuccess = { user ->
                            _userState.value = UserState.Success(user)
                        },
                        onFailure = { exception ->
                            _userState.value = UserState.Failure(exception.message ?: "Failed to get user")
                        }
                    )
                }
        }
    }

    /**
     * Called before AuthState.Success is set, so the token and remember flag are written before
     * observers react to Success. The log line records only a fixed text, never the token.
     */
    private fun storeToken(token: String, rememberMe: Boolean) {
        SecureTokenStorage.storeToken(token)
        SecureTokenStorage.storeRememberState(rememberMe)
        Timber.tag("AuthViewModel").d("Stored token")
    }
}
