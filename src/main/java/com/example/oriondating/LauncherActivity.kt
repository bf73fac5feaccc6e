/*
 * Shows a splash logo until the view model signals, then opens the main screen. The activity
 * collects the view model's navigate flag as Compose state. While the flag is false it draws the
 * launcher view. Once the flag turns true, composition calls the navigation method, which starts
 * the main activity and finishes this one.
 */
package com.example.oriondating

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

class LauncherActivity : ComponentActivity() {

    private val launcherViewModel: LauncherViewModel by viewModels()


    override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      enableEdgeToEdge()



      setContent {
          // The flag is read as state, so a change to it recomposes this block and reaches the
          // branch below.
          val shouldNavigate by launcherViewModel.navigateToMain.collectAsState()
          if (shouldNavigate) {
              navigateToMainActivity() // Trigger navigation to main activity
          } else {
              LauncherView()

          }
      }

}

    private fun navigateToMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // Removes the launcher from the back stack, so Back from the main screen does not return
        // here.
        finish()
    }

}
