/*
 * Hosts the signed-in part of the app. The activity builds six view models from a token read from
 * SecureTokenStorage, hands them to Compose through composition locals, and renders MainApp, which
 * is a navigation host with a bottom bar. onCreate runs one coroutine that queues the socket
 * setup, registers the permission callback, builds the view models and sets the content, and then
 * collects the permission flag. Each new true value launches the initial fetches and a location
 * update. The view models must exist before setupUI runs and before any fetch, because both read
 * the lateinit fields. MainApp hides the bar only on the messenger route and places the call
 * dialog router beside the navigation tree.
 */
package com.example.oriondating.components.feed.src

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layoutId
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.oriondating.components.authentication.compostionLocals.LocalAuthViewModel
import com.example.oriondating.components.authentication.compostionLocals.LocalJwtToken
import com.example.oriondating.components.authentication.repositories.AuthRepository
import com.example.oriondating.components.authentication.services.AuthService
import com.example.oriondating.components.authentication.viewmodels.AuthViewModel
import com.example.oriondating.components.authentication.viewmodels.AuthViewModelFactory
import com.example.oriondating.components.feed.compositionLocals.LocalFeedViewModel
import com.example.oriondating.components.feed.compositionLocals.LocalNavigationController
import com.example.oriondating.components.feed.repositories.FeedRepository
import com.example.oriondating.components.feed.services.FeedService
import com.example.oriondating.components.feed.services.SocketManager
import com.example.oriondating.components.feed.viewmodels.FeedViewModel
import com.example.oriondating.components.feed.viewmodels.FeedViewModelFactory
import com.example.oriondating.components.messaging.compositionLocals.LocalCallViewModel
import com.example.oriondating.components.messaging.compositionLocals.LocalDownloadViewModel
import com.example.oriondating.components.messaging.compositionLocals.LocalMessageViewModel
import com.example.oriondating.components.messaging.sdk.PermissionManager
import com.example.oriondating.components.messaging.services.JwtToken
import com.example.oriondating.components.messaging.src.call.CallDialogRouter
import com.example.oriondating.components.messaging.sdk.PictureInPictureManager
import com.example.oriondating.components.messaging.sdk.call.CallState
import com.example.oriondating.components.messaging.src.chat.MessengerScreen
import com.example.oriondating.components.messaging.utils.createDownloadViewModel
import com.example.oriondating.components.messaging.utils.createMessageViewModel
import com.example.oriondating.components.messaging.viewmodels.CallViewModel
import com.example.oriondating.components.messaging.viewmodels.CallViewModelFactory
import com.example.oriondating.components.messaging.viewmodels.DownloadViewModel
import com.example.oriondating.components.messaging.viewmodels.MessageViewModel
import com.example.oriondating.components.profile.compostionLocals.LocalProfileViewModel
import com.example.oriondating.components.profile.data.LocationUpdateRequest
import com.example.oriondating.components.profile.repositories.ProfileRepository
import com.example.oriondating.components.profile.services.ProfileService
import com.example.oriondating.components.profile.src.ProfileScreen
import com.example.oriondating.components.profile.viewmodels.ProfileViewModel
import com.example.oriondating.components.profile.viewmodels.ProfileViewModelFactory
import com.example.oriondating.components.reusables.FeedNavigationBar
import com.example.oriondating.libs.LocationManager
import com.example.oriondating.libs.SecureTokenStorage
import com.example.oriondating.libs.SslRetrofitGenerator
import com.example.oriondating.ui.theme.AppTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Keeps the view models as public lateinit fields, so reading any of them before setupViewModels
 * has run throws UninitializedPropertyAccessException.
 */
class FeedActivity : AppCompatActivity() {
    lateinit var feedViewModel: FeedViewModel
    lateinit var messageViewModel: MessageViewModel
    lateinit var authViewModel: AuthViewModel
    lateinit var profileViewModel: ProfileViewModel
    lateinit var callViewModel: CallViewModel
    lateinit var downloadViewModel: DownloadViewModel

