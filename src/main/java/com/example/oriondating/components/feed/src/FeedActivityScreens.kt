/*
 * Holds the app's root content and one composable lambda per navigation route, each created once
 * and stored as a value so callers pass the same instance rather than building new lambdas. The
 * route lambdas all ignore their scope and back-stack entry. Only messenger reads composition
 * locals, so those locals must be provided above wherever it is composed.
 */
package com.example.oriondating.components.feed.src

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.example.oriondating.components.feed.compositionLocals.LocalNavigationController
import com.example.oriondating.components.messaging.compositionLocals.LocalMessageViewModel
import com.example.oriondating.components.messaging.src.chat.MessengerScreen
import com.example.oriondating.components.profile.src.ProfileScreen

/** The app's content and each of its routes' screens, as composable values. */
internal object FeedActivityScreens {

  internal val mainApp : @Composable () -> Unit = @Composable {
    MainApp()
  }
  /**
   * The AnimatedContentScope receiver and NavBackStackEntry argument go unused; they give every
   * route value the same type.
   */
  internal val feed : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    FeedScreen()
  }
  internal val messages : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    MessagesScreen()
  }
  internal val notifications : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    NotificationScreen()
  }
  internal val matchRequests : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    MatchRequestScreen()
  }
  /**
   * Both locals are read at composition time and passed into MessengerScreen.
   */
  internal val messenger : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val messageViewModel = LocalMessageViewModel.current
    val navController = LocalNavigationController.current
    MessengerScreen(messageViewModel, navController)
  }
  internal val profile : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ProfileScreen()
  }

}
