/*
 * Renders the signup form as a stateless view over the AuthViewModel's signupState. Every field
 * shows a value read from that state. Each edit builds a copy of the current state with one field
 * replaced and hands it to updateSignupState, so the view model keeps the single source of truth.
 * The button then calls signup(). The only local state is a visibility flag shared by the two
 * password fields.
 */
package com.example.oriondating.components.authentication.src.signup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.example.oriondating.components.authentication.viewmodels.AuthViewModel
import com.example.oriondating.components.profile.data.Gender
import com.example.oriondating.components.reusables.DatePickerInput
import com.example.oriondating.components.reusables.CustomDropdown
import com.example.oriondating.components.reusables.OtpInput

@Composable
fun SignupForm(authViewModel: AuthViewModel) {
    // collectAsState recomposes the form on each new signupState emission. The lambdas read
    // signupState.value when they run, not when they are built, so each copy starts from the
    // latest state. For example, typing "a" into an empty username pushes the current state with
    // username "a" and every other field unchanged.
    val signupState = authViewModel.signupState.collectAsState()
    // Shared by both password fields so they show or hide together
    var passwordVisible by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Username uses a plain OutlinedTextField with no icon or keyboard type, unlike the
        // SignupTextField calls below.
        OutlinedTextField(
            value = signupState.value.username,
            onValueChange = { authViewModel.updateSignupState(signupState.value.copy(username = it)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Username") }
        )
        Spacer(Modifier.height(16.dp))
        // onVisibilityChange negates the flag instead of setting a given value, so pressing the
        // toggle on either field flips it for both.
        SignupTextField(
            value = signupState.value.password, 
            onChange = { authViewModel.updateSignupState(signupState.value.copy(password = it)) },
            labelText = "Password",
            icon = Icons.Default.Lock,
            keyboardType = KeyboardType.Password,
            isPassword = true,
            passwordVisible = passwordVisible,
            onVisibilityChange = { passwordVisible = !passwordVisible }
        )
        Spacer(Modifier.height(16.dp))
        // Confirm password is stored in its own state field, and nothing in this composable
        // compares it with password.
        SignupTextField(
            value = signupState.value.confirmPassword,
            onChange = { authViewModel.updateSignupState(signupState.value.copy(confirmPassword = it)) },
            labelText = "ConfirmPassword",
            icon = Icons.Default.Lock,
            keyboardType = KeyboardType.Password,
            isPassword = true,
            passwordVisible = passwordVisible,
            onVisibilityChange = { passwordVisible = !passwordVisible }
        )
        Spacer(Modifier.height(16.dp))
        DatePickerInput(
            date = signupState.value.dateOfBirth,
            onDateSelected = { date -> authViewModel.updateSignupState(signupState.value.copy(dateOfBirth = date)) }
        )
        Spacer(Modifier.height(16.dp))
        // Only these three Gender values are offered, and the list is rebuilt on every
        // recomposition.
        val genders = listOf(Gender.MALE, Gender.FEMALE, Gender.ANY)
        CustomDropdown(items = genders, selected = signupState.value.gender, onItemSelected = { gender ->
            authViewModel.updateSignupState(signupState.value.copy(gender = gender))
        })
        Spacer(Modifier.height(16.dp))
        OtpInput(otp = signupState.value.otp, onOtpChange = { authViewModel.updateSignupState(signupState.value.copy(otp = it)) })
        // signup() takes no arguments, so the form's values reach the view model only through the
        // updateSignupState calls above.
        Button(
            onClick = { authViewModel.signup() },
            content = { Text("Request OTP", fontWeight = FontWeight.W700) }
        )
    }
}