    private lateinit var permissionManager: PermissionManager
    private lateinit var locationManager: LocationManager
    private lateinit var pictureInPictureManager: PictureInPictureManager

    /**
     * Starts false and is written only by the permission callback; the collector in onCreate
     * reacts to it. A StateFlow drops a value equal to the current one, so setting true twice in a
     * row starts the fetches only once.
     */
    private val _permissionsGranted = MutableStateFlow(false)
    private val permissionsGranted: StateFlow<Boolean> = _permissionsGranted.asStateFlow()

    /**
     * Read from storage on first access and then kept for the life of the activity, so a token
     * stored after that first read is not seen by the view models, the socket or the composition
     * locals. A null from storage becomes an empty string, and setupSocketConnection skips
     * configuring the socket in that case.
     */
    private val token: String by lazy {
        SecureTokenStorage.getToken() ?: ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created before the coroutine starts, so fetchCurrentLocation and onUserLeaveHint find
        // these managers already set.
        locationManager = LocationManager(this)
        pictureInPictureManager = PictureInPictureManager(this)

        // The steps run in order inside one coroutine on the main dispatcher, and the view models
        // are built before setupUI because setupUI reads them while it composes.
        lifecycleScope.launch {
            // Initialize SocketManager
            setupSocketConnection()
            // Request permissions
            setupPermissionManager()
            // Must come before setupUI and before any fetch, since both read the lateinit view
            // model fields.
            setupViewModels()
            setupUI()

            // collect does not return while the lifecycle scope is active, so any code placed
            // after it in this coroutine would never run.
            permissionsGranted.collect { granted ->
                if (granted) {
                    // fetch initial data
                    lifecycleScope.launch {
                        fetchInitialData()
                        fetchCurrentLocation()
                    }
                }
            }
        }
    }

    /**
     * Suspends until LocationManager returns a result, and only Success sends anything to the
     * profile view model; every failure kind is only logged. Longitude is passed first: latitude
     * 10.5 and longitude 20.25 become LocationUpdateRequest(20.25, 10.5).
     */
    suspend fun fetchCurrentLocation() {
        when (val result = locationManager.getCurrentLocation()) {
            is LocationManager.LocationResult.Success -> {
                Timber.d("Location fetched: Lat = ${result.location.latitude}, Lon = ${result.location.longitude}")
                val updateRequest = LocationUpdateRequest(result.location.longitude, result.location.latitude)
                profileViewModel.updateUserLocation(token, updateRequest)
            }

            is LocationManager.LocationResult.Failure.PermissionDenied -> {
                Timber.e("Location permission denied")
            }

            is LocationManager.LocationResult.Failure.LocationDisabled -> {
                Timber.e("Location services are disabled")
            }

            is LocationManager.LocationResult.Failure.GPSError -> {
                Timber.e("GPS error: ${result.exception.message}")
            }

            is LocationManager.LocationResult.Failure.NetworkError -> {
                Timber.e("Network error: ${result.exception.message}")
            }

            is LocationManager.LocationResult.Failure.StaleLocation -> {
                Timber.e("Location Error: Location was stale")
            }

            is LocationManager.LocationResult.Failure.UnknownError -> {
                Timber.e("Unknown error: ${result.exception.message}")
            }
        }
    }

    /**
     * PermissionManager is built with this activity, and its initialize callback receives the
     * grant result. The callback writes the flag that onCreate collects, and the grant result
     * picks which message is logged.
     */
    private fun setupPermissionManager() {
        permissionManager = PermissionManager(this)
        permissionManager.initialize { granted ->
            _permissionsGranted.value = true
            if (granted) {
                Timber.tag("FeedActivity")
                    .d("Permissions granted")
            } else {
                Timber.tag("FeedActivity")
                    .e("Permissions not granted")
            }
        }
    }

