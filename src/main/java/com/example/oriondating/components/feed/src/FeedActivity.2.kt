package com.example.oriondating.components.feed.src

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layoutId
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.example.oriondating.components.feed.compositionLocals.LocalNavigationController
import com.example.oriondating.components.messaging.src.call.CallDialogRouter
import com.example.oriondating.components.reusables.FeedNavigationBar

/**
 * Hosts the whole nav graph. The controller is shared through LocalNavigationController so screens
 * can navigate without it being passed down. CallDialogRouter sits outside the Column, so it stays
 * composed on every route.
 */
@Composable
fun MainApp(
    controller: NavHostController= rememberNavController(), // The NavController for managing navigation
) {


    // Observe the current route to show/hide the bottom bar
    val navBackStackEntry by controller.currentBackStackEntryAsState()
    // Because there are no keys, this is created once. derivedStateOf still tracks
    // navBackStackEntry, so readers recompose only when the route string changes, not on every new
    // back stack entry.
    val currentRoute by remember {
        derivedStateOf {
            // Get the current route from the navigation backstack entry
            navBackStackEntry?.destination?.route
        }
    }


    // Provide NavigationController to the whole composition tree
    CompositionLocalProvider(
        LocalNavigationController provides controller
    ) {

        // Main Column to arrange children in the MainApp screen
        Column(
            modifier = Modifier
                .background(Color.White)
                .layoutId("mainColumn") // Add layout ID for identification in tests or debugging
        ) {
            // Show the bottom navigation bar conditionally based on the current screen route
            val shouldShowBottomNavigation by remember(currentRoute) {
                derivedStateOf { // Derive the boolean state based on current route
                    // This must match the "messenger" destination string exactly. A null route,
                    // before the first destination is set, is not "messenger", so the bar is
                    // shown.
                    currentRoute != "messenger" // Hide the bottom bar on the messenger screen
                }
            }

            // The bar comes before NavHost in the Column, so it sits above the screen content.
            if (shouldShowBottomNavigation) {
                FeedNavigationBar()
            }

            // NavHost to define the navigation graph and handle composable destinations
            NavHost(
                navController = controller, // Set the navController for this host
                startDestination = "feed", // Default destination is the Feed route
                enterTransition = { EnterTransition.None }, // Disable animation on entry
                exitTransition = { ExitTransition.None } // Disable animation on exit
            ) {
                // This must stay equal to startDestination above.
                composable("feed") {
                    FeedScreen2() // Show FeedScreen for the Feed route
                }

                composable("messages") {
                    MessageScreen2() // Show MessageScreen for the Messages route
                }

                composable("notifications") {
                    NotificationScreen() // Show NotificationScreen for the Notifications route
                }

                composable("matchRequests") {
                    MatchRequestScreen() // Show MatchRequestScreen for the Match Requests route
                }

                // This is the only route that hides the bottom navigation bar.
                composable("messenger") {
                    MessengerScreen2() // Show MessengerScreen for the Messenger route
                }

                composable("profile") {
                    ProfileScreen2() // Show ProfileScreen for the Profile route
                }
            }
        }
    }
    // Effect keyed on the current route; restarts whenever the route changes
    LaunchedEffect(currentRoute) {
    }

    // Add the event router that handles emitting events to update the dialog state
    CallDialogRouter()
}
