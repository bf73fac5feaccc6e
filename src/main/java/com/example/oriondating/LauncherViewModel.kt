/*
 * Exposes a read-only navigate flag that starts false.
 */
package com.example.oriondating

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class LauncherViewModel : ViewModel() {

    private val _navigateToMain = MutableStateFlow(false)
    val navigateToMain: StateFlow<Boolean> = _navigateToMain

    init {
        // Flips the flag once, at construction; nothing resets it.
        viewModelScope.launch {
           _navigateToMain.value = true
        }
    }
}