    private fun setupSocketConnection() {
        // This runs on the main dispatcher, queued before the permission callback's fetches, so the
        // socket is configured before anything asks for it.
        lifecycleScope.launch {
            // Configures the socket only when it reports not connected and a token is present;
            // otherwise the else branch just logs.
            val isConnected = SocketManager.isConnected()
            if (isConnected.value == false && token.isNotEmpty()) {
                try {
                    // Any exception from building the client or from configure is caught and
                    // logged here instead of escaping the launched coroutine.
                    val client = SslRetrofitGenerator.generateSecureOkHttpClient(
                        applicationContext,
                        false
                    )
                    SocketManager.configure(token, client)
                    Timber.d("SocketManager initialized")
                } catch (e: Exception) {
                    Timber.e("Error initializing SocketManager: ${e.message}")
                }
            } else {
                Timber.d("SocketManager already connected or token is empty")
            }
        }
    }

    /**
     * Sets all six view model fields. setupUI and fetchInitialData read these fields, so this call
     * has to finish first.
     */
    private fun setupViewModels() {
        setupFeedViewModel()
        setupMessageViewModel()
        setupAuthViewModel()
        setupProfileViewModel()
        setupDownloadViewModel()
        setupCallViewModel()
    }

    /**
     * The factory gets the repository, the activity, the token and a secure OkHttp client. After a
     * configuration change, ViewModelProvider returns the FeedViewModel it already holds for this
     * activity instead of asking the factory again.
     */
    private fun setupFeedViewModel() {
        val apiService = SslRetrofitGenerator.generateService(this).create(FeedService::class.java)

        val repository = FeedRepository(apiService)
        val factory = FeedViewModelFactory(
            repository,
            this,
            token,
            SslRetrofitGenerator.generateSecureOkHttpClient(this)
        )
        feedViewModel =
            ViewModelProvider(this, factory).get(FeedViewModel::class.java)
        Timber.d("Setup FeedViewModel")
    }

    /**
     * Gets the same lazily read token as the other view models, together with a fresh call to
     * generateSecureOkHttpClient.
     */
    private fun setupMessageViewModel() {
        messageViewModel = createMessageViewModel(
            this,
            this,
            token,
            SslRetrofitGenerator.generateSecureOkHttpClient(this)
        )
        Timber.d("Setup MessageViewModel")
    }

    /**
     * Wraps a Retrofit AuthService in a repository and a factory, and is retained through
     * ViewModelProvider like the feed view model.
     */
    private fun setupAuthViewModel() {
        val apiService = SslRetrofitGenerator.generateService(this).create(AuthService::class.java)
        val repository = AuthRepository(apiService)
        val factory = AuthViewModelFactory(repository, this)
        authViewModel =
            ViewModelProvider(this, factory).get(AuthViewModel::class.java)
        Timber.d("Setup AuthViewModel")
    }

    /**
     * Built the same way as the auth view model. fetchCurrentLocation later calls it with the
     * token to send the user's position.
     */
    private fun setupProfileViewModel() {
        val apiService =
            SslRetrofitGenerator.generateService(this).create(ProfileService::class.java)
        val repository = ProfileRepository(apiService)
        val factory = ProfileViewModelFactory(repository, this)
        profileViewModel =
            ViewModelProvider(this, factory).get(ProfileViewModel::class.java)
        Timber.d("Setup ProfileViewModel")
    }

    private fun setupDownloadViewModel() {
        // Through ViewModelProvider, as the message view model is: kept across configuration
        // changes, and cleared (its receiver with it) when the activity goes for good.
        downloadViewModel = createDownloadViewModel(this, this, token)
        Timber.d("Setup DownloadViewModel")
    }

    private fun setupCallViewModel() {
        val callViewModelFactory = CallViewModelFactory(
            this,
            this,
            this,
            // A child of the activity's scope: the call's socket handlers stop with the activity.
            coroutineScope = CoroutineScope(this.lifecycleScope.coroutineContext + Job(this.lifecycleScope.coroutineContext[Job]))
        )

        callViewModel =
            ViewModelProvider(this, callViewModelFactory).get(CallViewModel::class.java)
        Timber.d("Setup CallViewModel")
    }

