/*
 * Builds the feed screen's bottom navigation bar in Jetpack Compose. It is a row of icon buttons
 * that switch feed routes and show live badge counts from RealTimeCountersManager, plus a menu
 * button that opens a profile options dialog. FeedNavigationBar wraps NavigationBarContent in a
 * BottomAppBar. NavigationBarContent reads the feed view model, navigation controller, application
 * context and JWT token from composition locals, and keeps the dialog's open state itself.
 * ProfileOptionsDialog and ProfileOptionItem only draw and forward callbacks, so navigation, badge
 * resets and logout all run in lambdas written in NavigationBarContent.
 */
package com.example.oriondating.components.reusables

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.oriondating.components.authentication.compostionLocals.LocalJwtToken
import com.example.oriondating.components.authentication.src.login.LoginActivity
import com.example.oriondating.components.feed.compositionLocals.LocalFeedViewModel
import com.example.oriondating.components.feed.compositionLocals.LocalNavigationController
import com.example.oriondating.components.feed.src.RealTimeCountersManager
import com.example.oriondating.components.reusables.animated.AnimatedIconButton
import com.example.oriondating.libs.SecureTokenStorage

/**
 * Hosts the bar content in a full-width white BottomAppBar; contentColor becomes the default tint
 * for children such as the menu Icon unless they set their own.
 */
@Composable
fun FeedNavigationBar() {
    BottomAppBar(
        modifier = Modifier.fillMaxWidth(),
        containerColor = Color.White,
        contentColor = Color(0xFF007BFF),
        tonalElevation = 10.dp,
        content = {
            NavigationBarContent()
        }
    )
}

@Composable
fun NavigationBarContent() {
    val feedVm = LocalFeedViewModel.current

    // Controls whether ProfileOptionsDialog is shown; remember keeps it across recompositions but
    // not across activity recreation, so the menu starts closed again.
    var showMenu by remember { mutableStateOf(false) }
    val controller= LocalNavigationController.current
    // collectAsState without an initial value needs a StateFlow, so each counter starts from the
    // flow's current value, and every later emission recomposes this bar with the new badge
    // number.
    val matchCount by RealTimeCountersManager.matchRequestCount.collectAsState()
    val notificationCount by RealTimeCountersManager.notificationCount.collectAsState()
    val inboxCount by RealTimeCountersManager.inboxMessageCount.collectAsState()

    // The application context is used, so the logout intent below must carry
    // FLAG_ACTIVITY_NEW_TASK to start an activity.
    val context = LocalContext.current.applicationContext
    // Read at composition time and captured by the notifications click lambda, which uses the
    // token current at the last recomposition.
    val jwtToken = LocalJwtToken.current.token

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {

            AnimatedIconButton(
                size = 40.dp,
                icon = Icons.Default.Home,

                contentDescription ="Profile Matches Home" ,
                onClick =  {
                    controller.navigate("feed")
                }
            )

            Spacer(Modifier.width(16.dp))

            // Unlike the inbox and notification badges, tapping this one navigates without
            // resetting its counter.
            BadgeComposable(
                size = 40.dp,
                icon = Icons.Filled.Person,
                count = matchCount.toString(),
                onClick = { controller.navigate("matchRequests")  }
            )


            Spacer(Modifier.width(16.dp))

            // Navigates first, then zeroes the inbox counter locally so the badge clears at once;
            // a count of 5 recomposes here as "0".
            BadgeComposable(
                size = 40.dp,
                icon = Icons.Filled.MailOutline,
                count = inboxCount.toString(),
                onClick = {
                    controller.navigate("messages")
                    RealTimeCountersManager.setInboxMessageCount(0)
                }
            )

            Spacer(Modifier.width(16.dp))

            // Clears the local notification count and passes the JWT to the view model so it can
            // mark every notification as read.
            BadgeComposable(
                size = 40.dp,
                icon = Icons.Filled.Notifications,
                count = notificationCount.toString(),
                onClick = {
                    controller.navigate("notifications")
                    RealTimeCountersManager.setNotificationCount(0)

                    feedVm.markAllNotificationsAsRead(jwtToken)
                }
            )
        }

        IconButton(
            onClick = { showMenu = true },
            content = {
                Icon(Icons.Default.Menu, contentDescription = "Menu")
            }
        )
    }


    // The dialog exists only while showMenu is true; each of its callbacks sets it back to false.
    if (showMenu) {
        ProfileOptionsDialog(
            onDismissRequest = { showMenu = false },
            onGoToAccountClick = {
                showMenu = false
                controller.navigate("profile")

            },
            onLogoutClick = {
                SecureTokenStorage.clearToken()

                val intent = Intent(context, LoginActivity::class.java).apply {
                    // NEW_TASK is required by the application context, and CLEAR_TASK removes the
                    // current task's activities, so Back cannot return to the feed after the token
                    // is cleared.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                context.startActivity(intent)
                showMenu = false
            }
        )
    }
}
@Composable
fun ProfileOptionsDialog(
    onDismissRequest: () -> Unit,
    onGoToAccountClick: () -> Unit,
    onLogoutClick: () -> Unit
) {
    // Dialog calls onDismissRequest on a back press or an outside tap, which here only closes the
    // menu without navigating.
    Dialog(onDismissRequest = onDismissRequest) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
            shadowElevation = 8.dp
        ) {
            Column(
                modifier = Modifier
                    .padding(24.dp)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Title
                Text(
                    text = "Profile Options",
                    modifier = Modifier.padding(bottom = 24.dp),
                    color =  Color.Black,

                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )

                // Divider Line
                HorizontalDivider(
                    modifier = Modifier.padding(bottom = 16.dp),
                    thickness = 1.dp,
                    color =  Color.Gray

                )

                // Option 1: Go to Account
                ProfileOptionItem(
                    text = "Go to Account",
                    onClick = onGoToAccountClick,
                    modifier = Modifier.padding(bottom = 12.dp)
                )

                // Option 2: Logout
                ProfileOptionItem(
                    text = "Logout",
                    onClick = onLogoutClick,

                )
            }
        }
    }
}

/**
 * Draws one full-width grey option row. The caller's modifier comes before fillMaxWidth, so
 * padding such as bottom = 12.dp spaces rows apart outside the grey background.
 */
@Composable
fun ProfileOptionItem(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {

    Surface(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .clickable { onClick() },

        shape = RoundedCornerShape(8.dp),
        color = Color(0xFFEFEFEF)
    ) {
        // The 16.dp padding sits inside the Surface, enlarging the tappable grey area around the
        // label.
        Text(
            text = text,
            modifier = Modifier.padding(16.dp),
            color = Color.Black,

            fontSize = 18.sp,
            fontWeight = FontWeight.Medium
        )
    }

}
