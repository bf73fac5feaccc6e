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
                // Starts login from inside composition. This activity is not finished, so it stays
                // beneath login.
                navigateToLoginScreen()
            }

        }

        Timber.tag("MainActivity").d("onCreate finished")
    }

    /**
     * The intent has no flags, so each call pushes another LoginActivity.
     */
    fun navigateToLoginScreen(){
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
    }
}