    /**
     * Called from the permission coroutine once the flag is true. Each feed fetch passes null as
     * its second argument, and the socket connect is requested last.
     */
    fun fetchInitialData() {
        feedViewModel.fetchMatches(token, null)
        feedViewModel.fetchMatchRequests(token, null)
        feedViewModel.fetchNotifications(token, null)
        messageViewModel.fetchMatchedUsers()
        connectSocketConnection()
    }

    private fun connectSocketConnection() {
        // Runs getSocket in a new coroutine so fetchInitialData does not have to suspend; the
        // returned value is not kept.
        lifecycleScope.launch {
            SocketManager.getSocket()
        }
    }

    /** Leaving the app during a call keeps the call on screen, in picture-in-picture. */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // The isInitialized check covers a user who leaves before setupCallViewModel has run.
        // Picture-in-picture starts only while the call state is Connected, and any other state
        // leaves the activity as it is.
        if (::callViewModel.isInitialized && callViewModel.currentState.value == CallState.Connected) {
            pictureInPictureManager.enterPictureInPictureMode()
        }
    }

    private fun setupUI() {
        // Called once from the onCreate coroutine; LocalJwtToken wraps the same lazily read token
        // that the view models received.
        setContent {
            AppTheme {
                // MainApp and everything below it read these view models and the token from
                // these locals, so all of them must be initialized before setContent runs.
                CompositionLocalProvider(
                    LocalAuthViewModel provides authViewModel,
                    LocalJwtToken provides JwtToken(token),
                    LocalMessageViewModel provides messageViewModel,
                    LocalFeedViewModel provides feedViewModel,
                    LocalProfileViewModel provides profileViewModel,
                    LocalDownloadViewModel provides downloadViewModel,
                    LocalCallViewModel provides callViewModel
                ) {
                    MainApp()
                }
            }
        }
    }
}

/**
 * The default controller is remembered in this composition, and a caller can pass its own
 * NavHostController instead.
 */
@Composable
fun MainApp(
    controller: NavHostController= rememberNavController(), // The NavController for managing navigation
) {


    // Observe the current route to show/hide the bottom bar
    val navBackStackEntry by controller.currentBackStackEntryAsState()
    // derivedStateOf reads navBackStackEntry, so currentRoute updates whenever the back stack
    // changes. It is null before a destination is set or when the destination has no route.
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
                // remember, keyed on currentRoute, rebuilds this derived state on every route
                // change. A null route does not equal "messenger", so the bar is shown in that
                // case.
                derivedStateOf { // Derive the boolean state based on current route
                    currentRoute != "messenger" // Hide the bottom bar on the messenger screen
                }
            }

            // Placed before the NavHost in the column, so the bar is laid out above the screen
            // content rather than below it.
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
                // These route strings must match the ones used in navigation calls and the
                // "messenger" check above; "feed" is the start destination.
                composable("feed") {
                    FeedScreen() // Show FeedScreen for the Feed route
                }

                composable("messages") {
                    MessagesScreen() // Show MessageScreen for the Messages route
                }

                composable("notifications") {
                    NotificationScreen() // Show NotificationScreen for the Notifications route
                }

                composable("matchRequests") {
                    MatchRequestScreen() // Show MatchRequestScreen for the Match Requests route
                }

                composable("messenger") {
                    // Unlike the other screens, MessengerScreen takes its view model and
                    // controller as arguments, both read here from the locals that FeedActivity
                    // and MainApp provide.
                    MessengerScreen(LocalMessageViewModel.current, controller) // Show MessengerScreen for the Messenger route
                }

                composable("profile") {
                    ProfileScreen() // Show ProfileScreen for the Profile route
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
