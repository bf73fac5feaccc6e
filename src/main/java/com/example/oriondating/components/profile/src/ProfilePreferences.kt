/*
 * Shows a user's match preferences as a gender dropdown, a distance selector and an age-range
 * selector, and reports each edit by passing onUpdateUser a copy of the user that holds the edited
 * preferences. All three handlers change the same local preferences object and then hand it on, so
 * an edit keeps the values of the other fields.
 */
package com.example.oriondating.components.profile.src

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.oriondating.components.profile.data.AgeRange
import com.example.oriondating.components.profile.data.Gender
import com.example.oriondating.components.profile.data.Preferences
import com.example.oriondating.components.profile.data.User
import com.example.oriondating.components.reusables.CustomDropdown
import com.example.oriondating.components.reusables.NumberRangeSelector
import com.example.oriondating.components.reusables.NumberSelector

@Composable
fun ProfilePreferences(user: User, onUpdateUser: (user: User) -> Unit) {
    // A user with no preferences gets a fresh default Preferences, so the controls below always
    // have an object to read and change.
    val preferences = user.preferences?.copy() ?: Preferences()
    Column(
        modifier = Modifier
            .fillMaxWidth(0.9f)
    ) {
        Text(
            text = "Preferences",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(5.dp))
        Spacer(modifier = Modifier.height(10.dp))
        CustomDropdown(
            items = listOf(Gender.MALE, Gender.FEMALE, Gender.ANY),
            selected = preferences.gender,
            onItemSelected = {
                preferences.gender = it
                onUpdateUser(user.copy(preferences = preferences))
            }
        )
        Spacer(modifier = Modifier.height(10.dp))
        // A missing distance shows as 0f, and onSave cuts off the fraction, so a saved 42.7 is
        // stored as 42.
        NumberSelector(
            title = "Location range KM:",
            initialValue = preferences.locationRangeKM?.toFloat() ?: 0f,
            valueRange = 18f..100f,
            onSave = {
                preferences.locationRangeKM = it.toInt()
                onUpdateUser(user.copy(preferences = preferences))
            }
        )
        Spacer(modifier = Modifier.height(10.dp))
        // A missing bound falls back to 18, so a user with no age range sees 18..18, and the first
        // and last of the chosen range become the new AgeRange.
        NumberRangeSelector(
            label = "Age Range",
            range = IntRange(preferences.ageRange?.min ?: 18, preferences.ageRange?.max ?: 18),
            valueRange = 18f..100f,
            onRangeChange = {
                preferences.ageRange = AgeRange(it.first, it.last)
                onUpdateUser(user.copy(preferences = preferences))
            }
        )
    }
}
