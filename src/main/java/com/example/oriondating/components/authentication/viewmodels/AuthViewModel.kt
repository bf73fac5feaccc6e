/*
 * Runs each account action (reset code, code check, password change and reset, signup, three
 * logins, user fetch) as a coroutine in viewModelScope that collects a repository flow and exposes
 * the results through read-only StateFlows. Every action follows the same chain: the repository
 * call, an onStart helper, a catch helper, then a collector helper, each built with this view
 * model. Signup data builds up in signupState through updateSignupState before signup() is called.
 * storeToken writes through SecureTokenStorage.
 */
package com.example.oriondating.components.authentication.viewmodels

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.oriondating.components.authentication.data.SignupRequest
import com.example.oriondating.components.authentication.data.SignupState
import com.example.oriondating.components.authentication.repositories.AuthRepository
import com.example.oriondating.components.authentication.repositories.AuthResult
import com.example.oriondating.libs.SecureTokenStorage

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * appContext is internal rather than private, so code in the same module that holds this view
 * model can reach it.
 */
class AuthViewModel(
    private val authRepository: AuthRepository,
    internal val appContext: Context
) : ViewModel() {
    /**
     * Starts at Idle. Each mutable flow marked internal can be written by any code in the module
     * that holds this view model, such as the helpers each action is given.
     */
    internal val _authState = MutableStateFlow<AuthState>(AuthState.Idle)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    internal val _forgotPasswordState = MutableStateFlow<ForgotPasswordState>(ForgotPasswordState.Idle)
    val forgotPasswordState: StateFlow<ForgotPasswordState> = _forgotPasswordState.asStateFlow()

    /**
     * Set by each changePassword emission: true only on success.
     */
    internal val _isPasswordChanged = MutableStateFlow(false)
    val isPasswordChanged: StateFlow<Boolean> = _isPasswordChanged.asStateFlow()

    /**
     * Starts at NotLoggedIn until some action's helpers publish a different UserState.
     */
    internal val _userState = MutableStateFlow<UserState>(UserState.NotLoggedIn)
    val userState: StateFlow<UserState> = _userState.asStateFlow()

    /**
     * Changed only in sendResetPasswordOTP, and only when a Success arrives, so it holds the last
     * address that a code was sent to. It keeps that value across later failures.
     */
    private val _email = MutableStateFlow("")
    val email: StateFlow<String> = _email.asStateFlow()

    /**
     * Starts as a default SignupState() and changes only when updateSignupState replaces it whole.
     */
    private val _signupState = MutableStateFlow(SignupState())
    val signupState: StateFlow<SignupState> = _signupState.asStateFlow()

    /**
     * Replaces the state outright with no merge, so callers must pass a full copy that keeps every
     * field they did not edit.
     */
    fun updateSignupState(updatedState: SignupState) {
        _signupState.value = updatedState
    }

    /**
     * onStart publishes Loading before the first emission; catch covers exceptions thrown by the
     * flow, while the collector maps each AuthResult onto the forgot-password state.
     */
    fun sendResetPasswordOTP(email: String) {
        // Each call launches its own coroutine and does not cancel an earlier one, so overlapping
        // calls all write the same state flows.
        viewModelScope.launch {
            authRepository.sendOtp(email)
                .onStart { SendResetOtpOnStart(this@AuthViewModel)(this) }
                .catch { SendResetOtpErrorHandler(this@AuthViewModel)(this, it) }
                .onEach { if (it is AuthResult.Success) _email.value = email }
                .collect(SendResetOtpResultCollector(this@AuthViewModel))
        }
    }

    /**
     * This action does not update email. Its catch block calls handle with the exception alone, so
     * that handler cannot emit into the flow.
     */
    fun verifyResetPasswordOTP(email: String, otp: String) {
        viewModelScope.launch {
            authRepository.verifyOtp(email, otp)
                .onStart { VerifyResetOtpOnStart(this@AuthViewModel)(this) }
                .catch { VerifyOtpErrorHandler(this@AuthViewModel).handle(it) }
                .collect(VerifyOtpResultCollector(this@AuthViewModel))
        }
    }

    /**
     * The caller supplies token, and nothing here reads it from SecureTokenStorage.
     */
    fun changePassword(token: String, email: String, currentPassword: String, newPassword: String) {
        viewModelScope.launch {
            authRepository.changePassword(token, email, currentPassword, newPassword)
                .onStart { ChangePasswordOnStart(this@AuthViewModel)(this) }
                .catch { ChangePasswordOnError(this@AuthViewModel)(this, it) }
                .collect(ChangePasswordCollector(this@AuthViewModel))
        }
    }

    /**
     * A reset that succeeds stores the returned token, so the user is signed in with the new
     * password.
     */
    fun resetPassword(email: String, otp: String, newPassword: String) {
        viewModelScope.launch {
            authRepository.resetPassword(email, otp, newPassword)
                .onStart { ResetPasswordOnStart(this@AuthViewModel)(this) }
                .catch { ResetPasswordErrorHandler(this@AuthViewModel)(this, it) }
                .collect(ResetPasswordResultCollector(this@AuthViewModel))
        }
    }

    fun signup() {
        viewModelScope.launch {
            // The request is built from signupState as it stands when the coroutine runs. Edits
            // made after this point do not reach the request. The fifth argument is always the
            // fixed text "local".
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
            authRepository.signup(signupRequest)
                .onStart { SignupOnStart(this@AuthViewModel)(this) }
                .catch { SignupErrorHandler(this@AuthViewModel)(this, it) }
                .collect(SignupResultCollector(this@AuthViewModel))
        }
    }

    /**
     * Only email login passes the user's rememberMe choice. The social logins always store true.
     */
    fun login(email: String, password: String, rememberMe: Boolean) {
        viewModelScope.launch {
            // Only the collector receives rememberMe. The start and error helpers get the view
            // model alone.
            authRepository.login(email, password)
                .onStart { LoginOnStart(this@AuthViewModel)(this) }
                .catch { LoginErrorHandler(this@AuthViewModel)(this, it) }
                .collect(LoginResultCollector(this@AuthViewModel, rememberMe))
        }
    }

    /**
     * Stores the returned token before publishing Authenticated.
     */
    fun facebookLogin(accessToken: String) {
        viewModelScope.launch {
            authRepository.facebookLogin(accessToken)
                .onStart { FacebookLoginOnStart(this@AuthViewModel)(this) }
                .catch { FacebookLoginOnError(this@AuthViewModel)(this, it) }
                .collect(FacebookLoginCollector(this@AuthViewModel))
        }
    }

    /**
     * Same chain as facebookLogin, with the Google-specific helpers in place of the Facebook ones.
     */
    fun googleLogin(accessToken: String) {
        viewModelScope.launch {
            authRepository.googleLogin(accessToken)
                .onStart { GoogleLoginOnStart(this@AuthViewModel)(this) }
                .catch { GoogleLoginOnError(this@AuthViewModel)(this, it) }
                .collect(GoogleLoginCollector(this@AuthViewModel))
        }
    }

    /**
     * The token comes from the caller. On its own, a failure here leaves stored tokens unchanged.
     */
    fun getUser(token: String) {
        viewModelScope.launch {
            authRepository.getUser(token)
                .onStart { GetUserOnStart(this@AuthViewModel)(this) }
                .catch { GetUserOnError(this@AuthViewModel)(this, it) }
                .collect(GetUserCollector(this@AuthViewModel))
        }
    }

    /**
     * Called before AuthState.Authenticated is set, so the token and remember flag are written
     * before observers react to it. The log line records only a fixed text, never the token.
     */
    internal fun storeToken(token: String, rememberMe: Boolean) {
        // The token is stored first and the remember flag second, and both writes finish before
        // the log line runs.
        SecureTokenStorage.storeToken(token)
        SecureTokenStorage.storeRememberState(rememberMe)
        Timber.tag("AuthViewModel").d("Stored token")
    }
}
