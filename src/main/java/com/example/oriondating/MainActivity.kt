package com.example.oriondating

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.oriondating.components.authentication.src.login.LoginActivity
import com.example.oriondating.ui.theme.SaathiTheme
import timber.log.Timber

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.tag("MainActivity").d("onCreate called")
        setContent {
            SaathiTheme {
                // Starts login from inside composition. This activity then finishes, so it is not
                // shown again, nor left beneath login.
                navigateToLoginScreen()
            }

        }

        Timber.tag("MainActivity").d("onCreate finished")
    }

    /**
     * finish() drops this activity from the back stack, as the launcher does, so Back from login
     * leaves the app and no later composition pushes another login.
     */
    fun navigateToLoginScreen(){
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }
}
